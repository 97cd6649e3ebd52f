/*
 * Carries a navigation title that IssueActivity passes unchanged to showFragment.
 */
package com.alvavex.svenbenny.applib.events;

public class SwitchFragmentEvent {
    public String fragment;
}

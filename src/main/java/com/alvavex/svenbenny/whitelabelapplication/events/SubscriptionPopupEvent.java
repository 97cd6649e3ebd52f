/*
 * Carries no data; posting it asks for the subscription popup.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

public class SubscriptionPopupEvent {
}

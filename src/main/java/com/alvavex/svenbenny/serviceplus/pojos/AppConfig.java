/*
 * Holds app settings read only through getters: tracking keys for several analytics services, a
 * sharing switch, a test-device flag, a subscription API state and an inclusive issue id. The
 * class never assigns its fields, so until they are set from outside they keep the Java defaults
 * of 0, false and null.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

public class AppConfig {
    /**
     * An issue id, so 0 is what a config without this value yields.
     */
    private int inclusiveIssueId;
    private String subscriptionApiState;
    private boolean testDevice;
    private boolean sharingEnabled;
    private String localyticsKey;
    private String localyticsSenderId;
    private boolean localyticsPushEnabled;
    private String omnitureKey;
    private String omnitureTrackingServer;
    private String flurryKey;
    private String googleAnalyticsKey;

    public int getInclusiveIssueId() {
        return inclusiveIssueId;
    }

    public String getSubscriptionApiState() {
        return subscriptionApiState;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public String getLocalyticsKey() {
        return localyticsKey;
    }

    public String getLocalyticsSenderId() {
        return localyticsSenderId;
    }

    public boolean getLocalyticsPushEnabled() {
        return localyticsPushEnabled;
    }

    public String getOmnitureKey() {
        return omnitureKey;
    }

    public String getOmnitureTrackingServer() {
        return omnitureTrackingServer;
    }

    public String getFlurryKey() {
        return flurryKey;
    }

    public String getGoogleAnalyticsKey() {
        return googleAnalyticsKey;
    }
}

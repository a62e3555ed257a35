// Stand-in for the AppLovin SDK (not served by any registry): the mediation provider name.
package com.applovin.sdk;

public class AppLovinMediationProvider {
    public static final String MAX = "max";
}

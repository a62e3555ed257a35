// Stand-in for the AppLovin SDK (not served by any registry): the configuration handed to the init listener; the app reads nothing from it.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}

// Stand-in for the AppLovin MAX SDK (not served by any registry): the ad handed to the listeners.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
}

// Stand-in for the AppLovin MAX SDK (not served by any registry): the reward handed to onUserRewarded; the app reads nothing from it.
package com.applovin.mediation;

public interface MaxReward {
}

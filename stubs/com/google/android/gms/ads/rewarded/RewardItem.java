// Stand-in for Google Mobile Ads (not served by any registry): the reward handed to onUserEarnedReward; the app reads nothing from it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}

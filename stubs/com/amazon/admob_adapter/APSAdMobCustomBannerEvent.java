// Stand-in for the Amazon AdMob adapter (not served by any registry): names the banner custom event the Amazon bid extras are meant for.
package com.amazon.admob_adapter;

public class APSAdMobCustomBannerEvent {
}

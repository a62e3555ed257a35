// Stand-in for the Five ad SDK (not served by any registry): the ad handed to the listener.
package com.five_corp.ad;

public interface FiveAdInterface {
    String getSlotId();

    CreativeType getCreativeType();
}

// Stand-in for the Five ad SDK (not served by any registry): the kind of creative loaded; the test ad is an image.
package com.five_corp.ad;

public enum CreativeType {
    IMAGE
}

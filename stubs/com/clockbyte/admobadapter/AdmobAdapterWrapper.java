// Stand-in for the clockbyte AdMob adapter wrapper (not served by any registry): the app only subclasses it, with no members used.
package com.clockbyte.admobadapter;

public class AdmobAdapterWrapper {
}

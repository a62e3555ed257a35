// Stand-in for the Five ad SDK (not served by any registry): the ad listener the app overrides.
package com.five_corp.ad;

/**
 * Short callback names as the app's log listener overrides them: a replay, b error, c load,
 * d click, e resume, f close, g stall, h recover, i pause, j start, k image impression. Other
 * callers override l, onAdLoaded and onAdFailed on top of that listener.
 */
public interface FiveAdListener {
    void a(FiveAdInterface ad);

    void b(FiveAdInterface ad, ErrorCode errorCode);

    void c(FiveAdInterface ad);

    void d(FiveAdInterface ad);

    void e(FiveAdInterface ad);

    void f(FiveAdInterface ad);

    void g(FiveAdInterface ad);

    void h(FiveAdInterface ad);

    void i(FiveAdInterface ad);

    void j(FiveAdInterface ad);

    void k(FiveAdInterface ad);

    default void l(FiveAdInterface ad) {
    }

    // Reported together with c.
    default void onAdLoaded(FiveAdInterface ad) {
    }

    // Reported together with b.
    default void onAdFailed(FiveAdInterface ad) {
    }

    enum ErrorCode {
    }
}

// Stand-in for the in-app billing helper (b.c.a.a.b) that PurchaseManager drives. No store is
// reachable here, so it answers unpaid, always: setup succeeds, the inventory owns nothing and a
// purchase attempt ends in a failure result. Every answer is posted to the main thread, as a store's
// would be.
package b.c.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class b_2 {

    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_PAID = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface g_2 {
        void a(c_2 result);
    }

    public interface f_2 {
        void a(c_2 result, e_2 purchase);
    }

    public interface h_2 {
        void a(c_2 result, b.c.a.a.d_2 inventory);
    }

    public interface d_2 {
        void a(e_2 purchase, c_2 result);
    }

    public b_2(Context context, String publicKey) {
    }

    public void f(boolean enable, String tag) {
    }

    public void z(final g_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new c_2(RESULT_OK, "setup done"));
            }
        });
    }

    /** Flows answer at once, so no activity result is ever waited for. */
    public boolean l(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void w(boolean details, final List<String> skus, final h_2 listener) {
        final b.c.a.a.d_2 inventory = new b.c.a.a.d_2();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new c_2(RESULT_OK, "inventory"), inventory);
            }
        });
    }

    public void m(Activity activity, String sku, int requestCode, f_2 listener) {
        notPaid(listener);
    }

    public void p(Activity activity, String sku, int requestCode, f_2 listener) {
        notPaid(listener);
    }

    private void notPaid(final f_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new c_2(RESULT_NOT_PAID, "not paid"), null);
            }
        });
    }

    public void d(final e_2 purchase, final d_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(purchase, new c_2(RESULT_OK, "consumed"));
            }
        });
    }
}

/*
 * Parses each HTTP response body as UTF-8 JSON and routes it by its "result" field. "ok" in any
 * letter case goes to onSuccess; any other value goes to onFailure with the parsed object. A null
 * or unparseable body goes to notifyFailure instead. When a handler is set, dispatch is posted to
 * it. JsonCallback's dispatch methods drop the call when isActive() is false.
 */
package app.net;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.CommonUtils;
import app.util.CrashReporter;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.activity.BaseActivity;

public class JsonClient extends SignedHttpTask {

    /**
     * Can be bound to an activity or fragment, or to nothing; success and failure are delivered
     * only through dispatchSuccess and dispatchFailure, which check isActive().
     */
    public static abstract class JsonCallback extends LifecycleCallback {

        public JsonCallback() {
        }

        public JsonCallback(BaseActivity activity) {
            super(activity);
        }

        public JsonCallback(Fragment fragment) {
            super(fragment);
        }

        void dispatchSuccess(JSONObject root) {
            if (isActive()) {
                onSuccess(root);
            }
        }

        void dispatchFailure(JSONObject root) {
            if (isActive()) {
                onFailure(root);
            }
        }

        public abstract void onSuccess(JSONObject root);

        public abstract void onFailure(JSONObject root);
    }

    /**
     * Points to the same object as the inherited callback field, kept with its JSON-specific type
     * so deliverResponse can call the dispatch methods.
     */
    private JsonCallback callback2 = null;

    public JsonClient(Handler handler) {
        super(handler);
    }

    @Override
    public void deliverResponse(byte[] data) {
        // Base delivery runs first on every response, even when no JSON callback is set.
        super.deliverResponse(data);
        if (callback2 == null) {
            return;
        }

        JSONObject root = null;
        // A null body leaves root null, which the check below turns into notifyFailure.
        if (data != null) {
            try {
                String result = new String(data, "UTF-8");
                root = new JSONObject(result);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                // The request URL and error type are stored in Globals.lastFailedRequest and sent to
                // the crash reporter before failure is reported.
                Globals.lastFailedRequest = getFullUrl() + " - UnsupportedEncodingException";
                String stackTrace = CommonUtils.stackTraceToString(ex);
                CrashReporter.logTagged(android.util.Log.ERROR, Globals.lastFailedRequest, stackTrace);
                notifyFailure();
                return;
            } catch (JSONException ex) {
                ex.printStackTrace();
                Globals.lastFailedRequest = getFullUrl() + " - JSONException";
                String stackTrace = CommonUtils.stackTraceToString(ex);
                CrashReporter.logTagged(android.util.Log.ERROR, Globals.lastFailedRequest, stackTrace);
                notifyFailure();
                return;
            }
        }

        if (root == null) {
            notifyFailure();
            return;
        }

        // A missing result defaults to "ng" and takes the failure path. {"result":"OK"} lowercases
        // to "ok" and succeeds; {"result":"error"} fails.
        String code = root.optString("result", "ng");
        if ((code != null) && code.toLowerCase().equals("ok")) {
            if (this.handler != null) {
                // root is reassigned above, so it must be copied into a final local before the
                // anonymous Runnable can capture it.
                final JSONObject finalRoot = root;
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback2.dispatchSuccess(finalRoot);
                    }
                });
            } else {
                callback2.dispatchSuccess(root);
            }
            return;
        }

        // For a non-ok result the URL and the whole response are kept in Globals.lastFailedRequest.
        Globals.lastFailedRequest = getFullUrl() + " - " + root;

        if (this.handler != null) {
            final JSONObject finalRoot2 = root;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback2.dispatchFailure(finalRoot2);
                }
            });
        } else {
            callback2.dispatchFailure(root);
        }
    }

    public void setCallback(JsonCallback callback) {
        // Both fields get the same object, so the inherited callback field and callback2 always
        // refer to one callback.
        this.callback = callback;
        this.callback2 = callback;
    }
}

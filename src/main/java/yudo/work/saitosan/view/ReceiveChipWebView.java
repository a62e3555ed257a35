/*
 * Hosts a full-size WebView that loads a page and reports its outcome to a listener through a
 * caller-supplied Handler. load replaces any earlier WebView, and the view becomes visible each
 * time a page finishes. URLs containing "callback" are routed to handleCallbackUrl, whose third
 * colon-separated token chooses cancel or finished. callbackSent lets only one of cancel or
 * finished reach the listener per load, while page-loaded is posted for every finished page. Any
 * touch on the WebView counts as a cancel, and reset tears the WebView down and hides the view.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.util.CrashReporter;

import app.log.CommonUtils;

import java.util.StringTokenizer;

public class ReceiveChipWebView extends FrameLayout {

    public interface ResultListener {
        void onCancel();
        void onFinished();
        void onPageLoaded();
    }

    /**
     * Supplied by load; results are posted to it rather than called directly from the WebView
     * client.
     */
    public Handler handler;

    public ResultListener listener;

    public WebView webView;
    /**
     * Set when cancel or finished is posted and cleared by load, so only the first of them per
     * load reaches the listener.
     */
    public boolean callbackSent;

    public ReceiveChipWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ReceiveChipWebView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public void reset() {
        // Destroying stops loading and frees the WebView; removeAllViews then detaches it from
        // this layout.
        destroyWebView();
        removeAllViews();

        setVisibility(GONE);
    }

    public final void destroyWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Splits on ":" and uses the third token without slashes, e.g. "a:b:finished/" gives
     * "finished". Fewer than three tokens and other names are ignored.
     */
    public final void handleCallbackUrl(String url) {
        // the third colon-separated token names the result
        StringTokenizer tokenizer = new StringTokenizer(url, ":");
        if (tokenizer.countTokens() < 3) {
            return;
        }
        tokenizer.nextToken();
        tokenizer.nextToken();
        // Slashes are removed anywhere in the token, so "finished/" and "//finished" both match,
        // but "cancel?x=1" matches nothing.
        String path = tokenizer.nextToken().replaceAll("/", "");

        if (path.equals("cancel")) {
            postCancel();

        } else if (path.equals("finished")) {

            postFinished();
        }
    }

    public final void postFinished() {
        // Without a handler and a listener the result is dropped and callbackSent stays false, so
        // a later call can still send it.
        if (handler != null && listener != null && !callbackSent) {
            callbackSent = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }
    }

    public final void postCancel() {
        if (handler != null && listener != null && !callbackSent) {
            callbackSent = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel();
                }
            });
        }
    }

    public final void postPageLoaded() {
        // Not guarded by callbackSent, so every finished page posts onPageLoaded again.
        if ((handler != null) && (listener != null)) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onPageLoaded();
                }
            });
        }
    }

    public void load(String url, Handler handler, ResultListener listener) {
        this.handler = handler;
        this.listener = listener;

        destroyWebView();

        // destroyWebView has just set webView to null, so a throwing constructor leaves it null
        // and the check below ends load.
        try {
            webView = new WebView(getContext());
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException2(e);
        }

        if (webView == null) { return; }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        removeAllViews();
        addView(webView);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String urlString) {
                // Reapplied after each page finishes so the page stays see-through over this
                // layout.
                webView.setBackgroundColor(Color.TRANSPARENT);
                setVisibility(VISIBLE);
                postPageLoaded();
            }

            public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
                // Both this method and shouldOverrideUrlLoading may see the same callback URL;
                // callbackSent keeps the listener from hearing the result twice.
                if (!CommonUtils.isEmpty(urlString) && urlString.contains("callback")) {
                    handleCallbackUrl(urlString);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

                if (!CommonUtils.isEmpty(urlString) && urlString.contains("callback")) {
                    handleCallbackUrl(urlString);

                    // Returning true keeps the WebView from navigating to the callback URL itself.
                    return true;
                }

                return false;
            }
        });

        webView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the page never gets taps or scrolls; the
                // first touch ends the flow as a cancel.
                postCancel();
                return true;
            }
        });

        // Cleared before loading so this load can send its own cancel or finished.
        callbackSent = false;
        webView.clearHistory();
        webView.clearCache(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Uses a hardware layer from API 19 on and a software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(url);
    }
}

/*
 * A frame layout that creates its WebView only on the first loadUrl call, replacing any child
 * views with it. An empty URL hides the WebView. Otherwise history and in-memory cache are cleared
 * and the page is loaded with JavaScript on and zoom off. While a page loads, any URL containing
 * "saitobanner" is passed to the BannerListener through dispatchUrl. When such a URL comes through
 * shouldOverrideUrlLoading, the WebView does not navigate to it.
 */
package yudo.work.saitosan.customs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.CommonUtils;

import app.util.CrashReporter;

/**
 * WebViewを必要時に生成し、
 * WebView自体の操作をはさみ挙動を制御する
 */
public class SafeWebView extends FrameLayout {

    // 表示したWebView
    public WebView webView;

    // URLを通知用リスナ
    public BannerListener listener;


    public SafeWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * URLからWebViewを読み込み
     * @param url  URL
     */
    public void loadUrl(String url) {

        // If creation throws, the error is reported and webView stays null, so the next call tries
        // to create it again.
        if (webView == null) {

            try {
                // このタイミングで生成する
                webView = new WebView(getContext());

                removeAllViews();
                addView(webView);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException2(e);
                return;
            }
        }

        // 読み込み失敗
        if (webView == null) {
            return;
        }

        // URL指定がなければバナー表示しない
        if (CommonUtils.isEmpty(url)) {
            webView.setVisibility(View.GONE);
            return;
        }

        // clearCache(false) clears only the in-memory cache and keeps disk files.
        webView.clearHistory();
        webView.clearCache(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // 読み込み完了時に背景を透過して表示
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // バナー用リンクをリスナへ通知
                if (!CommonUtils.isEmpty(url) && url.contains("saitobanner")) {
                    dispatchUrl(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!CommonUtils.isEmpty(url) && url.contains("saitobanner")) {
                    dispatchUrl(url);
                    // Returning true stops the WebView from navigating, so the banner URL goes
                    // only to the listener.
                    return true;
                }
                return false;
            }
        });

        // Hardware layers are used from KitKat on, and software layers below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * With no listener set, the URL is dropped.
     */
    public final void dispatchUrl(String url) {
        if (listener != null) {
            listener.onBannerUrl(url);
        }
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public SafeWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface BannerListener {
        void onBannerUrl(String url);
    }
}

/*
 * Shows the shop screen: three buttons open the ticket, upper-limit and in-app purchase
 * activities, and a text view shows the user's total points. Every onResume starts a chained load.
 * The shop info call sets the banner URL and the campaign images, then the user call refreshes the
 * points held on the login user and redraws the point text. Both calls share the pendingRequest
 * guard, so the first call clears it before starting the second. A failed shop info call still
 * goes on to the user call.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.net.JsonClient;
import app.fragment.live.UserActionFragment;
import app.util.CrashReporter;
import app.log.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ShopInAppActivity;
import yudo.work.saitosan.activity.ShopUpperLimitActivity;
import yudo.work.saitosan.activity.TicketShopActivity;
import yudo.work.saitosan.customs.SafeWebView;

public class ShopFragment extends UserActionFragment {
    private View campaignNoneView;
    private View campaign2xView;
    private SafeWebView bannerWebView;

    // API

    private void loadUserInfo() {
        // Returns while another call is in flight; loadShopInfo clears the guard before calling
        // here, so its own request does not block the chain.
        if(pendingRequest != null) return;
        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "get_user");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override public void onCancel() { }

            @Override
            public void onSuccess(JSONObject json) {
                setProgressVisibility(View.GONE);
                pendingRequest = null;
                try {
                    // getJSONObject throws when data is missing or is not an object; the points
                    // then stay as they were and the exception is only printed.
                    JSONObject data = json.getJSONObject("data");
                    app.getLoginUser().loadPoints(data);

                    // Update view
                    updatePointText(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                createDialogFromJson(json);
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }
        });

        pendingRequest.execute(false);
    }

    private void loadShopInfo() {
        if(pendingRequest != null) return;
        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "get_shop_info");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
                @Override public void onCancel() { pendingRequest = null; }

                @Override
                public void onSuccess(JSONObject json) {
                    // Cleared before the isAdded check; when the fragment is detached, the chain
                    // stops here and loadUserInfo is not called.
                    pendingRequest = null;
                    if(!isAdded()) return;

                    loadBannerHtml(json.optString("top_banner"));
                    // optBoolean yields false when campaign_2x is absent, which shows the
                    // no-campaign image.
                    updateCampaignImages(json.optBoolean("campaign_2x"));

                    // Proceed to user info
                    loadUserInfo();
                }

                @Override
                public void onFailure(JSONObject json) {
                    // A server-side failure is handled like a network error: no dialog is shown,
                    // and loading goes on to the user call.
                    onError();
                }

                @Override
                public void onError() {
                    pendingRequest = null;
                    // The progress indicator is hidden here, then loadUserInfo shows it again for
                    // its own request.
                    setProgressVisibility(View.GONE);

                    // same from onSuccess
                    loadUserInfo();
                }
            }
        );

        pendingRequest.execute(false);
    }

    // Others
    private void openUrl3(String url) {
        // Pass url to android.
        String u = url.substring(url.indexOf("?") + 1);

        // Text after the first '?' is URL-decoded and opened; without a '?', indexOf gives -1 and
        // the whole string is used.
        Uri webpage = Uri.parse(Uri.decode(u));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.logTagged(Log.ERROR, "Can not open url: ", u);
            CrashReporter.recordException2(ex);
        }
    }

    private void updateCampaignImages(boolean isCampaignOn) {
        // When on, the no-campaign image turns INVISIBLE but keeps its layout space while the 2x
        // image shows. When off, the no-campaign image shows and the 2x image is GONE, taking no
        // space.
        campaignNoneView.setVisibility(isCampaignOn ? View.INVISIBLE : View.VISIBLE);
        campaign2xView.setVisibility(isCampaignOn ? View.VISIBLE : View.GONE);
    }

    private void loadBannerHtml(String bannerHtmlUrl) {
        if(CommonUtils.isEmpty(bannerHtmlUrl)) {
            bannerWebView.setVisibility(View.GONE);
        }
        else {
            // A non-empty URL does not change the visibility, so the web view keeps whatever
            // visibility it already had.
            bannerWebView.loadUrl(bannerHtmlUrl);

            // Open links clicked in the banner
            bannerWebView.setListener(new SafeWebView.BannerListener() {
                @Override
                public void onBannerUrl(String url) {
                    openUrl3(url);
                }
            });
        }
    }

    private void updatePointText(View view) {
        // onCreateView passes the freshly inflated view because getView() returns null until
        // onCreateView has returned.
        if(view == null) view = getView();
        if(view == null || app == null || app.getLoginUser() == null) return;

        // Update view
        int point = app.getLoginUser().getTotalPoints();
        String pointText = String.format(getString(R.string.buy_item_saitosanpoint), point);
        TextView textPoint = view.findViewById(R.id.Text_Point);
        textPoint.setText(pointText);
    }

    /** {@inheritDoc} */
    @Override
    public boolean showSeasonalBackground() {
        return true;
    }

    /**************************************************************************************************
     * Android events
     **************************************************************************************************/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop_list, container, false);

        // Banner area
        bannerWebView = (SafeWebView) v.findViewById(R.id.WebView_Banner);
        campaignNoneView = v.findViewById(R.id.Image_CampainNone);
        campaign2xView = v.findViewById(R.id.Image_Campain2x);
        // Starts in the no-campaign state until get_shop_info answers.
        updateCampaignImages(false);

        // Point text
        updatePointText(v);

        // Buy Ticket
        v.findViewById(R.id.Button_TicketList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // チケットショップ画面
                Intent shopIntent = TicketShopActivity.createIntent(getActivity());
                startActivity(shopIntent);
            }
        });

        // Upper limit
        v.findViewById(R.id.Button_UpperLimit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 延長ショップ画面
                Intent shopIntent = ShopUpperLimitActivity.createIntent(getActivity());
                startActivity(shopIntent);
            }
        });

        // Inapp
        v.findViewById(R.id.Button_Inapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 課金ショップ画面
                Intent shopIntent = ShopInAppActivity.createIntent(getActivity());
                startActivity(shopIntent);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including on return from the shop activities this screen opens, so
        // the points shown are refreshed; while a request is still in flight the call does
        // nothing.
        loadShopInfo();     // also loadUserInfo
    }
}

/*
 * Shows an end-of-call dialog inside the shared common dialog frame, with an OK button that closes
 * it and an ad slot. The caller passes whether video ads can be shown; when they cannot, a
 * medium-rectangle banner is put in the ad slot while the view is built. showBannerAd relies on
 * adsLayout, which onCreateView sets, so it can only run after the view exists.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;

import yudo.work.saitosan.R;
import yudo.work.saitosan.view.BannerAdsView;

public class TelEndDialog extends BaseDialog
{
	public FrameLayout adsLayout;

	/**
	 * The flag is kept in the fragment arguments so it survives re-creation of the fragment by the
	 * system, and it is read back in onCreateView.
	 */
	public static TelEndDialog newInstance(boolean canShowVideoAds)
	{
		TelEndDialog dialog = new TelEndDialog();
		Bundle args = new Bundle();
		args.putSerializable("KEY_CAN_SHOW_VIDEO_ADS", canShowVideoAds);
		dialog.setArguments(args);
		return dialog;
	}

	public final void showBannerAd()
	{
		BannerAdsView banner = new BannerAdsView(getContext());
		// Clearing first keeps repeated calls from stacking several banners in the slot.
		adsLayout.removeAllViews();
		adsLayout.addView(banner);
		// addView without explicit params lets the FrameLayout generate its own layout params,
		// which is why this cast to FrameLayout.LayoutParams holds.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)banner.getLayoutParams();
		params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		banner.setLayoutParams(params);
		banner.setAdConfig(AdSize.MEDIUM_RECTANGLE, "RECTAN_CALL_END");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.frame_common_dialog, container, false);
		LinearLayout bodyLayout = contentView.findViewById(R.id.Layout_Body);
		View closeButton = contentView.findViewById(R.id.Button_Close);
		// Hides the frame's own close control, leaving the OK button as the way to close from
		// inside the layout.
		if(closeButton != null)
		{
			closeButton.setVisibility(View.GONE);
		}
		View dialogView = inflater.inflate(R.layout.dialog_tel_end, null);
		bodyLayout.addView(dialogView);

		adsLayout = dialogView.findViewById(R.id.Layout_Ads);
		ImageView prImage = dialogView.findViewById(R.id.Image_PR);
		View okButton = dialogView.findViewById(R.id.Button_Ok);

		// イベント
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				closeDialog();
			}
		});

		// Defaults to false, so a missing argument still shows the banner.
		boolean canShowVideoAds = getArguments().getBoolean("KEY_CAN_SHOW_VIDEO_ADS", false);
		if(canShowVideoAds == false)
		{
			showBannerAd();
		}

		return contentView;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}

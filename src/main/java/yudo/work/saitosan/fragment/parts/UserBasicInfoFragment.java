/*
 * Shows a UserProfile's name, total points, chip score, email mark and avatar, taken from the
 * "userData" argument once the activity is created. An avatar with a URL is downloaded as a
 * thumbnail through the API client, decoded into avatarBitmap and reused by later showUser calls,
 * while one without a URL uses a built-in thumbnail for avatarId. The inherited pendingRequest
 * blocks a second download while one is in flight, and every callback path clears it. The area
 * background follows useAreaBackground, applied at the end of showUser.
 */
package yudo.work.saitosan.fragment.parts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.fragment.live.UserActionFragment;
import app.model.User.AvatarType;
import app.model.UserProfile;
import app.net.SignedHttpTask;

import yudo.work.saitosan.R;

/**
 * ユーザの基本情報をまとめたフラグメント
 * 
 */
public class UserBasicInfoFragment extends UserActionFragment {
	public View areaLayout;
	public TextView nameText;
	public TextView pointText;
	public TextView scoreText;

	public ImageView iconImage;
	public View progressView;
	/**
	 * Decoded avatar from the last download, or null; showUser reuses it instead of downloading
	 * again.
	 */
	public Bitmap avatarBitmap;
	public View authenImage;

	/**
	 * True by default; after changing it, call updateBackground2 to apply it, as showUser does.
	 */
	public boolean useAreaBackground = true;

    public void updateBackground2() {
		if (areaLayout != null) {
			if (useAreaBackground) {
				areaLayout.setBackgroundResource(R.drawable.bg_bar_base);
            } else {
				// A null drawable removes the area's background altogether.
				areaLayout.setBackgroundDrawable(null);
            }
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 設定
		avatarBitmap = null;
		Bundle args = getArguments();
    	// Without arguments nothing is shown; showUser can still be called directly later.
    	if (args == null) return;
    	
    	if (args.getSerializable("userData") != null) {
    		showUser((UserProfile) args.getSerializable("userData"));
    	}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_basic_info, container, false);
		
		this.areaLayout = v.findViewById(R.id.Layout_Area);
		
		this.nameText = (TextView) v.findViewById(R.id.Text_Name);
		this.pointText = (TextView) v.findViewById(R.id.Text_Point);
		this.scoreText = (TextView) v.findViewById(R.id.Text_Score);
		this.iconImage = (ImageView) v.findViewById(R.id.Image_Icon);
		this.progressView = v.findViewById(R.id.Progress_Avatar);
		this.authenImage = v.findViewById(R.id.Image_Authen);
		this.authenImage.setVisibility(View.GONE);
		return v;
	}
	
	public final boolean startAvatarLoad(UserProfile info) {
		// Returns false while a request is in flight, and showUser then leaves the icon and
		// progress states as they are.
		if (pendingRequest != null) {
			return false;
		}
		
		// get & set avatar
		pendingRequest = app.getApiClient().newThumbnailCall(handler, info.getAvatarUrl(), 200, 76);
		pendingRequest.setCallback(new SignedHttpTask.ResponseCallback(null) {
			@Override
			public void handleResponse(byte[] bytes) {
				// Cleared first so a later showUser can start another download.
				pendingRequest = null;
				// decodeByteArray returns null for bytes it cannot decode, which leads to the
				// onError fallback.
				avatarBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (avatarBitmap != null) {
                    // The bitmap is kept even when the view is gone, so the next showUser can use
                    // it.
                    if (getView() != null) {
						iconImage.setImageBitmap(avatarBitmap);
						iconImage.setVisibility(View.VISIBLE);
						progressView.setVisibility(View.GONE);
					}
				} else {
					onError();
				}
			}
			
			@Override
			public void onError() {
				// On failure the NOTHING avatar thumbnail replaces the spinner.
				iconImage.setImageResource(AvatarType.getThumbnailRes(AvatarType.NOTHING.ordinal()));
				iconImage.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
				pendingRequest = null;
			}
			
			@Override
			public void onCancel() {
				// A cancel only clears the request and leaves the views untouched.
				pendingRequest = null;
			}
		});
		pendingRequest.execute(true);
		return true;
	}
	
	public void showUser(UserProfile info) {
		// The views must already exist, which holds when this is called from onActivityCreated
		// after onCreateView.
		nameText.setText(info.getDisplayName(getResources()));
		pointText.setText(String.valueOf(info.getTotalPoints()));
		scoreText.setText(String.valueOf(info.chipScore));
		
		// Load user-specific icon if applicable:
		if (info.hasAvatarUrl()) {
			// A bitmap from an earlier download is shown at once without a request.
			if (avatarBitmap != null) {
				this.iconImage.setImageBitmap(avatarBitmap);
				this.iconImage.setVisibility(View.VISIBLE);
				this.progressView.setVisibility(View.GONE);
			} else {
				// The spinner is shown only when a download really started.
				if (startAvatarLoad(info)) {
					this.iconImage.setVisibility(View.INVISIBLE);
					this.progressView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			iconImage.setImageResource(AvatarType.getThumbnailRes(info.avatarId));
			iconImage.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
		
		// hasEmail alone decides whether the authentication mark is visible.
		if (info.hasEmail) {
			authenImage.setVisibility(View.VISIBLE);
		} else {
			authenImage.setVisibility(View.GONE);
		}
		
		updateBackground2();
	}
	
}

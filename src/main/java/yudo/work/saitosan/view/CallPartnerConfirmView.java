/*
 * Shows a call-confirmation panel that slides in with the partner's profile and reflects whether
 * each side has accepted the call. show() stores the listener, clears every field, can schedule an
 * automatic accept, and slides the panel up; hide() and hideAnimated() cancel that scheduled
 * accept and remove the panel. setUserData() fills the profile only while the panel is shown, so
 * it must follow show(). Two flags, myselfAccept and partnerAccept, decide the status text, the
 * calling and receiving signal animations, and the accept button's label. Whichever side accepted
 * first keeps control of that display. All button clicks go straight to the listener.
 */
package yudo.work.saitosan.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.FilterCatalog;
import app.model.Prefecture;
import app.model.ProfileFilter;
import app.model.SearchTag;
import app.model.UserProfile;

import org.json.JSONObject;

import yudo.work.saitosan.R;

/**
 * [通話] 発信確認View
 */
public class CallPartnerConfirmView extends FrameLayout {

	private Picasso imageLoader;
	private Handler	  handler;
	private Resources resources;
	/**
	 * True between show() and a hide call. It makes show() skip the slide-in when already shown,
	 * and makes hideAnimated() and setUserData() do nothing when hidden.
	 */
	private boolean	  shown;

	private View      rootView;
	private TextView  daysText;
	private Button	  retryButton;
	private Button	  acceptButton;
	private ImageView callingSignal;
	private ImageView receiveSignal;
	private ImageView avatarImage;
	private View	  avatarProgress;
	private TextView  nameText;
	private TextView  ageText;
	private TextView  genderText;
	private TextView  friendText;
	private TextView  messageText;
	private TextView  statusText;
	private TextView  birthdayText;
	private TextView  prefectureText;
	private TextView  tagText;
	private View	  birthdayRow;
	private View	  prefectureRow;
	private View	  tagRow;

	/**
	 * Filter settings parsed from the same JSON as the profile. Its three filter values choose
	 * which optional rows setUserData() shows.
	 */
	private ProfileFilter profile;

	private ConfirmListener listener;

	/**
	 * Each setter stores its own flag and then returns early if the other flag is already true.
	 * The side that accepts first therefore keeps the status text and signal until it withdraws.
	 */
	private boolean myselfAccept;
	private boolean partnerAccept;

	private Animation shakeAnimation;


	public CallPartnerConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public CallPartnerConfirmView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		resources = context.getResources();
		imageLoader = Picasso.get();
		handler = new Handler();

		// Because the parent is non-null, the layout is attached to this view and the returned
		// view is this view itself. Animating or hiding rootView therefore acts on the whole
		// panel.
		rootView = inflate(context, R.layout.view_call_partner_confirm, this);
		acceptButton   = rootView.findViewById(R.id.Button_Accept);
		retryButton    = rootView.findViewById(R.id.Button_Retry);
		avatarImage    = rootView.findViewById(R.id.Image_Avatar);
		avatarProgress = rootView.findViewById(R.id.Progress_Avatar);
		daysText	   = rootView.findViewById(R.id.Text_UserDays);
		nameText       = rootView.findViewById(R.id.Text_UserName);
		ageText        = rootView.findViewById(R.id.Text_UserAge);
		genderText     = rootView.findViewById(R.id.Text_UserGender);
		friendText     = rootView.findViewById(R.id.Text_IsFriend);
		messageText    = rootView.findViewById(R.id.User_Message);
		callingSignal  = rootView.findViewById(R.id.Image_Matching_Signal_Calling);
		receiveSignal  = rootView.findViewById(R.id.Image_Matching_Signal_Receive);
		statusText     = rootView.findViewById(R.id.Text_Status);
		birthdayRow    = rootView.findViewById(R.id.Row_Birthday);
		prefectureRow  = rootView.findViewById(R.id.Row_Prefecture);
		tagRow		   = rootView.findViewById(R.id.Row_Tag);
		birthdayText   = rootView.findViewById(R.id.Text_Birthday);
		prefectureText = rootView.findViewById(R.id.Text_Prefecture);
		tagText		   = rootView.findViewById(R.id.Text_Tag);

		// The spinner stays hidden until setUserData() starts an avatar download.
		avatarProgress.setVisibility(View.GONE);

		acceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyAccept();
			}});

		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry, back, block and report all use the listener stored by show(), so show()
				// must run before any click.
				listener.onRetry();
			}});

		rootView.findViewById(R.id.Button_Back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBack();
			}});

		rootView.findViewById(R.id.Button_Block).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyBlock();
			}});

		rootView.findViewById(R.id.Button_Report).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyReport();
			}});
	}

	/**
	 * Slides the panel down 300 px and fades it out over 200 ms. It is set to GONE only when the
	 * animation ends. It also cancels any pending auto-accept so a closing panel does not accept
	 * the call.
	 */
	public void hideAnimated() {
		if (!shown) return;
		shown = false;

		handler.removeCallbacks(autoHideTask);

		rootView.clearAnimation();
		rootView
			.animate()
			.setDuration(200)
			.translationY(300)
			.alpha(0)
			.setInterpolator(new DecelerateInterpolator())
			.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {}

				@Override
				public void onAnimationRepeat(Animator animator) {}

				@Override
				public void onAnimationEnd(Animator animator) {
					rootView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {}
			})
			.start();
	}

	/**
	 * Removes the panel at once with no animation. Unlike hideAnimated(), it does not check the
	 * shown flag, so it always resets the flag and cancels the pending task.
	 */
	public void hide() {
		shown = false;

		handler.removeCallbacks(autoHideTask);

		rootView.clearAnimation();
		rootView.setVisibility(View.GONE);
	}

	private void notifyAccept() {
		listener.onAccept();
	}

	private void notifyBlock() {
		listener.onBlock();
	}

	private void notifyReport() {
		listener.onReport();
	}

	/**
	 * Scheduled by show() when autoHide is true. When it runs, it calls onAccept only if the user
	 * has not already accepted. It never hides the panel itself.
	 */
	private Runnable autoHideTask = new Runnable() {
		@Override
		public void run() {
			if (!myselfAccept) {
				notifyAccept();
			}
		}
	};

	/**
	 * Returns every field, flag and button to its empty state and cancels the pending auto-accept.
	 * show() calls it each time, so data from an earlier partner never carries over.
	 */
	public void resetViews() {
		imageLoader.cancelRequest(avatarImage);
		avatarImage.setImageResource(R.drawable.default_user_avatar_150px);
		avatarProgress.setVisibility(View.GONE);

		daysText.setText("-");
		nameText.setText("");
		ageText.setText("");
		genderText.setText("");
		friendText.setVisibility(View.GONE);
		messageText.setText("");
		birthdayText.setText("");
		prefectureText.setText("");
		tagText.setText("");

		// Both flags are cleared before the setters run. Otherwise a flag left true would make the
		// other setter return early and leave old status text on screen.
		myselfAccept = false;
		partnerAccept = false;

		// setMyselfAccept(false) stops the shake animation and, with partnerAccept false, also
		// restores the default status through setPartnerAccept(false).
		setMyselfAccept(false);
		setPartnerAccept(false);
		setEnableButtons(true);

		callingSignal.setVisibility(GONE);
		receiveSignal.setVisibility(GONE);

		final Resources res = getResources();
		statusText.setText(res.getString(R.string.matching_hint_default));
		statusText.setTextColor(res.getColor(R.color.text_blue_title));

		handler.removeCallbacks(autoHideTask);
	}

	/**
	 * Each call replaces the listener and resets the views. If the panel is already shown, it
	 * stops after rescheduling and does not animate again.
	 */
	public void show(boolean autoHide, ConfirmListener listener) {
		this.listener = listener;
		resetViews();

		if (autoHide) {
			handler.removeCallbacks(autoHideTask);
			// When the panel is still sliding in, the 300 ms delay is longer than the 200 ms
			// animation, so the accept fires after the panel has arrived. When it is already
			// shown, 100 ms is enough.
			handler.postDelayed(autoHideTask, shown ? 100 : 300);
		}

		if (shown) return;
		shown = true;

		rootView.setVisibility(View.VISIBLE);
		rootView.clearAnimation();
		// Starts transparent and 300 px lower so the animation moves it to its resting place.
		rootView.setAlpha(0f);
		rootView.setTranslationY(300f);

		rootView
			.animate()
			.setDuration(200)
			.translationY(0)
			.alpha(1)
			.setInterpolator(new DecelerateInterpolator())
			.setListener(null)
			.start();
	}

	/**
	 * Loads the shake animation once and reuses it. When each run ends, the listener rewinds it
	 * and starts it again with a 1200 ms start offset. After the first shake, the button therefore
	 * shakes once every pause until setMyselfAccept(false) cancels the animation and sets the
	 * field to null.
	 */
	private void shakeButton(final Button button) {
		if (shakeAnimation == null) {
			shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal);
			shakeAnimation.setFillAfter(false);
			shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {}

				@Override
				public void onAnimationRepeat(Animation a) {}

				@Override
				public void onAnimationEnd(Animation a) {
					// The field can be null by the time a run ends, because setMyselfAccept(false)
					// clears it. This check then stops the loop.
					if (shakeAnimation != null) {
						shakeAnimation.reset();
						shakeAnimation.setStartOffset(1200);
						shakeAnimation.start();
					}
				}});
		} else {
			// Rewinds the reused animation so it starts from its first frame on this button.
			shakeAnimation.reset();
		}

		button.startAnimation(shakeAnimation);
	}

	public void setEnableButtons(boolean enable) {
		retryButton.setEnabled(enable);
		acceptButton.setEnabled(enable);
	}

	/**
	 * The flag and the button's selected state are always updated. The signal, label and status
	 * change only when the partner has not accepted first.
	 */
	public void setMyselfAccept(boolean accept) {
		myselfAccept = accept;

		acceptButton.setSelected(accept);

		if (partnerAccept) return;

		final Resources res = getResources();

		if (accept) {
			// The cast requires the calling signal's background to be an AnimationDrawable;
			// starting it plays the signal frames.
			callingSignal.setVisibility(VISIBLE);
			((AnimationDrawable)callingSignal.getBackground()).start();

			acceptButton.setText(res.getString(R.string.matching_button_cancel));

			shakeButton(acceptButton);

			statusText.setTextColor(res.getColor(R.color.text_blue_title));
			statusText.setText(res.getString(R.string.matching_hint_doing_call));
		} else {
			callingSignal.setVisibility(GONE);

			acceptButton.setText(res.getString(R.string.matching_button_call));
			acceptButton.clearAnimation();

			if (shakeAnimation != null) {
				shakeAnimation.cancel();
				shakeAnimation = null;
			}

			// This line is reached only when partnerAccept is false. setPartnerAccept(false) then
			// hides the receive signal and restores the default status colour, text and call
			// label.
			setPartnerAccept(partnerAccept);
		}
	}

	/**
	 * This mirrors setMyselfAccept(). If the user has already accepted, only the flag is stored
	 * and the display keeps the user's calling state.
	 */
	public void setPartnerAccept(boolean accept) {
		partnerAccept = accept;

		if (myselfAccept) return;

		final Resources res = getResources();

		if (accept) {
			receiveSignal.setVisibility(VISIBLE);
			((AnimationDrawable)receiveSignal.getBackground()).start();

			statusText.setTextColor(res.getColor(R.color.text_meat_red));
			statusText.setText(res.getString(R.string.matching_hint_receive_call));

			// While the partner is calling, the same button answers the call, so it shows the
			// accept label.
			acceptButton.setText(R.string.matching_button_accept);
		} else {
			receiveSignal.setVisibility(GONE);

			statusText.setTextColor(res.getColor(R.color.text_blue_title));
			statusText.setText(res.getString(R.string.matching_hint_default));

			acceptButton.setText(R.string.matching_button_call);
		}
	}

	/**
	 * Parses the same JSON twice: once into the displayed profile and once into the filter that
	 * decides which optional rows appear. It is ignored while the panel is hidden.
	 */
	public void setUserData(JSONObject json) {
		if (!shown) return;

		UserProfile user = new UserProfile(json);
		profile = new ProfileFilter();
		profile.initFromJson(json);

		daysText.setText(String.valueOf(user.getRegistDays()));
		nameText.setText(user.getDisplayName(resources));
		ageText.setText(user.getAgeLabel(resources));
		genderText.setText(user.getGenderLabel(resources));
		friendText.setVisibility(user.isFriend() ? View.VISIBLE : View.GONE);
		messageText.setText(user.message);

		if (user.hasAvatarUrl()) {
			// The spinner is shown for the download and hidden on success or error. Resizing to
			// 150 x 150 with onlyScaleDown shrinks large images but never enlarges small ones.
			avatarProgress.setVisibility(View.VISIBLE);
			final RequestCreator request = imageLoader.load(user.getAvatarUrl());
			request.resize(150, 150);
			request.onlyScaleDown();
			request.into(avatarImage, new Callback() {
				@Override
				public void onSuccess() {
					avatarProgress.setVisibility(View.GONE);
				}

				@Override
				public void onError(Exception e) {
					avatarProgress.setVisibility(View.GONE);
				}});
		}

		// The same rule applies to all three rows: a filter value of 2 hides the row, and any
		// other value shows and fills it.
		if (profile.birthdayFilter == 2) {
			birthdayRow.setVisibility(GONE);
		} else {
			birthdayRow.setVisibility(VISIBLE);
			birthdayText.setText(user.getMonthDayLabel(getResources()));
		}

		if (profile.prefectureFilter == 2) {
			prefectureRow.setVisibility(GONE);
		} else {
			prefectureRow.setVisibility(VISIBLE);
			Prefecture pref = FilterCatalog.getInstance().findPrefecture(user.prefecture);
			// Shows "**" when the catalog has no prefecture matching the user's value.
			prefectureText.setText(pref != null ? pref.name : "**");
		}

		if (profile.tagFilter == 2) {
			tagRow.setVisibility(GONE);
		} else {
			tagRow.setVisibility(VISIBLE);
			SearchTag tag = FilterCatalog.getInstance().findTag(user.tag);
			tagText.setText(tag != null ? tag.name : "**");
		}
	}

	/**
	 * onAccept is called both by the accept button and by the auto-accept task. onRetry, onBack,
	 * onBlock and onReport each come from their own button.
	 */
	public interface ConfirmListener {
		void onRetry();
		void onBlock();
		void onBack();
		void onReport();
		void onAccept();
	}
}

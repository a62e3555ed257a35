/*
 * Shows another user's profile card and lets the viewer call, deny or report that user.
 * Factory.newInstance stores the UserProfile in the arguments. onCreateView inflates the shared
 * dialog frame with the profile binding inside it and hides the content. onActivityCreated reads
 * the profile back, and bindUserData fills the texts and avatar and fades the content in. Each
 * button records an Action and closes the dialog, and onDismiss turns that Action into at most one
 * ActionListener call carrying the user's id.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import j.a.f.view.UserProfileDialogBinding;
import app.model.User;
import app.model.UserProfile;
import app.fennevan.address.PrefectureFormatter;
import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public final class UserProfileDialog extends BaseDialog {
    public interface ActionListener {
        void onCall(String userId);

        void onDeny(String userId);

        void onReport(String userId);
    }

    public enum Action {
        None,
        Call,
        Deny,
        Report
    }

    /**
     * Set in onCreateView; getBinding throws through Intrinsics.checkNotNull when it is called
     * before that.
     */
    public UserProfileDialogBinding binding;

    /**
     * Read from the arguments in onActivityCreated; while it is null, onDismiss reports no action.
     */
    public UserProfile userData;

    public ActionListener listener;

    /**
     * Starts as None, so a dismissal not caused by the call, deny or report button reports
     * nothing.
     */
    public Action action = Action.None;

    public final UserProfileDialogBinding getBinding() {
        UserProfileDialogBinding userProfileDialogBinding = binding;
        Intrinsics.checkNotNull(userProfileDialogBinding);
        return userProfileDialogBinding;
    }

    public final void setListener(ActionListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    public final void setCenterProgressVisibility(int visibility) {
        // Skips the update when the fragment is not added, so a caller may invoke it at any time.
        if (isAdded()) {
            ProgressBar progressBar = getBinding().centerProgress;
            Intrinsics.checkNotNullExpressionValue(progressBar, "binding.ProgressCenter");
            progressBar.setVisibility(visibility);
        }
    }

    public final void bindUserData(UserProfile data) {
        View view = getView();
        // Needs both a profile and a created view; otherwise nothing happens, so calling it before
        // onCreateView does no harm.
        if (data != null && view != null) {
            setCenterProgressVisibility(View.GONE);
            String format = getString(R.string.user_days_format);
            Intrinsics.checkNotNullExpressionValue(format, "getString(R.string.user_days_format)");
            TextView textView = getBinding().userDaysText;
            Intrinsics.checkNotNullExpressionValue(textView, "binding.TextUserDays");
            StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
            // Each format string takes one argument, e.g. a user_days_format of "%s days" with 12
            // registration days gives "12 days".
            String userDays = String.format(format, Arrays.copyOf(new Object[]{data.getRegistDays()}, 1));
            Intrinsics.checkNotNullExpressionValue(userDays, "java.lang.String.format(format, *args)");
            textView.setText(userDays);
            String format2 = getString(R.string.user_id_format);
            Intrinsics.checkNotNullExpressionValue(format2, "getString(R.string.user_id_format)");
            TextView textView2 = getBinding().userIdText;
            Intrinsics.checkNotNullExpressionValue(textView2, "binding.TextUserId");
            String userIdText = String.format(format2, Arrays.copyOf(new Object[]{data.id}, 1));
            Intrinsics.checkNotNullExpressionValue(userIdText, "java.lang.String.format(format, *args)");
            textView2.setText(userIdText);
            // The avatar spinner stays visible until one of the two callbacks below hides it.
            if (data.hasAvatarUrl()) {
                ProgressBar progressBar = getBinding().avatarProgress;
                Intrinsics.checkNotNullExpressionValue(progressBar, "binding.ProgressAvatar");
                progressBar.setVisibility(View.VISIBLE);
                // Picasso loads the small avatar asynchronously into avatarImage and calls back on
                // the main thread, where either callback hides the avatar spinner.
                com.squareup.picasso.Picasso.get()
                        .load(data.getSmallAvatarUrl())
                        .into(getBinding().avatarImage, new com.squareup.picasso.Callback() {
                            @Override
                            public void onError(Exception e) {
                                ProgressBar progressBar = UserProfileDialog.this.getBinding().avatarProgress;
                                Intrinsics.checkNotNullExpressionValue(progressBar, "binding.ProgressAvatar");
                                progressBar.setVisibility(View.GONE);
                                // A failed load shows the same fixed drawable used when the
                                // profile has no avatar URL.
                                UserProfileDialog.this.getBinding().avatarImage.setImageResource(2131230981);
                            }

                            @Override
                            public void onSuccess() {
                                ProgressBar progressBar = UserProfileDialog.this.getBinding().avatarProgress;
                                Intrinsics.checkNotNullExpressionValue(progressBar, "binding.ProgressAvatar");
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            } else {
                ProgressBar progressBar = getBinding().avatarProgress;
                Intrinsics.checkNotNullExpressionValue(progressBar, "binding.ProgressAvatar");
                progressBar.setVisibility(View.GONE);
                getBinding().avatarImage.setImageResource(2131230981);
            }

            TextView textView3 = getBinding().nameText;
            Intrinsics.checkNotNullExpressionValue(textView3, "binding.TextName");
            // The name and detail lines are built from the profile with the app's resources; the
            // detail uses the long prefecture format string.
            textView3.setText(data.getDisplayName(getResources()));
            TextView textView4 = getBinding().detailText;
            Intrinsics.checkNotNullExpressionValue(textView4, "binding.TextDetail");
            Resources res = getResources();
            Intrinsics.checkNotNullExpressionValue(res, "resources");
            textView4.setText(PrefectureFormatter.getDetailForFenneVanLong(data, res, R.string.talk_room_prefecture_format_long));
            TextView textView5 = getBinding().messageText;
            Intrinsics.checkNotNullExpressionValue(textView5, "binding.TextMessage");
            textView5.setText(data.message);
            TextView textView6 = getBinding().messageText;
            Intrinsics.checkNotNullExpressionValue(textView6, "binding.TextMessage");
            // ScrollingMovementMethod lets a long message scroll inside its TextView instead of
            // growing the dialog.
            textView6.setMovementMethod(new ScrollingMovementMethod());
            LinearLayout linearLayout = getBinding().contentLayout;
            Intrinsics.checkNotNullExpressionValue(linearLayout, "binding.LayoutContent");
            linearLayout.setVisibility(View.VISIBLE);
            // Clearing any running animation and resetting alpha to 0 first makes a repeated bind
            // restart the 200 ms fade from fully transparent.
            getBinding().contentLayout.clearAnimation();
            LinearLayout linearLayout2 = getBinding().contentLayout;
            Intrinsics.checkNotNullExpressionValue(linearLayout2, "binding.LayoutContent");
            linearLayout2.setAlpha(0.0F);
            getBinding().contentLayout.animate().alpha(1.0F).setDuration(200L).start();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            // The key must match the one Factory.newInstance writes; a missing key leaves userData
            // null, so no content is shown and no action is reported.
            this.userData = (UserProfile) args.getSerializable("KEY_USER_DATA");
            if (this.userData != null) {
                this.bindUserData(this.userData);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework normally builds the dialog after onCreate, so getDialog is usually null
        // here; onStart repeats the sizing once the window exists.
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // By onStart the dialog window exists, so the wrap-content sizing takes effect
                // here.
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(pInflater, "pInflater");
        View view = pInflater.inflate(Globals.getDialogLayout(), pContainer, false);
        LinearLayout linearBody = view.findViewById(R.id.Layout_Body);
        // The shared frame's close button is made visible only when the frame layout contains one.
        if (linearBody.findViewById(R.id.Button_Close) != null) {
            View findViewById = linearBody.findViewById(R.id.Button_Close);
            Intrinsics.checkNotNullExpressionValue(findViewById, "pLinearBody.findViewById<View>(R.id.Button_Close)");
            findViewById.setVisibility(View.VISIBLE);
        }

        // Inflating with attach set to true adds the profile content into Layout_Body, so the
        // returned view is the whole frame.
        this.binding = UserProfileDialogBinding.inflate(pInflater, linearBody, true);
        LinearLayout linearLayout = getBinding().contentLayout;
        Intrinsics.checkNotNullExpressionValue(linearLayout, "binding.LayoutContent");
        // The content keeps its space but stays hidden until bindUserData fades it in.
        linearLayout.setVisibility(View.INVISIBLE);
        getBinding().closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UserProfileDialog.this.action = Action.None;
                UserProfileDialog.this.closeDialog();
            }
        });
        getBinding().callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UserProfileDialog.this.action = Action.Call;
                UserProfileDialog.this.closeDialog();
            }
        });
        getBinding().denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UserProfileDialog.this.action = Action.Deny;
                UserProfileDialog.this.closeDialog();
            }
        });
        getBinding().reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UserProfileDialog.this.action = Action.Report;
                UserProfileDialog.this.closeDialog();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        User it = userData;
        // Without a profile there is no id to report, so every Action is ignored.
        if (null != (it)) {
            switch (this.action) {
                case Call:
                    ActionListener listener = this.listener;
                    if (listener != null) {
                        String userId = it.id;
                        // The id must be non-null; Intrinsics throws otherwise, before the
                        // listener is called.
                        Intrinsics.checkNotNullExpressionValue(userId, "it.userID");
                        listener.onCall(userId);
                    }
                    break;
                case Deny:
                    ActionListener listener2 = this.listener;
                    if (listener2 != null) {
                        String userId2 = it.id;
                        Intrinsics.checkNotNullExpressionValue(userId2, "it.userID");
                        listener2.onDeny(userId2);
                    }
                    break;
                case Report:
                    ActionListener listener3 = this.listener;
                    if (listener3 != null) {
                        String userId3 = it.id;
                        Intrinsics.checkNotNullExpressionValue(userId3, "it.userID");
                        listener3.onReport(userId3);
                    }
                    break;
                case None:
                    break;
                default:
                    // Reached only by an Action value not handled by the branches above.
                    throw new NoWhenBranchMatchedException();
            }
        }

        super.onDismiss(dialog);
    }

    /**
     * These static helpers give outside code the binding and a way to set action without closing;
     * a later dismissal still reports whatever action was set.
     */
    public static final UserProfileDialogBinding bindingOf(UserProfileDialog th) {
        return th.getBinding();
    }

    public static final void setActionOf(UserProfileDialog th, UserProfileDialog.Action action) {
        th.action = action;
    }

    /**
     * One shared Factory; callers create dialogs through
     * UserProfileDialog.Factory.newInstance(profile).
     */
    public static final Factory Factory = new Factory((DefaultConstructorMarker) null);

    public static final class Factory {
        public final UserProfileDialog newInstance(UserProfile userData) {
            Intrinsics.checkNotNullParameter(userData, "userData");
            UserProfileDialog dialog = new UserProfileDialog();
            Bundle args = new Bundle();
            // The profile travels as a Serializable argument, so it survives fragment recreation
            // and is read back in onActivityCreated.
            args.putSerializable("KEY_USER_DATA", userData);
            dialog.setArguments(args);
            return dialog;
        }

        public Factory() {
        }

        /**
         * Delegates to the no-argument constructor; the marker argument is ignored.
         */
        public Factory(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}

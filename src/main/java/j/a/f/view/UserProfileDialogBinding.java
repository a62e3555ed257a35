/*
 * Binds the profile dialog layout's views to typed fields. inflate creates the view tree and
 * passes its root to bind, which finds thirteen required children by id in the order listed and
 * throws naming the first that is absent. On success, the constructor keeps every reference and
 * getRoot returns the FrameLayout root.
 */
package j.a.f.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import yudo.work.saitosan.R;

/**
 * A view binding for the layout "dialog_talk_room_user_profile.xml".
 */
public final class UserProfileDialogBinding implements ViewBinding {
  /**
   * The root the views were found under; bind casts it to FrameLayout.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageButton callButton;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageButton denyButton;

  @NonNull
  public final ImageButton reportButton;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * The two progress bars are kept apart: avatarProgress comes from Progress_Avatar and
   * centerProgress from Progress_Center.
   */
  @NonNull
  public final ProgressBar avatarProgress;

  @NonNull
  public final ProgressBar centerProgress;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView userDaysText;

  @NonNull
  public final TextView userIdText;

  /**
   * Stores the given views as they are, without checking them; bind is the path that ensures none
   * of them is null.
   */
  public UserProfileDialogBinding(@NonNull FrameLayout rootView, @NonNull ImageButton callButton,
      @NonNull ImageButton closeButton, @NonNull ImageButton denyButton,
      @NonNull ImageButton reportButton, @NonNull ImageView avatarImage,
      @NonNull LinearLayout contentLayout, @NonNull ProgressBar avatarProgress,
      @NonNull ProgressBar centerProgress, @NonNull TextView detailText,
      @NonNull TextView messageText, @NonNull TextView nameText, @NonNull TextView userDaysText,
      @NonNull TextView userIdText) {
    this.rootView = rootView;
    this.callButton = callButton;
    this.closeButton = closeButton;
    this.denyButton = denyButton;
    this.reportButton = reportButton;
    this.avatarImage = avatarImage;
    this.contentLayout = contentLayout;
    this.avatarProgress = avatarProgress;
    this.centerProgress = centerProgress;
    this.detailText = detailText;
    this.messageText = messageText;
    this.nameText = nameText;
    this.userDaysText = userDaysText;
    this.userIdText = userIdText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserProfileDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root rather than the parent, which bind
    // needs, while the parent, if any, still supplies layout params. attachToParent true with a
    // null parent throws when addView is called.
    View root = inflater.inflate(R.layout.dialog_talk_room_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserProfileDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is assigned before each findViewById, so leaving the block carries the failing id. For
    // example, if Button_Deny is missing, Button_Call and Button_Close pass and the exception
    // names Button_Deny.
    missingId: {
      id = R.id.Button_Call;
      ImageButton callButton = rootView.findViewById(id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.Button_Close;
      ImageButton closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.Button_Deny;
      ImageButton denyButton = rootView.findViewById(id);
      if (denyButton == null) {
        break missingId;
      }

      id = R.id.Button_Report;
      ImageButton reportButton = rootView.findViewById(id);
      if (reportButton == null) {
        break missingId;
      }

      // Ids such as Image_Avatar, Layout_Content and Text_Name are also used by the user-row
      // binding; each lookup only searches inside rootView's subtree, so the two layouts do not
      // clash.
      id = R.id.Image_Avatar;
      ImageView avatarImage = rootView.findViewById(id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.Layout_Content;
      LinearLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.Progress_Avatar;
      ProgressBar avatarProgress = rootView.findViewById(id);
      if (avatarProgress == null) {
        break missingId;
      }

      id = R.id.Progress_Center;
      ProgressBar centerProgress = rootView.findViewById(id);
      if (centerProgress == null) {
        break missingId;
      }

      id = R.id.Text_Detail;
      TextView detailText = rootView.findViewById(id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.Text_Message;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.Text_Name;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.Text_UserDays;
      TextView userDaysText = rootView.findViewById(id);
      if (userDaysText == null) {
        break missingId;
      }

      id = R.id.Text_UserId;
      TextView userIdText = rootView.findViewById(id);
      if (userIdText == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; a root that is not a FrameLayout throws
      // ClassCastException at this cast.
      return new UserProfileDialogBinding((FrameLayout) rootView, callButton, closeButton,
          denyButton, reportButton, avatarImage, contentLayout, avatarProgress, centerProgress,
          detailText, messageText, nameText, userDaysText, userIdText);
    }
    // getResourceName turns the int id into its package:type/name string for the message, throwing
    // Resources.NotFoundException for an unknown id.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown as a NullPointerException, so callers catching that type also see
    // missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the account-info layout's views, rooted at a RelativeLayout, to typed fields. inflate
 * builds the tree and calls bind, which checks nine children by id in a fixed order and throws
 * naming the first that is absent. The constructor then keeps the references, and getRoot returns
 * the root.
 */
package j.a.f.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import yudo.work.saitosan.R;

/**
 * A view binding for the layout "view_user_account_info.xml".
 */
public final class UserAccountInfoBinding implements ViewBinding {
  /**
   * The root view that bind received, cast to RelativeLayout.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final FrameLayout avatarFrame;

  @NonNull
  public final LinearLayout pointLayout;

  @NonNull
  public final ProgressBar avatarProgress;

  @NonNull
  public final TextView emailText;

  @NonNull
  public final TextView pointText;

  @NonNull
  public final TextView userIdText;

  @NonNull
  public final TextView userNameText;

  public UserAccountInfoBinding(@NonNull RelativeLayout rootView, @NonNull ImageView avatarImage,
      @NonNull FrameLayout avatarFrame, @NonNull LinearLayout basicInfosLayout,
      @NonNull LinearLayout pointLayout, @NonNull ProgressBar avatarProgress,
      @NonNull TextView emailText, @NonNull TextView pointText, @NonNull TextView userIdText,
      @NonNull TextView userNameText) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.avatarFrame = avatarFrame;
    this.pointLayout = pointLayout;
    this.avatarProgress = avatarProgress;
    this.emailText = emailText;
    this.pointText = pointText;
    this.userIdText = userIdText;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the root given to bind, not a newly found view.
    return rootView;
  }

  @NonNull
  public static UserAccountInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root even when a parent is given,
    // and that parent's layout params still apply. With attachToParent true, the parent must be
    // non-null.
    View root = inflater.inflate(R.layout.view_user_account_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserAccountInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The id variable is set before each lookup, so a break carries the failing id out of the
    // block. For example, with txtEmail absent, five lookups pass and the message names txtEmail.
    missingId: {
      id = R.id.imgAvatar;
      ImageView avatarImage = rootView.findViewById(id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.layoutAvatar;
      FrameLayout avatarFrame = rootView.findViewById(id);
      if (avatarFrame == null) {
        break missingId;
      }

      id = R.id.layoutBasicInfos;
      // Required for bind to succeed, like every other lookup here.
      LinearLayout basicInfosLayout = rootView.findViewById(id);
      if (basicInfosLayout == null) {
        break missingId;
      }

      id = R.id.layoutPoint;
      LinearLayout pointLayout = rootView.findViewById(id);
      if (pointLayout == null) {
        break missingId;
      }

      id = R.id.pgrAvatar;
      ProgressBar avatarProgress = rootView.findViewById(id);
      if (avatarProgress == null) {
        break missingId;
      }

      id = R.id.txtEmail;
      TextView emailText = rootView.findViewById(id);
      if (emailText == null) {
        break missingId;
      }

      id = R.id.txtPoint;
      TextView pointText = rootView.findViewById(id);
      if (pointText == null) {
        break missingId;
      }

      id = R.id.txtUserId;
      TextView userIdText = rootView.findViewById(id);
      if (userIdText == null) {
        break missingId;
      }

      id = R.id.txtUserName;
      TextView userNameText = rootView.findViewById(id);
      if (userNameText == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type throws ClassCastException here,
      // after all lookups have passed.
      return new UserAccountInfoBinding((RelativeLayout) rootView, avatarImage, avatarFrame,
          basicInfosLayout, pointLayout, avatarProgress, emailText, pointText, userIdText,
          userNameText);
    }
    // getResourceName yields the package:type/name string of the missing id; it throws
    // Resources.NotFoundException for an id not in the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the user-row layout's views to typed fields. inflate builds the view tree and hands its
 * root to bind, which looks up each required child by id in a fixed order and fails fast, naming
 * the first one absent. The resulting object only holds references, and getRoot returns the root
 * the views were found under.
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
 * A view binding for the layout "talk_room_user_view.xml".
 */
public final class FenneVanUserBinding implements ViewBinding {
  /**
   * The layout root; it is also passed as rootLayout, since bind casts the same view twice.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageButton callingButton;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final ImageView signalImage;

  @NonNull
  public final FrameLayout avatarRootLayout;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * Same object as rootView when created through bind.
   */
  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final ProgressBar avatarProgress;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final TextView nameText;

  public FenneVanUserBinding(@NonNull FrameLayout rootView, @NonNull ImageButton callingButton,
      @NonNull ImageView avatarImage, @NonNull ImageView signalImage,
      @NonNull FrameLayout avatarRootLayout, @NonNull LinearLayout contentLayout,
      @NonNull FrameLayout rootLayout, @NonNull LinearLayout userInfosLayout,
      @NonNull ProgressBar avatarProgress, @NonNull TextView detailText,
      @NonNull TextView nameText) {
    this.rootView = rootView;
    this.callingButton = callingButton;
    this.avatarImage = avatarImage;
    this.signalImage = signalImage;
    this.avatarRootLayout = avatarRootLayout;
    this.contentLayout = contentLayout;
    this.rootLayout = rootLayout;
    this.avatarProgress = avatarProgress;
    this.detailText = detailText;
    this.nameText = nameText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FenneVanUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the layout root, not the parent,
    // while the parent still supplies layout params. When attachToParent is true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.talk_room_user_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FenneVanUserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id pointing at the
    // missing view. For example, with Image_Signal absent, the checks for Button_Calling and
    // Image_Avatar pass and the error names Image_Signal.
    missingId: {
      id = R.id.Button_Calling;
      ImageButton callingButton = rootView.findViewById(id);
      if (callingButton == null) {
        break missingId;
      }

      id = R.id.Image_Avatar;
      ImageView avatarImage = rootView.findViewById(id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.Image_Signal;
      ImageView signalImage = rootView.findViewById(id);
      if (signalImage == null) {
        break missingId;
      }

      id = R.id.Layout_Avatar_Root;
      FrameLayout avatarRootLayout = rootView.findViewById(id);
      if (avatarRootLayout == null) {
        break missingId;
      }

      id = R.id.Layout_Content;
      LinearLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      // The root itself must be a FrameLayout; otherwise this cast throws ClassCastException
      // before the remaining lookups run.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.Layout_UserInfos;
      LinearLayout userInfosLayout = rootView.findViewById(id);
      if (userInfosLayout == null) {
        break missingId;
      }

      id = R.id.Progress_Avatar;
      ProgressBar avatarProgress = rootView.findViewById(id);
      if (avatarProgress == null) {
        break missingId;
      }

      id = R.id.Text_Detail;
      TextView detailText = rootView.findViewById(id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.Text_Name;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      // Reached only when every lookup has found its view.
      return new FenneVanUserBinding((FrameLayout) rootView, callingButton, avatarImage,
          signalImage, avatarRootLayout, contentLayout, rootLayout, userInfosLayout, avatarProgress,
          detailText, nameText);
    }
    // getResourceName gives the full package:type/name form of the id for the message; it throws
    // Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

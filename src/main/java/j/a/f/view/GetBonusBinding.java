/*
 * Binds the bonus screen layout. inflate creates the view tree from the layout and passes the root
 * to bind, which requires a fragment body and a center progress bar and throws naming the first
 * that is missing.
 */
package j.a.f.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import yudo.work.saitosan.R;

/**
 * A view binding for the layout "activity_get_bonus.xml".
 */
public final class GetBonusBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentBody;

  public GetBonusBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentBody,
      @NonNull ProgressBar progressCenter) {
    this.rootView = rootView;
    this.fragmentBody = fragmentBody;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GetBonusBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so no parent layout params apply to the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GetBonusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the returned view as the layout root; a true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_get_bonus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GetBonusBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.Fragment_Body;
      FrameLayout fragmentBody = rootView.findViewById(id);
      if (fragmentBody == null) {
        break missingId;
      }

      id = R.id.Progress_Center;
      ProgressBar progressCenter = rootView.findViewById(id);
      if (progressCenter == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new GetBonusBinding((FrameLayout) rootView, fragmentBody, progressCenter);
    }
    // id still holds the lookup that failed, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

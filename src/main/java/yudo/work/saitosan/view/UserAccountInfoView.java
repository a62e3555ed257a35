/*
 * Fills the inflated summary layout from a UserProfile, and each call fully replaces what the
 * previous call showed. The avatar loads asynchronously through Picasso while a progress spinner
 * shows, and the spinner hides whether the load succeeds or fails.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.model.UserProfile;

import j.a.f.view.UserAccountInfoBinding;

import yudo.work.saitosan.R;

/**
 * One account's summary on the account manager screen: avatar, name, user id, email and points.
 * A null account shows the empty state.
 */
public class UserAccountInfoView extends FrameLayout {

    public UserAccountInfoBinding binding;

    public UserAccountInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        binding = UserAccountInfoBinding.inflate(LayoutInflater.from(context), this, true);
    }

    public void setUserData(UserProfile account) {
        // Cancelling first keeps a slow load started for an earlier account from landing in this
        // avatar after the new data is set; the spinner is reset for the same reason.
        Picasso.get().cancelRequest(binding.avatarImage);
        binding.avatarProgress.setVisibility(GONE);
        if (account == null) {
            binding.userNameText.setText("");
            binding.userIdText.setText("");
            binding.emailText.setText("");
            binding.pointText.setText("");
            binding.avatarImage.setImageResource(R.drawable.no_avatar);
            return;
        }

        binding.userNameText.setText(account.getDisplayName(getResources()));
        binding.userIdText.setText(account.id);
        binding.emailText.setText(account.authEmailAddress);
        binding.pointText.setText(String.valueOf(account.point));
        if (account.hasAvatarUrl()) {
            // Clearing the bitmap keeps the previous account's avatar from showing while the new
            // one loads.
            binding.avatarImage.setImageBitmap(null);
            binding.avatarProgress.setVisibility(VISIBLE);
            Picasso.get().load(account.getSizedAvatarUrl(76)).into(binding.avatarImage, new Callback() {
                @Override
                public void onSuccess() {
                    binding.avatarProgress.setVisibility(GONE);
                }

                @Override
                public void onError(Exception e) {
                    // A failed load would otherwise leave the cleared, blank image in place.
                    binding.avatarProgress.setVisibility(GONE);
                    binding.avatarImage.setImageResource(R.drawable.no_avatar);
                }
            });
        } else {
            binding.avatarImage.setImageResource(R.drawable.no_avatar);
        }
    }
}

/*
 * Holds the shared confirm-then-request flow for deleting posts and muting their notifications,
 * plus the handling of profile taps. Each confirm method shows a yes/no dialog, and its positive
 * button starts deletePost or muteNotifications. Both requests use the inherited pendingRequest
 * guard, show the progress view, and on success show a message and call the onPostDeleted hook,
 * which subclasses override to update their lists. onUserBlocked is a hook that subclasses must
 * chain to super, and onUserClick also calls it after the item dialog closes.
 */
package app.fragment.live;

import android.view.View;

import androidx.annotation.CallSuper;

import app.dialog.BuyItemDialog;
import app.dialog.CloudAlertDialog;
import app.model.TimelineReaction;
import app.model.UserProfile;
import app.model.user.ProfileViewableUser;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public abstract class TimelinePostBaseFragment extends UserActionFragment
{
    public void confirmDelete(final TimelineReaction timelineReaction)
    {
        // Posts that are not owned by the logged-in user, or that have no user, are ignored with
        // no dialog shown.
        if (timelineReaction != null && timelineReaction.user != null && timelineReaction.user.id.equals(app.getLoginUserId()))
        {
            String title = getString(R.string.timeline_delete_post_confirm);
            String yes = getString(R.string.yes);
            String no = getString(R.string.no);
            CloudAlertDialog cloudAlertDialog = CloudAlertDialog.configure(new CloudAlertDialog(), null, title, yes, no);
            cloudAlertDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                deletePost(timelineReaction.postId);
            }
            });
            cloudAlertDialog.showDialog(getFragmentManager(), null);
        }
    }

    /**
     * Returns with no feedback while any other request is pending, since the guard is shared with
     * list loads.
     */
    public final void deletePost(final int postId)
    {
        if (pendingRequest != null)
        {
            return;
        }

        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "timeline_post_delete");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError()
            {
                pendingRequest = null;

                setProgressVisibility(View.GONE);
            }

            @Override
            public void onFailure(JSONObject response)
            {
                // A server refusal is handled the same as a network error: it only releases the
                // guard and hides the progress view, with no message shown.
                onError();
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                pendingRequest = null;

                setProgressVisibility(View.GONE);

                String message = getString(R.string.timeline_delete_post_success);
                showOkDialog(message);

                // Subclasses remove the post here. The base version does nothing.
                onPostDeleted(postId);
            }
        });
        pendingRequest.putInt("post_id", postId);
        pendingRequest.execute(false);
    }

    public void onPostDeleted(int postId)
    {

    }

    public void confirmMuteNotifications(final TimelineReaction timelineReaction)
    {
        if (timelineReaction == null)
        {
            return;
        }

        String title = getString(R.string.timeline_turn_notify_off_confirm);
        String yes = getString(R.string.yes);
        String no = getString(R.string.no);
        CloudAlertDialog cloudAlertDialog = CloudAlertDialog.configure(new CloudAlertDialog(), null, title, yes, no);
        cloudAlertDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                muteNotifications(timelineReaction.postId);
            }
        });
        cloudAlertDialog.showDialog(getFragmentManager(), null);
    }

    /**
     * Works like deletePost but uses "timeline_post_mute". On success it also calls onPostDeleted,
     * so subclasses drop the muted post just as they would for a deletion.
     */
    public final void muteNotifications(final int postId)
    {
        if (pendingRequest != null)
        {
            return;
        }

        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "timeline_post_mute");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError()
            {
                pendingRequest = null;

                setProgressVisibility(View.GONE);
            }

            @Override
            public void onFailure(JSONObject response)
            {
                onError();
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                pendingRequest = null;

                setProgressVisibility(View.GONE);

                String message = getString(R.string.timeline_turn_notify_off_success);
                showOkDialog(message);

                onPostDeleted(postId);
            }
        });
        pendingRequest.putInt("post_id", postId);
        pendingRequest.execute(false);
    }

    @CallSuper
    public void onUserBlocked(String userId)
    {

    }

    /**
     * Returns when there is no logged-in user. Friends, and users whose profile is viewable, open
     * straight away. Anyone else goes through the item dialog first.
     */
    public void onUserClick(ProfileViewableUser user)
    {
        UserProfile userProfile = app.getLoginUser();

        if (userProfile == null)
        {
            return;
        }

        final String userId = user.id;

        // a profile that is not viewable goes through the item dialog first
        if (!userProfile.isFriendKey(userId) && !user.profileViewable)
        {
            BuyItemDialog buyDialog = BuyItemDialog.newInstance(77, userId);
            buyDialog.setDismissCallback(new BuyItemDialog.DismissListener()
            {
                @Override
                public void onDismissed()
                {
                    // Once the dialog reports it was dismissed, the onUserBlocked hook runs for
                    // this id and then the profile opens.
                    onUserBlocked(userId);
                    // The qualified super call is needed inside the anonymous listener. It runs
                    // the superclass implementation of openProfile, not any override in a
                    // subclass.
                    TimelinePostBaseFragment.super.openProfile(userId);
                }
            });
            buyDialog.showDialog(getActivity().getSupportFragmentManager(), null);
        }
        else
        {
            super.openProfile(user.id);
        }
    }
}

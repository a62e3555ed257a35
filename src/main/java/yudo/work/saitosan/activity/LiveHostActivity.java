/*
 * Starts a live broadcast as host. The room ticket travels as an intent extra, and onCreate reads
 * it back. It sets the login user as broadcaster on the shared broadcast state and applies the
 * ticket's settings. Then it sets the layout and shows the guide dialog after a 200 ms delay. A
 * missing extra bundle, login user or ticket finishes the activity before the layout is set.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.live.BroadcastState;
import lib.app.main.dialog.GuideDialog;
import app.model.RoomTicket;
import app.model.UserProfile;
import app.model.user.User;

import yudo.work.receiver.FcmReceiveAll;
import yudo.work.receiver.FcmReceiveIgnoreCall;
import yudo.work.saitosan.R;

public class
LiveHostActivity
    extends LiveBaseActivity
{

    public static Intent
    createIntent(Activity owner, RoomTicket room_ticket) {
        if (null == owner)
            return null;
        if (null == room_ticket)
            return null;

        Intent  intent = new Intent(owner, LiveHostActivity.class);
        // The key must match the one onCreate reads, where the ticket comes back through
        // getSerializable.
        intent.putExtra("KEY_LIVE_HOST_DATA", room_ticket);
        return intent;
    }

    @Override
    public FcmReceiveAll
    createFcmReceiver() {
        // Replaces the receiver factory with FcmReceiveIgnoreCall, built on this activity's
        // fragment manager and prefs.
        return new FcmReceiveIgnoreCall(this, getSupportFragmentManager(), prefs);
    }

    @Override
    public void
    onCreate(Bundle saved) {
        super.onCreate(saved);

        Bundle extras = getIntent().getExtras();
        if (null == extras) {
            finish();
            return;
        }

        UserProfile             login_user = app.getLoginUser();
        if (null == login_user) {
            finish();
            return;
        }

        RoomTicket              room_ticket = (RoomTicket) extras.getSerializable("KEY_LIVE_HOST_DATA");
        if (null == room_ticket) {
            finish();
            return;
        }

        // Builds the room User from the login user. The name is resolved with the current resources.
        User user = new User();
        user.avatarUrl = login_user.getAvatarUrl();
        user.id = login_user.id;
        user.name = login_user.getDisplayName(getResources());

        // Both calls go to the same singleton, which LiveBaseActivity.finish destroys when this
        // screen closes.
        BroadcastState.getInstance().setBroadcaster(user);
        BroadcastState.getInstance().applySettings(room_ticket);

        setContentView(R.layout.activity_live_host);

        // The guide opens on a 200 ms delay through the handler rather than inside onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openGuide(LiveHostActivity.this);
            }
        }, 200L);
    }

    public static void
    openGuide(LiveHostActivity that) {

        that.showGuide();
    }


    public final void
    showGuide() {
        GuideDialog dialog = GuideDialog.getInstance();
        dialog.show(getSupportFragmentManager());
    }


    @Override
    public void
    onDestroy() {
        super.onDestroy();
    }

    @Override
    public void
    finish() {
        super.finish();
    }
}

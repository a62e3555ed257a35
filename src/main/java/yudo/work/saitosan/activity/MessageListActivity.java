/*
 * Shows the message thread with one partner. The partner id and two flags arrive as intent extras
 * and are passed to the body fragment in onCreate. The partner id is kept so the push receiver can
 * tell whether an incoming message belongs to this thread. Such messages reload the list in place,
 * and others fall through to the default handling.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.receiver.FcmReceiveAll;
import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.MessageListFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class
MessageListActivity
    extends BaseActivity
{
    public String               userId;
    public MessageListFragment  listFragment;


    public static String
    getUserId(MessageListActivity that) {

        return that.userId;
    }


    public static MessageListFragment
    getListFragment(MessageListActivity that) {

        return that.listFragment;
    }


    public static Intent
    createIntent(Activity owner, String user_id, boolean give_tel, boolean redir_profile) {
        if (null == owner)
            return null;

        Intent  intent = new Intent(owner, MessageListActivity.class);
        // A null user_id is left out, so onCreate then reads a null userId.
        if (null != user_id)
            intent.putExtra("userId", user_id);
        intent.putExtra("sendTel", give_tel);
        intent.putExtra("canProfile", redir_profile);
        return intent;
    }


    @Override
    public FcmReceiveAll
    createFcmReceiver() {
        return new FcmReceiveAll(this, getSupportFragmentManager(), prefs) {
            @Override
            public void
            onSendMessage(String message, String sender_id) {
                // 表示中の相手からのメッセージなら一覧を更新する
                if (null != getUserId(MessageListActivity.this) && getUserId(MessageListActivity.this).equals(sender_id)) {
                    // When no body fragment was bound because the intent had no extras, even the
                    // partner's message gets the default handling.
                    if (null == getListFragment(MessageListActivity.this))
                        super.onSendMessage(message, sender_id);
                    else
                        getListFragment(MessageListActivity.this).loadLatestMessages();
                } else {
                    super.onSendMessage(message, sender_id);
                }
            }
        };
    }

    @Override
    public void
    onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView (R.layout.activity_message_list);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.menu_message_list));
        header.showProfileButton(View.INVISIBLE);

        Bundle  extras = getIntent().getExtras();
        // Without extras, userId and listFragment stay null and the fragment is never bound, so
        // every message takes the default path.
        if (null == extras)
            return;

        userId = extras.getString("userId");
        listFragment = (MessageListFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
        // Missing boolean extras read as false.
        listFragment.bindPartner (userId, extras.getBoolean("sendTel"), extras.getBoolean("canProfile"));
    }

    @Override
    public void
    onPause() {
        super.onPause();
    }


    @Override
    public void
    onResume() {
        super.onResume();
    }
}

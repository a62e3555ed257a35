/*
 * Lets the user keep a private note about another user. The note is stored in the
 * "persistentlyPreferences" SharedPreferences under a key built from the logged-in user's id and
 * the other user's id. onActivityCreated loads the saved text into the editor, and the save button
 * writes the trimmed text back and closes.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.model.User;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class UserMemoDialog extends BaseDialog {
    private EditText memoEdit;
    private int userId;
    private SharedPreferences prefs;

    public static UserMemoDialog newInstance(int userId) {
        UserMemoDialog frg = new UserMemoDialog();

        Bundle args = new Bundle();
        args.putInt("KEY_USER_ID", userId);

        // If setArguments throws IllegalStateException, the values are merged into the existing
        // arguments when there are any.
        try {
            frg.setArguments(args);
        } catch (IllegalStateException e) {
            if (frg.getArguments() != null) {
                frg.getArguments().putAll(args);
            }
        }

        return frg;
    }

    private void saveMemo() {
        // prefs is set only when onActivityCreated found a login user, arguments and an activity.
        // Without prefs or a login user, nothing is saved and the dialog just closes.
        if (prefs == null || application.getLoginUser() == null) {
            closeDialog();
            return;
        }
        // Login user 12 writing about user 34 uses "USER_MEMO_12_34". The key must match the one
        // built in onActivityCreated.
        String key   = "USER_MEMO_" + application.getLoginUser().id + "_" + userId ;
        String value = memoEdit.getText().toString().trim();
        // apply writes in the background, so closing right after does not wait on disk.
        prefs.edit().putString(key,value).apply();
        closeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(Globals.getDialogLayout(), container, false);

        LinearLayout parent = v.findViewById(R.id.Layout_Body);
        showCloseButton();
        setTitleText(getString( R.string.user_memo_title));

        // Inflating with a parent attaches the body to Layout_Body and returns that parent, so the
        // lookups below search inside it.
        View view = inflater.inflate(R.layout.dialog_user_memo, parent);
        memoEdit = view.findViewById(R.id.Edit_Memo);
        memoEdit.setMovementMethod(new ScrollingMovementMethod());

        view.findViewById(R.id.Button_Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMemo();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        User user = application.getLoginUser();
        Bundle args = getArguments();
        Activity activity = getActivity();

        if (user == null || args == null || activity == null) {
            return;
        }

        userId =args.getInt("KEY_USER_ID" );

        prefs = activity.getSharedPreferences("persistentlyPreferences", Context.MODE_PRIVATE);
        String key = "USER_MEMO_" + user.id + "_" + userId;
        // With no saved note the editor starts empty.
        String txt = prefs.getString(key,"");
        memoEdit.setText(txt);
    }
}

/*
 * Drives the header bar of a karaoke room: a back button, a clickable title and one optional
 * action slot holding a profile, report or hide-comment button. Back and title taps call through
 * to listeners read at tap time, so setBackClickListener and setTitleClickListener work before or
 * after the view is built. Without a back listener, the activity is finished. The report button
 * files a report on the singer of the current RoomSession. setButtonType and setButtonsEnabled
 * dereference the button fields, so they need onCreateView to have run.
 */
package yudo.work.saitosan.fragment.parts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.karaoke.live.RoomSession;
import app.fragment.live.UserActionFragment;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ProfileEditActivity;

public class KaraokeHeaderFragment extends UserActionFragment {

    /**
     * Chooses which single action button setButtonType shows; None leaves all three hidden.
     */
    public enum ButtonType {
        None,
        Profile,
        Report,
        HideComment,
    }

    public TextView titleView;
    public View profileButton;
    public View reportButton;
    public ImageButton hideCommentButton;

    public View.OnClickListener backListener;
    public View.OnClickListener titleClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_karaoke_header, container, false);

        (view.findViewById(R.id.Button_Back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });

        this.profileButton = view.findViewById(R.id.Button_Profile);
        this.profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileEdit();
            }
        });

        this.reportButton = view.findViewById(R.id.Button_Report);
        // Report and hide-comment start hidden until setButtonType picks one of them; the profile
        // button keeps the visibility given by the layout.
        reportButton.setVisibility(View.GONE);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportCurrentRoom();
            }
        });

        this.hideCommentButton = (ImageButton) view.findViewById(R.id.Button_HideComment);
        hideCommentButton.setVisibility(View.GONE);

        this.titleView = (TextView) view.findViewById(R.id.Text_Title);
        // The title starts empty until setTitle is called.
        this.titleView.setText("");
        this.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleClickListener != null) {
                    titleClickListener.onClick(v);
                }
            }
        });

        return view;
    }

    /**
     * A set backListener replaces the default entirely. The isAdded check guards the default path,
     * since getActivity() returns null once the fragment is detached.
     */
    public final void onBackClicked(View v) {
        if (this.backListener != null) {
            this.backListener.onClick(v);
            return;
        }

        if (isAdded()) {
            getActivity().finish();
        }
    }

    public final void openProfileEdit() {
        Intent pIntent = ProfileEditActivity.createIntent(getActivity());
        startActivity(pIntent);
    }

    public final void reportCurrentRoom() {
        // The singer id is read from the RoomSession singleton at tap time, not stored in this
        // fragment.
        openReport(RoomSession.getInstance().getSingerId());
    }

    /**
     * Only the profile and report buttons are affected; the hide-comment button keeps its state.
     */
    public void setButtonsEnabled(boolean bEnabled) {
        this.profileButton.setEnabled(bEnabled);
        this.reportButton.setEnabled(bEnabled);
    }

    public void setBackClickListener(View.OnClickListener listener) {
        this.backListener = listener;
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        this.titleClickListener = listener;
    }

    /**
     * Before onCreateView the text is dropped, not stored for later.
     */
    public void setTitle(String titleText) {
        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    /**
     * All three buttons are hidden first, so at most one is visible after the call. The chosen one
     * is also re-enabled, undoing an earlier setButtonsEnabled(false).
     */
    public void setButtonType(ButtonType buttonType) {
        this.profileButton.setVisibility(View.GONE);
        this.reportButton.setVisibility(View.GONE);
        this.hideCommentButton.setVisibility(View.GONE);

        switch (buttonType) {
            case Profile: {
                this.profileButton.setVisibility(View.VISIBLE);
                this.profileButton.setEnabled(true);
                break;
            }
            case Report: {
                this.reportButton.setVisibility(View.VISIBLE);
                this.reportButton.setEnabled(true);
                break;
            }
            case HideComment: {
                this.hideCommentButton.setVisibility(View.VISIBLE);
                this.hideCommentButton.setEnabled(true);
                break;
            }
        }
    }
}

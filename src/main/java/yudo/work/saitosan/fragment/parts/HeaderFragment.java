/*
 * Drives a reusable header bar with a back button, a profile button inside a profile area that
 * carries a "new" badge, and a report button. onCreate builds the default back and profile
 * listeners. onCreateView wires them, and the setters restore them when passed null. buttonResId
 * and newBadgeVisibility are kept between calls, so the badge state can be set before or after the
 * icon; it is applied only while the icon is button_profile. Several setters touch views directly
 * and so need onCreateView to have run.
 */
package yudo.work.saitosan.fragment.parts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.fragment.live.UserActionFragment;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ProfileEditActivity;

public class HeaderFragment extends UserActionFragment  {

    public ImageButton backButton;
    public ImageButton profileButton;
    public ImageButton reportButton;
    /**
     * Set through setUserId; while it is null, tapping the report button does nothing.
     */
    public String userId = null;
    public View layoutProfile;
    public View profileNewImage;
    
    /**
     * Last icon passed to setProfileButtonResource; 0 means none, and the badge is shown only
     * while this equals button_profile.
     */
    public int buttonResId = 0;
    /**
     * Remembered badge state, applied by setProfileButtonResource whenever the own-profile icon is
     * chosen later.
     */
    public int newBadgeVisibility = View.GONE;

    public View.OnClickListener backClickListener;
    public View.OnClickListener profileClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default back action closes the host activity; it is kept in a field so
        // setBackClickListener(null) can restore it.
        this.backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        };

        // Default profile action opens the profile edit screen; setProfileButtonResource also
        // rebinds it when the own-profile icon is set.
        this.profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pIntent = ProfileEditActivity.createIntent(getActivity());
                startActivity(pIntent);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_header, container, false);

        this.layoutProfile = view.findViewById(R.id.Layout_Profile);
        this.profileNewImage = view.findViewById(R.id.Image_ProfileNew);
        // The profile area starts hidden until setProfileButtonResource receives a positive icon
        // id.
        this.layoutProfile.setVisibility(View.GONE);

        this.backButton = (ImageButton)view.findViewById(R.id.Button_Back);
        this.profileButton = (ImageButton)view.findViewById(R.id.Button_Profile);
        this.reportButton = (ImageButton)view.findViewById(R.id.Button_Report);
        this.reportButton.setVisibility(View.GONE);

        this.backButton.setOnClickListener(this.backClickListener);
        this.profileButton.setOnClickListener(this.profileClickListener);

        // userId is checked at tap time, so setUserId may be called after the view exists.
        this.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId != null) {
                    openReport(userId);
                }
            }
        });

        return view;
    }

    /**
     * Hides the report button and the whole profile area together; the null checks let it run
     * before onCreateView.
     */
    public void hideButtons() {
        if (this.reportButton != null) {
            this.reportButton.setVisibility(View.GONE);
        }

        if (this.layoutProfile != null) {
            this.layoutProfile.setVisibility(View.GONE);
        }
    }

    /**
     * Null restores the default listener built in onCreate rather than clearing the click handler;
     * the back button must already exist.
     */
    public void setBackClickListener(View.OnClickListener listener) {
        if (listener != null) {
            this.backButton.setOnClickListener(listener);
        }
        else {
            this.backButton.setOnClickListener(this.backClickListener);
        }
    }

    public void setProfileClickListener(View.OnClickListener listener) {
        if (listener != null) {
            this.profileButton.setOnClickListener(listener);
        }
        else {
            this.profileButton.setOnClickListener(this.profileClickListener);
        }
    }

    /**
     * Looks up the title view through getView() each time, so it works only between onCreateView
     * and onDestroyView.
     */
    public void setTitle(String titleText) {
        ((TextView)getView().findViewById(R.id.Text_Title)).setText(titleText);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The value is stored even when it can't be shown yet. The badge changes now only if the
     * own-profile icon is current; with button_othersprofile, for example, the value waits for a
     * later setProfileButtonResource(button_profile).
     */
    public void setNewBadgeVisibility(int nVisibilty) {
        this.newBadgeVisibility = nVisibilty;

        if (this.profileNewImage != null) {
            if (buttonResId == R.drawable.button_profile) {
                this.profileNewImage.setVisibility(nVisibilty);
            }
        }
    }

    /**
     * Zero or negative ids hide both the report button and the profile area. For button_profile,
     * the default listener is rebound and the saved badge state is shown. Any other positive id,
     * such as button_othersprofile, keeps whatever listener is set and forces the badge off.
     */
    public void setProfileButtonResource(int resId) {
        this.buttonResId = resId;

        if (resId <= 0) {
            hideButtons();
            return;
        }

        if (this.layoutProfile != null) {
            this.layoutProfile.setVisibility(View.VISIBLE);
        }

        if (this.profileButton != null) {
            this.profileButton.setImageResource(resId);

            if (resId == R.drawable.button_profile) {
                this.profileButton.setOnClickListener(this.profileClickListener);
            }
        }

        if (this.profileNewImage != null) {
            this.profileNewImage.setVisibility(resId == R.drawable.button_profile ? this.newBadgeVisibility : View.GONE);
        }
    }

    public void setBackButtonVisibility(int nVisibility) {
        this.backButton.setVisibility(nVisibility);
    }

    /**
     * Any value other than VISIBLE, including INVISIBLE, goes through hideButtons, which also
     * hides the report button.
     */
    public void showOthersProfileButton(int nVisibility) {
        if (nVisibility != View.VISIBLE) {
            hideButtons();
            return;
        }

        setProfileButtonResource(R.drawable.button_othersprofile);
    }

    public void showProfileButton(int nVisibility) {
        if (nVisibility != View.VISIBLE) {
            hideButtons();
            return;
        }

        setProfileButtonResource(R.drawable.button_profile);
    }

    /**
     * Hiding the report button also hides the profile area, because both go through hideButtons;
     * showing it needs the view to exist.
     */
    public void setReportButtonVisibility(int nVisibility) {
        if (nVisibility != View.VISIBLE) {
            hideButtons();
            return;
        }

        this.reportButton.setVisibility(nVisibility);
    }
}

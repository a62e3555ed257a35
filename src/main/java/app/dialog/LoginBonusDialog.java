/*
 * Shows the login bonus calendar: up to ten day icons built from a JSON array of reward kinds,
 * plus today's message. onActivityCreated parses the map and today's bonus, wraps today's index
 * into the map length, and draws every icon in its plain state. It also remembers today's reward
 * kind. When a bonus is being granted, a Timer is created and onResume schedules a task for 150 ms
 * later. That task animates today's icon and reveals the message and OK button. onPause cancels a
 * pending timer.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class LoginBonusDialog extends BaseDialog {
    private View okButton;
    private TextView messageText;
    private View progressView;

    /**
     * Non-null only from onActivityCreated, when a bonus is granted, until the animation starts.
     * onResume treats it as the sign that the animation is still due.
     */
    private Timer timer = null;

    private int bonusIndex;
    private Globals.RewardType bonusKind;

    /**
     * True when today's bonus is handed out now. It drives the animation and, through newInstance,
     * makes the dialog non-cancelable.
     */
    private boolean getBonus;

    public static LoginBonusDialog newInstance(Fragment target, String todaysBonus, String mapText, boolean getBonus) {
        LoginBonusDialog frg = new LoginBonusDialog();

        if (target != null) {
            frg.setTargetFragment(target, 0);
        }

        Bundle args = new Bundle();

        if(todaysBonus != null) {
            args.putSerializable("todayBonus", todaysBonus);
        }
        if(mapText != null) {
            args.putSerializable("bonusMap", mapText);
        }
        args.putBoolean("isGetBonus", getBonus);

        frg.setArguments(args);
        // While a bonus is being awarded, back press and outside touches do not dismiss the
        // dialog, so the user waits for the OK button.
        frg.setCancelable(!getBonus);
        return frg;
    }

    /**
     * Maps positions 0 to 9 to their icon views, and any other index falls back to the first icon.
     * Returns null before the view exists.
     */
    private ImageView getIconView(int idx) {
        int resId;
        switch (idx) {
            case 0: resId = R.id.Image_LB_Icon_0; break;
            case 1: resId = R.id.Image_LB_Icon_1; break;
            case 2: resId = R.id.Image_LB_Icon_2; break;
            case 3: resId = R.id.Image_LB_Icon_3; break;
            case 4: resId = R.id.Image_LB_Icon_4; break;
            case 5: resId = R.id.Image_LB_Icon_5; break;
            case 6: resId = R.id.Image_LB_Icon_6; break;
            case 7: resId = R.id.Image_LB_Icon_7; break;
            case 8: resId = R.id.Image_LB_Icon_8; break;
            case 9: resId = R.id.Image_LB_Icon_9; break;
            default:
                resId = R.id.Image_LB_Icon_0;
        }
        return (getView() != null) ? (ImageView)getView().findViewById(resId) : null;
    }

    // Returns the drawable resource id for the icon at the given position
    private int getIconResId(int position, Globals.RewardType kind, boolean rightNow) {
        int ret;
        // Positions after today get the upcoming image. Today gets the awarded image only when
        // rightNow is set. Everything else gets the received image, including today when rightNow
        // is false. For example, with bonusIndex 3, position 5 is upcoming, and position 3 drawn
        // during setup counts as received.
        if (bonusIndex < position) {
            // upcoming day
            switch (kind) {
                case FRIEND_LIMIT_UP:
                    ret = 2131231004;
                    break;

                case TEL_NUMBER_EXPIRE:
                    ret = 2131230999;
                    break;

                default:
                    ret = 2131231007;
            }

        } else if (bonusIndex == position && rightNow) {
            // today's bonus being awarded
            switch (kind) {
                case FRIEND_LIMIT_UP:
                    ret = 2131231003;
                    break;

                case TEL_NUMBER_EXPIRE:
                    ret = 2131230998;
                    break;

                default:
                    ret = 2131231006;
            }

        } else {
            // already received
            switch (kind) {
                case FRIEND_LIMIT_UP:
                    ret = 2131231005;
                    break;

                case TEL_NUMBER_EXPIRE:
                    ret = 2131231000;
                    break;

                default:
                    ret = 2131231008;
            }
        }
        return ret;
    }

    private ImageView applyIcon(int index, Globals.RewardType kind, boolean rightNow) {
        // A null kind is drawn as NOTHING, which getIconResId handles in its default branches.
        if (kind == null) {
            kind = Globals.RewardType.NOTHING;
        }
        ImageView imageView = getIconView(index);
        if (imageView != null) {
            imageView.setImageResource(getIconResId(index, kind, rightNow));
        }
        return imageView;
    }

    private void playIconAnimation() {
        // Redraws today's icon in its awarded state before animating it.
        ImageView imageView = applyIcon(bonusIndex, bonusKind, true);
        if (imageView == null) {
            return;
        }

        AnimationSet anim = new AnimationSet(true);

        // Starts at three times the size and shrinks to normal around the icon's centre while
        // turning from -30 degrees to 0. Both parts last 500 ms and share one accelerating
        // interpolator.
        Animation scale = new ScaleAnimation(3, 1.0f, 3, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500L);

        Animation rotate = new RotateAnimation(-30, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500L);


        anim.addAnimation(scale);
        anim.addAnimation(rotate);
        anim.setInterpolator(new AccelerateInterpolator(1.5f));

        imageView.clearAnimation();
        // The icon is brought to front, and its parent layouts have clipping turned off in
        // onCreateView, so the enlarged icon can draw over its neighbours.
        imageView.bringToFront();
        imageView.startAnimation(anim);

        // The message and OK button appear at 300 ms, before the 500 ms animation ends. isAdded
        // skips this if the dialog has gone away by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    messageText.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                }
            }
        }, 300L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_loginbonus_map, container, false);

        okButton = v.findViewById(R.id.Button_LB_OK);

        progressView = v.findViewById(R.id.Progress_Upload);
        messageText = v.findViewById(R.id.Text_Message);

        // INVISIBLE keeps their layout space, so showing them later does not shift the calendar.
        messageText.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.INVISIBLE);

        progressView.setVisibility(View.GONE);

        ViewGroup rootView = v.findViewById(R.id.Layout_Root_1);
        rootView.setClipChildren(false);

        rootView = (ViewGroup)v.findViewById(R.id.Layout_Root_2);
        rootView.setClipChildren(false);

        rootView = (ViewGroup)v.findViewById(R.id.Layout_Root_3);
        rootView.setClipChildren(false);

        return v;
    }

    @Override
    public void onPause() {
        // Cancelling drops a scheduled animation. With timer null, the next onResume just shows
        // the OK button instead of replaying it.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing to animate, because no bonus is granted or the timer has already been used or
        // cancelled, so the OK button is simply shown.
        if (timer == null || !getBonus) {
            okButton.setVisibility(View.VISIBLE);
            return;
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view work is posted to the
                // handler. The timer is cleared there so the animation is not scheduled again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = null;
                        playIconAnimation();
                    }
                });
            }
        }, 150L);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        // Both JSON strings are required; without either one the dialog closes at once.
        if (args == null || args.getString("bonusMap") == null || args.getString("todayBonus") == null) {
            closeDialog();
            return;
        }

        try {
            getBonus = args.getBoolean("isGetBonus", true);
            JSONArray iconIds = new JSONArray(args.getString("bonusMap"));
            JSONObject todayBonus = new JSONObject(args.getString("todayBonus"));

            JSONArray infoArray = todayBonus.optJSONArray("info");
            // Wraps into the map length: index 12 with 10 entries becomes 2. An empty map leaves
            // the index as received.
            bonusIndex = todayBonus.optInt("index");;
            if (iconIds.length() > 0) {
                bonusIndex %= iconIds.length();
            }

            // The reward id at today's position selects which info entry supplies the message. If
            // several entries match, the last one wins.
            int bonusId = iconIds.optInt(bonusIndex);

            for(int i= 0; infoArray != null && i< infoArray.length(); i++) {
                JSONObject info = infoArray.optJSONObject(i);
                if (info != null && info.optInt("icon_id") == bonusId) {
                    messageText.setText(info.optString("text"));
                }
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });

            // Only ten icon views exist, so at most ten entries are drawn; a shorter map draws
            // only its own length.
            int maxIcon = 10;
            if (10 > iconIds.length()) {
                maxIcon = iconIds.length();
            }

            //全アイコンセット＆トゥデイ取得
            for (int i=0;i< maxIcon;i++) {
                Globals.RewardType rewardType = Globals.RewardType.fromOrdinal(iconIds.optInt(i));
                applyIcon(i, rewardType, false);

                // When bonusIndex lies beyond the drawn icons, bonusKind stays null and the
                // animated icon is drawn as NOTHING.
                if (i == bonusIndex) {
                    bonusKind = rewardType;
                }
            }

            if (getBonus) {
                okButton.setVisibility(View.INVISIBLE);
                // The timer only marks the animation as pending; onResume schedules the task on
                // it.
                timer = new Timer();
            } else {
                okButton.setVisibility(View.VISIBLE);
            }


        } catch (JSONException e) {
            // Malformed bonus JSON closes the dialog.
            e.printStackTrace();
            closeDialog();
        }
    }


}

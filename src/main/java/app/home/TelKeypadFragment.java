/*
 * Drives a phone keypad screen. Each of twelve tone buttons appends its character to a digit field
 * of at most 32 characters and plays its own sound. A delete button removes one character, or
 * clears the field on a long press. A talk button passes the collected digits to CallingActivity.
 * Tone sounds are loaded into the app's SoundPool while the fragment is resumed and unloaded when
 * it pauses, so onCreateView must fill toneButtons before onResume walks it.
 */
package app.home;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.fragment.live.UserActionFragment;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.CallingActivity;

/**
 * テレフリ_キーパッドフラグメント
 */
public class TelKeypadFragment extends UserActionFragment {

    /**
     * DTMFボタン
     */
    public class ToneButton implements View.OnClickListener {

        /**
         * Text appended to the digit field on each click, such as "7" or "#".
         */
        public String digit;
        /**
         * Raw resource for the tone; 0 means the button has no sound, and load2 then does nothing.
         */
        public int soundResId;
        /**
         * Pool id returned by SoundPool.load; 0 means not loaded, and both playback and unloading
         * check for it.
         */
        public int soundId;

        /**
         * The sound is not loaded here; load2 does that once the fragment resumes.
         */
        public ToneButton(String digit, int soundResId) {
            super();
            this.digit = digit;
            this.soundResId = soundResId;
            this.soundId = 0;
        }

        public void load2() {
            // Skips loading when there is no resource or when a sound is already loaded, so
            // repeated resumes never load the same tone twice.
            if (0 != soundResId && 0 == soundId) {
                SoundPool soundPool = app.getSoundPool();
                soundId = soundPool.load(getActivity(), soundResId, 1);
            }
        }

        public void unload2() {
            if (0 != soundId) {
                SoundPool soundPool = app.getSoundPool();
                soundPool.unload(soundId);
                // Resetting to 0 lets the next load2 load the sound again and stops onClick from
                // playing a released id.
                soundId = 0;
            }
        }

        @Override
        public void onClick(View view) {
            // The field is looked up on each click instead of being cached, so this needs the
            // fragment's view to exist when the click arrives.
            TextView digitText = getView().findViewById(R.id.Text_Digit);
            String newDigit = digitText.getText().toString();
            // Caps the field at 32 characters: with 31 present the digit is added, with 32 the
            // click only plays the tone.
            if (32 > newDigit.length()) {
                newDigit += digit;
                digitText.setText(newDigit);
            }
            // The tone still plays when the field is full.
            if (0 != soundId) {
                app.playSound(soundId);
            }
        }

    }

    /**
     * The twelve keypad handlers in layout order 0–9, "*", "#"; rebuilt on each onCreateView and
     * used by onResume and onPause to load and unload their sounds.
     */
    public ArrayList<ToneButton> toneButtons;

    /**
     * Constructor
     */
    public TelKeypadFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tel_keypad, container, false);

        // call
        view.findViewById(R.id.Button_Talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView digitText = getView().findViewById(R.id.Text_Digit);
                String digit = digitText.getText().toString();

                // An empty field starts nothing, so CallingActivity never receives a blank number.
                if (0 < digit.length()) {
                    Intent intent = CallingActivity.createNumberIntent(getActivity(), digit);
                    startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.Button_Delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView digitText = getView().findViewById(R.id.Text_Digit);
                String digit = digitText.getText().toString();
                // Drops the last character only, e.g. "0312" becomes "031"; an empty field is left
                // as it is.
                if (0 < digit.length()) {
                    digitText.setText(digit.substring(0, digit.length() - 1));
                }
            }
        });

        view.findViewById(R.id.Button_Delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                TextView digitText = getView().findViewById(R.id.Text_Digit);
                // Clearing with null empties the whole field in one step.
                digitText.setText(null);
                // Returning true consumes the long press, so the ordinary delete click does not
                // also fire afterwards.
                return true;
            }
        });

        // A fresh list is built on each view creation so that handlers from an earlier view are
        // not kept.
        toneButtons = new ArrayList<>();
        ToneButton b0 = new ToneButton("0", R.raw.dtmf_0);
        ((Button) view.findViewById(R.id.Button_Phone_0)).setOnClickListener(b0);
        toneButtons.add(b0);
        ToneButton b1 = new ToneButton("1", R.raw.dtmf_1);
        ((Button) view.findViewById(R.id.Button_Phone_1)).setOnClickListener(b1);
        toneButtons.add(b1);
        ToneButton b2 = new ToneButton("2", R.raw.dtmf_2);
        ((Button) view.findViewById(R.id.Button_Phone_2)).setOnClickListener(b2);
        toneButtons.add(b2);
        ToneButton b3 = new ToneButton("3", R.raw.dtmf_3);
        ((Button) view.findViewById(R.id.Button_Phone_3)).setOnClickListener(b3);
        toneButtons.add(b3);
        ToneButton b4 = new ToneButton("4", R.raw.dtmf_4);
        ((Button) view.findViewById(R.id.Button_Phone_4)).setOnClickListener(b4);
        toneButtons.add(b4);
        ToneButton b5 = new ToneButton("5", R.raw.dtmf_5);
        ((Button) view.findViewById(R.id.Button_Phone_5)).setOnClickListener(b5);
        toneButtons.add(b5);
        ToneButton b6 = new ToneButton("6", R.raw.dtmf_6);
        ((Button) view.findViewById(R.id.Button_Phone_6)).setOnClickListener(b6);
        toneButtons.add(b6);
        ToneButton b7 = new ToneButton("7", R.raw.dtmf_7);
        ((Button) view.findViewById(R.id.Button_Phone_7)).setOnClickListener(b7);
        toneButtons.add(b7);
        ToneButton b8 = new ToneButton("8", R.raw.dtmf_8);
        ((Button) view.findViewById(R.id.Button_Phone_8)).setOnClickListener(b8);
        toneButtons.add(b8);
        ToneButton b9 = new ToneButton("9", R.raw.dtmf_9);
        ((Button) view.findViewById(R.id.Button_Phone_9)).setOnClickListener(b9);
        toneButtons.add(b9);
        // The star and pound keys use the Button_Phone_a and Button_Phone_s views.
        ToneButton ba = new ToneButton("*", R.raw.dtmf_star);
        ((Button) view.findViewById(R.id.Button_Phone_a)).setOnClickListener(ba);
        toneButtons.add(ba);
        ToneButton bs = new ToneButton("#", R.raw.dtmf_pound);
        ((Button) view.findViewById(R.id.Button_Phone_s)).setOnClickListener(bs);
        toneButtons.add(bs);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Each tone is released before the base pause runs, so no pool slots are held while the
        // screen is not in front.
        for (ToneButton toneButton : toneButtons) {
            toneButton.unload2();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading happens after the base resume, matching the unload order in onPause.
        for (ToneButton toneButton : toneButtons) {
            toneButton.load2();
        }
    }

}

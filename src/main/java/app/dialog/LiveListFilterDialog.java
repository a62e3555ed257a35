/*
 * Lets the user edit a LiveFilter with five spinners and hands the result to a FilterListener.
 * newInstance puts the caller's filter in the arguments. onCreateView deep-copies it into the
 * filter field, fills each spinner and sets its selection from the copy, and each selection
 * listener writes its position back through one of the set methods. The OK button sets applied
 * before closing, and onDismiss checks that flag. Any other way of closing leaves applied false,
 * so the listener is not called, and the Cancel button only resets the fields to their defaults
 * without closing.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.model.Live;
import app.model.LiveFilter;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

/**
 * Dialog that edits a LiveFilter and passes it to the listener only when the OK button closes it.
 * Each spinner change is written straight into a copy of the filter read from the arguments.
 */
public class LiveListFilterDialog extends BaseDialog {
    /**
     * Receives the edited copy, never the object that was passed to newInstance.
     */
    public interface FilterListener {
        void onFilterChanged(LiveFilter filter);
    }

    /**
     * Working copy made by copyOf in onCreateView; the spinner listeners and resetViews change it
     * in place.
     */
    private LiveFilter filter;
    private Spinner genderSpinner;
    private Spinner ageSpinner;
    private Spinner userSpinner;
    private Spinner rankTypeSpinner;
    private Spinner liveModeSpinner;
    private FilterListener listener;
    /**
     * Set only by the OK button and cleared in onActivityCreated; onDismiss reports the filter
     * only when it is true.
     */
    private boolean applied;

    public static LiveListFilterDialog newInstance(LiveFilter filter) {
        final LiveListFilterDialog dialog = new LiveListFilterDialog();
        final Bundle args = new Bundle();
        args.putSerializable("KEY_FILTER_DATA", filter);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Spinner positions are stored as they are, following the adapter order in onCreateView: for
     * gender, 0 is not set, 1 is male and 2 is female.
     */
    private void setGender(int gender) {
        filter.gender = gender;
    }
    private void setAge(int age) {
        filter.age = age;
    }
    /**
     * The position is turned into the enum through fromIndex, while onCreateView selects the
     * spinner by ordinal(). The adapter item order must therefore match both, so that a round trip
     * lands on the same item.
     */
    private void setUser(int userMode) {
        filter.userFilter = Live.UserFilter.fromIndex(userMode);
    }
    private void setRankType(int rankType) {
        filter.rankFilter = Live.UserRank.fromIndex(rankType);
    }
    private void setLiveMode(int liveMode) {
        filter.modeFilter = Live.LiveMode.fromIndex(liveMode);
    }

    // Restores the default filter and moves every spinner back to it
    private void resetViews() {
        filter.gender = 0;
        filter.age = 0;
        filter.userFilter = Live.UserFilter.None;
        filter.rankFilter = Live.UserRank.Veteran;
        filter.modeFilter = Live.LiveMode.All;

        genderSpinner.setSelection(0);
        ageSpinner.setSelection(0);
        userSpinner.setSelection(0);
        // Rank and mode default to constants positioned by ordinal rather than 0. These
        // setSelection calls may later fire the item listeners, which write the same values back.
        rankTypeSpinner.setSelection(filter.rankFilter.ordinal());
        liveModeSpinner.setSelection(filter.modeFilter.ordinal());
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Makes a deep copy by serializing to a byte array and reading it back, so spinner edits never
     * reach the LiveFilter held in the arguments or the caller's object.
     */
    private static LiveFilter copyOf(LiveFilter source) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(source);
            out.close();
            final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (LiveFilter)in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A class that cannot be serialized or read back surfaces as an unchecked
            // IllegalStateException, which fails view creation instead of leaving filter null.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared whenever the activity is created again, so a recreated dialog reports no filter
        // until OK is pressed again.
        applied = false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(Globals.getDialogLayout(), container, false);
        final LinearLayout bodyLayout = root.findViewById(R.id.Layout_Body);

        // The copy is taken on every view creation, so a recreated view starts again from the
        // arguments' filter and earlier unconfirmed edits are dropped.
        filter = copyOf((LiveFilter)getArguments().getSerializable("KEY_FILTER_DATA"));

        showCloseButton();
        setTitleText(getString(R.string.live_list_filter_title));
        final View body = inflater.inflate(R.layout.dialog_live_list_filter, null);
        bodyLayout.addView(body);

        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
            getActivity(), R.layout.row_spinner_text);
        spinnerAdapter.add(getString(R.string.not_set));
        spinnerAdapter.add(getString(R.string.prof_gender_male));
        spinnerAdapter.add(getString(R.string.prof_gender_female));

        genderSpinner = body.findViewById(R.id.Spinner_Gender);
        genderSpinner.setAdapter(spinnerAdapter);
        // filter.gender is used directly as a position, so it must stay within 0..2, the three
        // adapter items.
        genderSpinner.setSelection(filter.gender);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setGender(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final ArrayAdapter<String> ageSpinnerAdapter = new ArrayAdapter<>(
            getActivity(), R.layout.row_spinner_text);
        ageSpinnerAdapter.add(getString(R.string.not_set));
        ageSpinnerAdapter.add(getString(R.string.prof_age_one));
        ageSpinnerAdapter.add(getString(R.string.prof_age_two));
        ageSpinnerAdapter.add(getString(R.string.prof_age_three));
        ageSpinnerAdapter.add(getString(R.string.prof_age_four));
        ageSpinnerAdapter.add(getString(R.string.prof_age_five));
        ageSpinnerAdapter.add(getString(R.string.prof_age_six));

        ageSpinner = body.findViewById(R.id.Spinner_Age);
        ageSpinner.setAdapter(ageSpinnerAdapter);
        // filter.age must likewise stay within 0..6 for the seven age items, with 0 meaning not
        // set.
        ageSpinner.setSelection(filter.age);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setAge(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final ArrayAdapter<String> userSpinnerAdapter = new ArrayAdapter<>(
            getActivity(), R.layout.row_spinner_text);
        userSpinnerAdapter.add(getString(R.string.not_set));
        userSpinnerAdapter.add(getString(R.string.live_list_filter_user_friend));
        userSpinnerAdapter.add(getString(R.string.live_list_filter_user_watch));
        userSpinnerAdapter.add(getString(R.string.live_list_filter_user_friend_and_watch));

        userSpinner = body.findViewById(R.id.Spinner_User);
        userSpinner.setAdapter(userSpinnerAdapter);
        userSpinner.setSelection(filter.userFilter.ordinal());
        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setUser(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final ArrayAdapter<String> rankTypeSpinnerAdapter = new ArrayAdapter<>(
            getActivity(), R.layout.row_spinner_text);
        // Four rank items, in the order that selection by rankFilter.ordinal() expects; adding or
        // reordering one here needs the same change in Live.UserRank.
        rankTypeSpinnerAdapter.add(getString(R.string.live_list_filter_options_veteran));
        rankTypeSpinnerAdapter.add(getString(R.string.live_list_filter_options_ninki));
        rankTypeSpinnerAdapter.add(getString(R.string.live_list_filter_options_hot_streamer));
        rankTypeSpinnerAdapter.add(getString(R.string.live_list_filter_options_all));

        rankTypeSpinner = body.findViewById(R.id.Spinner_RankType);
        rankTypeSpinner.setAdapter(rankTypeSpinnerAdapter);
        rankTypeSpinner.setSelection(filter.rankFilter.ordinal());
        rankTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setRankType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final ArrayAdapter<String> liveModeSpinnerAdapter = new ArrayAdapter<>(
            getActivity(), R.layout.row_spinner_text);
        // Five mode items, positioned by modeFilter.ordinal() and read back through
        // LiveMode.fromIndex, so their order is tied to that enum.
        liveModeSpinnerAdapter.add(getString(R.string.live_list_filter_live_mode_normal));
        liveModeSpinnerAdapter.add(getString(R.string.live_list_filter_live_mode_radio));
        liveModeSpinnerAdapter.add(getString(R.string.live_list_filter_live_mode_chat));
        liveModeSpinnerAdapter.add(getString(R.string.live_list_filter_live_mode_premium));
        liveModeSpinnerAdapter.add(getString(R.string.live_list_filter_live_mode_all));

        liveModeSpinner = body.findViewById(R.id.Spinner_LiveMode);
        liveModeSpinner.setAdapter(liveModeSpinnerAdapter);
        liveModeSpinner.setSelection(filter.modeFilter.ordinal());
        liveModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setLiveMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Despite its id, this button does not close the dialog: it resets the filter and spinners
        // to the defaults and leaves the dialog open.
        body.findViewById(R.id.Button_Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetViews();
            }
        });
        body.findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before closeDialog, because onDismiss reads applied when
                // the dialog goes away.
                applied = true;
                closeDialog();
            }
        });

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only report the filter when the dialog was closed with the OK button
        if(listener != null && applied)
            listener.onFilterChanged(filter);
    }
}

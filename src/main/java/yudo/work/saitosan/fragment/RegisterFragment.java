/*
 * Collects a new user's name, message, gender and age on one screen and hands them back to the
 * calling activity as a result. onCreate makes an empty UserProfile. onCreateView builds the two
 * spinners and the register button, whose listeners write into that profile. submitRegistration
 * copies the two text fields into it and finishes the activity with it as the "user_data" extra.
 * The profile exists before any listener can fire because onCreate runs before onCreateView.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.fragment.live.UserActionFragment;
import app.model.UserProfile;

import yudo.work.saitosan.R;

public class RegisterFragment extends UserActionFragment
{

    /**
     * Built in onCreate and filled in place by the spinner listeners and submitRegistration; this
     * same object is what gets returned to the caller.
     */
    public UserProfile profile;
    public TextView nameText;
    public EditText messageText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        profile = new UserProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_register, container,false);

        // Position 0 is the "not selected" entry, so setGender receives 0 for no choice, 1 for
        // male and 2 for female, matching the order of these adds.
        ArrayAdapter<String> gender_adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spinner_text_left);
        gender_adapter.add(getString(R.string.no_selected));
        gender_adapter.add(getString(R.string.prof_gender_male));
        gender_adapter.add(getString(R.string.prof_gender_female));

        // Same pattern as the gender list: position 0 means no choice and positions 1 to 6 are the
        // six age ranges in the order added here, and that raw position is what setAge receives.
        ArrayAdapter<String> age_adapter = new ArrayAdapter<String>( getActivity(), R.layout.row_spinner_text_left);
        age_adapter.add(getString(R.string.no_selected));
        age_adapter.add(getString(R.string.prof_age_one));
        age_adapter.add(getString(R.string.prof_age_two));
        age_adapter.add(getString(R.string.prof_age_three));
        age_adapter.add(getString(R.string.prof_age_four));
        age_adapter.add(getString(R.string.prof_age_five));
        age_adapter.add(getString(R.string.prof_age_six));

        Spinner genderSpinner = contentView.findViewById(R.id.Spinner_Gender);
        genderSpinner.setAdapter(gender_adapter);
        genderSpinner.setSelection(0);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
            {
                setGender(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        Spinner ageSpinner = contentView.findViewById(R.id.Spinner_Age);
        ageSpinner.setAdapter(age_adapter);
        ageSpinner.setSelection(0);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
            {
                setAge(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        Button registerButton = contentView.findViewById(R.id.Button_Register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                submitRegistration();
            }
        });

        nameText = (TextView) contentView.findViewById(R.id.Text_Name);
        messageText = (EditText) contentView.findViewById(R.id.Text_Message);
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    public final void submitRegistration()
    {
        // Both fields are trimmed, so input of only spaces ends up as an empty string.
        String name = nameText.getText().toString().trim();

        profile.name = name;
        profile.message = messageText.getText().toString().trim();

        Intent data = new Intent();
        // Putting an object extra needs UserProfile to be Parcelable or Serializable; the receiver
        // reads it back under the same "user_data" key.
        data.putExtra("user_data", profile);
        // The result is set before finish so the caller's onActivityResult sees RESULT_OK with the
        // data; no field is checked first, so an empty name is returned as it is.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    public final void setAge(int pos)
    {
        profile.setAge(pos);
    }

    public final void setGender(int pos)
    {
        profile.setGender(pos);
    }

}

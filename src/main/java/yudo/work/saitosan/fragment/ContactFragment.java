/*
 * Contact form screen that sends the user's message, a category and an optional email to the API.
 * When the category is not fixed, onActivityCreated calls loadCategories, whose success callback
 * fills the categories list and the spinner adapter in the same order, so a spinner position
 * indexes straight into categories. validateAndSend checks the category, then the message, then
 * the email, and only then calls submitContact, which appends device details to the message. Both
 * requests store themselves in pendingRequest and clear it in every callback, and the send button
 * is disabled while a request runs.
 */
package yudo.work.saitosan.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import app.log.CommonUtils;

import app.net.JsonClient;
import app.dialog.CloudAlertDialog;
import app.fragment.live.UserActionFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;

/**
 * Also serves as the selection listener for categorySpinner, registered only after the categories
 * have loaded.
 */
public class ContactFragment extends UserActionFragment implements AdapterView.OnItemSelectedListener {
    public Button sendButton;
    public View categoryLayout;
    public Spinner categorySpinner;
    /**
     * Parallel to the spinner adapter: index 0 is the placeholder with id 0, followed by the
     * server entries in response order.
     */
    public ArrayList<ContactCategory> categories;

    /**
     * Set through setCategoryFixed before the view lifecycle runs, and read once in
     * onActivityCreated.
     */
    public boolean categoryFixed;
    /**
     * Sent as category_id; any value of 0 or below blocks sending in validateAndSend.
     */
    public int selectedCategoryId;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fixed category skips the network load and uses id 1, so the form can be sent without
        // the category row.
        if (categoryFixed) {
            selectedCategoryId = 1;
            categoryLayout.setVisibility(View.GONE);
        } else {
            // Starts at 0 so sending is refused until the user picks a real category.
            selectedCategoryId = 0;
            categoryLayout.setVisibility(View.VISIBLE);
            loadCategories();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);

        sendButton = v.findViewById(R.id.Button_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSend();
            }
        });

        categoryLayout = v.findViewById(R.id.Layout_Category);
        categorySpinner = v.findViewById(R.id.Spinner_Category);
        // Stays empty until loadCategories succeeds; onActivityCreated runs after this method, so
        // the list already exists when the load fills it.
        categories = new ArrayList<>();

        return v;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position maps onto categories because the adapter was filled from this list in the
        // same order; position 0 gives the placeholder id 0.
        selectedCategoryId = categories.get(position).categoryId;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Falls back to the placeholder row, which also makes validateAndSend refuse to send.
        selectedCategoryId = 0;
        categorySpinner.setSelection(0);
    }

    public final void loadCategories() {
        // Disabled while the list loads and re-enabled in onError and onSuccess.
        sendButton.setEnabled(false);
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "get_contact_category");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError() {
                pendingRequest = null;

                // The callback can arrive after the fragment is detached; views and getString are
                // not touched then, only the request is cleared.
                if (!isAdded()) {
                    return;
                }

                sendButton.setEnabled(true);
                setProgressVisibility(View.GONE);
                // Without categories the form cannot be used, so closing the error dialog finishes
                // the host activity.
                showNetworkErrorDialog(null).setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (isAdded()) {
                            getActivity().finish();
                        }
                    }
                });
            }

            @Override
            public void onFailure(JSONObject response) {
                // A server-side failure is handled like a network error and so also closes the
                // screen.
                onError();
            }

            @Override
            public void onSuccess(JSONObject response) {
                pendingRequest = null;

                if (!isAdded()) {
                    return;
                }

                sendButton.setEnabled(true);
                setProgressVisibility(View.GONE);
                // Cleared first so a repeated load does not duplicate entries; the placeholder is
                // then put back at index 0.
                categories.clear();
                categories.add(new ContactCategory(0, getString(R.string.no_selected)));

                JSONArray data = response.optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    categories.add(new ContactCategory(data.optJSONObject(i)));
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.row_spinner_text_left);
                for (ContactCategory cat : categories) {
                    adapter.add(cat.detail);
                }

                categorySpinner.setAdapter(adapter);
                // The listener is set after the adapter, so the spinner's selection callbacks
                // always index into the filled list.
                categorySpinner.setOnItemSelectedListener(ContactFragment.this);
            }
        });
        pendingRequest.execute(false);
    }

    /**
     * API level is an int formatted with %d; the app version name and code come from app.
     */
    public final String getDeviceInfo() {
        return String.format("Device: %s - %s; OS: %s - API: %d; App %s(%s)",
                Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                app.getVersionName(), app.getVersionCode());
    }

    public final void validateAndSend() {
        // getView is null before onCreateView or after the view is destroyed, and nothing can be
        // read then.
        View v = getView();
        if (v == null) {
            return;
        }

        // Checks run in a fixed order and stop at the first problem, each showing its own dialog.
        if (selectedCategoryId <= 0) {
            showOkDialog(getString(R.string.contact_elect_category_hint));
            return;
        }

        EditText messageTxt = v.findViewById(R.id.Text_Message);
        final String message = messageTxt.getText().toString().trim();
        if (CommonUtils.isEmpty(message)) {
            showOkDialog(getString(R.string.contact_error_write_message));
            return;
        }
        // Length is counted after trimming, so "  abcd  " (4 characters) is refused while "abcde"
        // passes.
        if (message.length() < 5) {
            showOkDialog(getString(R.string.contact_message_hint));
            return;
        }

        EditText emailTxt = v.findViewById(R.id.Text_UserEmail);
        final String email = emailTxt.getText().toString().trim();
        // An empty email is allowed only after the user confirms a yes/no dialog; the positive
        // listener then sends with the empty email.
        if (CommonUtils.isEmpty(email)) {
            CloudAlertDialog fragment = CloudAlertDialog.configure(new CloudAlertDialog(), null,
                    getString(R.string.contact_without_email),
                    getString(R.string.yes), getString(R.string.no));
            fragment.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitContact(email, message);
                }
            });
            fragment.showDialog(getFragmentManager(), null);
            return;
        } else if (!CommonUtils.isValidEmail(email)) {
            CloudAlertDialog.configure(new CloudAlertDialog(), null,
                    getString(R.string.contact_wrong_email),
                    getString(R.string.yes), null).showDialog(getFragmentManager(), null);
            return;
        }

        submitContact(email, message);
    }

    public final void submitContact(final String email, final String message) {
        // Re-enabled only on error; on success the button stays disabled and the success dialog's
        // OK finishes the activity.
        sendButton.setEnabled(false);
        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "get_contact");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError() {
                pendingRequest = null;

                if (!isAdded()) {
                    return;
                }

                sendButton.setEnabled(true);
                setProgressVisibility(View.GONE);
                // Unlike a failed category load, a failed send leaves the screen open so the user
                // can try again.
                showNetworkErrorDialog(null);
            }

            @Override
            public void onFailure(JSONObject response) {
                onError();
            }

            @Override
            public void onSuccess(JSONObject response) {
                pendingRequest = null;

                if (!isAdded()) {
                    return;
                }

                setProgressVisibility(View.GONE);

                CloudAlertDialog fragment = CloudAlertDialog.configure(new CloudAlertDialog(), null,
                        getString(R.string.contact_send_success),
                        getString(R.string.ok), null);
                fragment.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
                fragment.showDialog(getFragmentManager(), null);
            }
        });

        // The device details line is appended to the message, so detail carries both; mail_address
        // is added only for a non-empty email.
        String content = message + "\n" + getDeviceInfo();
        if (CommonUtils.isNotEmpty(email)) {
            pendingRequest.putString("mail_address", email);
        }
        // selectedCategoryId is read here at send time rather than passed in from validateAndSend.
        pendingRequest.putInt("category_id", selectedCategoryId);
        pendingRequest.putString("detail", content);
        pendingRequest.execute(false);
    }

    public void setCategoryFixed(boolean categoryFixed) {
        // Takes effect only if called before onActivityCreated, since the flag is read there once.
        this.categoryFixed = categoryFixed;
    }

    /**
     * One spinner entry; detail is the label the spinner shows.
     */
    public class ContactCategory {
        public int categoryId;
        public String detail;

        /**
         * Used for the local placeholder entry.
         */
        public ContactCategory(int categoryId, String detail) {
            this.categoryId = categoryId;
            this.detail = detail;
        }

        /**
         * Parses one server entry; optInt and optString give 0 and "" when a key is missing.
         */
        public ContactCategory(JSONObject reader) {
            categoryId = reader.optInt("category_id");
            detail = reader.optString("detail");
        }
    }
}

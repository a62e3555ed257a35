/*
 * Gives subclasses a user refresh on every resume. It calls showLoading, requests get_user, loads
 * the returned data object into the login user's points and then calls onUserFetched. Failures,
 * network errors and a response without a data object call onUserFetchFailed instead. A fetch is
 * skipped while an earlier request is still stored in apiRequest.
 */
package app.dialog;

import app.net.JsonClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserDataDialog extends BaseDialog {

    // fetching
    private void fetchUser() {
        
        // Stops a second get_user call when a resume happens while one is still pending.
        if (apiRequest != null) {
            return;
        }

        showLoading();
        apiRequest = application.getApiClient().newApiCall(handler, "get_user");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            
            @Override
            public void onSuccess(JSONObject obj) {

                apiRequest = null;
                JSONObject dataObj = null;
                try {
                    dataObj = obj.getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError();
                    return;
                }

                // Points are loaded before onUserFetched, so the subclass can already read the new
                // values there.
                application.getLoginUser().loadPoints(dataObj);

                onUserFetched();
            }

            @Override
            public void onFailure(JSONObject obj) {
                // Failure and error share one path, and the failure body is not inspected.
                onError();
            }
            
            @Override
            public void onError() {

                // Cleared here as on success, so the next resume can try again.
                apiRequest = null;
                onUserFetchFailed();
            }
            
            @Override
            public void onCancel() {
            }
        });
        apiRequest.execute(false);
    }

    // callbacks
    @Override
    public void onResume() {
        super.onResume();

        fetchUser();
    }

    // abstract methods
    public abstract void onUserFetchFailed();
    public abstract void showLoading();
    public abstract void onUserFetched();
    
}

/*
 * Adds socket status checks, message dialogs and a cached text fetch on top of UserActionFragment.
 * requestWithCallback fetches a text by id through ApiRequests and keeps the first success in
 * cachedResult; later callers are handed that text without a new request. copyResult and
 * shareResult both go through it, to put the text on the clipboard or into a share chooser. Error
 * display ends in showErrorDialog, which can also finish the host activity once the dialog is
 * dismissed.
 */
package app.fragment.live;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import app.dialog.MessageDialog;
import app.karaoke.live.SocketHolder;
import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.util.ApiRequests;

import io.socket.client.Socket;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class SocketFragment extends UserActionFragment {

    public interface SuccessCallback {
        void onSuccess(String result);
    }
    /**
     * Set by the first successful fetch and never reset here. It is not keyed by id, so once it is
     * set every later call receives this text, whatever id it passes.
     */
    public String cachedResult;
    /**
     * True from the start of a fetch until any of its three callbacks runs. It blocks overlapping
     * fetches separately from pendingRequest.
     */
    private boolean requestInFlight;

    public Socket getSocketIfConnected(){
        Socket socket = SocketHolder.getInstance().getSocket();
        if (socket != null && socket.connected()){
            return socket;
        }
        return null;
    }

    public boolean isSocketConnected(){
        Socket socket = SocketHolder.getInstance().getSocket();
        return (socket != null && socket.connected());
    }

    public MessageDialog showInfoDialog(String message){
        MessageDialog dialog = MessageDialog.newInstance(message);
        dialog.showDialogWithTag(getFragmentManager(), null);
        return dialog;
    }

    public final void requestWithCallback(int id, final SuccessCallback callback){
        if (!isAdded()){
            return;
        }
        // The call is dropped in three cases: a fetch is already running, the inherited
        // pendingRequest is set, or the id is 0. In each case the callback never runs.
        if (pendingRequest != null || requestInFlight || id == 0){
            return;
        }
        if (cachedResult != null){
            callback.onSuccess(cachedResult);
            return;
        }
        setProgressVisibility(View.VISIBLE);
        // The flag is set before the request starts, so a repeat tap made in the meantime is
        // ignored.
        requestInFlight = true;
        ApiRequests.requestLiveSnsText(app, handler, id, new ApiRequests.SnsTextCallback() {
            @Override
            public void onSuccess(String result) {
                // The flag and the cache are updated even after the fragment is detached, so a
                // later call can reuse the text. The progress change and the callback only run
                // while the fragment is attached.
                requestInFlight = false;
                cachedResult = result;
                if (isAdded()){
                    setProgressVisibility(View.GONE);
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailed() {
                requestInFlight = false;
                if (isAdded()){
                    setProgressVisibility(View.GONE);
                    // Code 0 with a null message makes showErrorDialog use the common error text.
                    // Passing exit as false keeps the activity open.
                    showErrorDialog(0, null, false);
                }
            }

            @Override
            public void onCancel() {
                requestInFlight = false;
                if (isAdded()){
                    setProgressVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Each value is logged as its own entry under the same tag. String.valueOf turns a null into
     * the text "null".
     */
    public void logValues(String tag, Object... values){
        for(Object value : values){
            AndroidUtils.logLong(tag, String.valueOf(value));
        }
    }

    public void showErrorDialog(int code, String msg, final boolean exit){
        // A null or empty msg, as judged by CommonUtils.isNotEmpty, is replaced by the common
        // error text.
        String text = !CommonUtils.isNotEmpty(msg) ? getString(R.string.error_common_message) : msg;
        MessageDialog dialog = showInfoDialog(text);
        dialog.setCancelable(false);

        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The activity is finished only when exit was requested and the fragment is still
                // attached.
                if (!isAdded() || !exit){
                    return;
                }
                Activity activity = getActivity();
                if (activity != null && ! activity.isFinishing()){
                    activity.finish();
                }
            }
        });
    }

    public void showJsonError(JSONObject js){
        showErrorFromJson(js, false);
    }

    public void showErrorFromJson(JSONObject js, boolean exit){
        // Reads an optional error object with code and msg. When msg is missing, optString returns
        // an empty string, which showErrorDialog then replaces with the common text.
        JSONObject error = js.optJSONObject("error");
        if (error != null){
            int code = error.optInt("code");
            String message = error.optString("msg");
            showErrorDialog(code, message, exit);
        }else {
            showErrorDialog(0, null, exit);
        }
    }

    public void copyResult(int id){
        requestWithCallback(id, new SuccessCallback(){
            @Override
            public void onSuccess(String result) {
                // The toast is shown only when the clipboard copy reports success.
                boolean success = AndroidUtils.copyToClipboard(getActivity(), result);
                if(success){
                    Toast.makeText(getActivity(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void shareResult(int id){
        requestWithCallback(id, new SuccessCallback(){
            @Override
            public void onSuccess(String result) {
                shareSns(result);
            }
        });
    }
}

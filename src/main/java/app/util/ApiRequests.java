/*
 * Static helpers that each build a JsonClient for one named API call. Each attaches a JsonCallback
 * that turns the response into calls on a small callback interface, starts the request with
 * execute(false) and returns the client to the caller. In every helper a server failure response
 * is routed through onError and its body ignored, so callers see only success, failure or cancel.
 * requestUser also refreshes the login user's point balances from the response before reporting
 * the two point values.
 */
package app.util;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.JsonClient;

import yudo.work.saitosan.SaitoApplication;

public class ApiRequests {
    /**
     * Receives exactly one of the three outcomes per request.
     */
    public interface UserCallback {
        void onUserLoaded(int point, int point2);
        void onFailed();
        void onCancel();
    }
    /**
     * The response must contain a "data" object with int fields "point" and "point2". If either is
     * missing, a JSONException sends the call to onFailed.
     */
    public static JsonClient requestUser(SaitoApplication application, Handler handler, UserCallback callback) {
        JsonClient jsonClient = application.getApiClient().newApiCall(handler, "get_user");
        jsonClient.setCallback(new JsonClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");

                    // ユーザ情報を更新する
                    application.getLoginUser().loadPoints(data);
                    int point = data.getInt("point");
                    int point2 = data.getInt("point2");
                    callback.onUserLoaded(point, point2);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailed();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
               // Failure responses are treated the same as transport errors.
               onError();
            }

            @Override
            public void onError() {
                callback.onFailed();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        // The client is returned so the caller keeps a reference to the running request.
        jsonClient.execute(false);
        return jsonClient;
    }

    /**
     * Text outcome for the SNS text requests, with the same failure and cancel split as
     * UserCallback.
     */
    public interface SnsTextCallback {
        void onSuccess(String text);
        void onFailed();
        void onCancel();

    }

    /**
     * Sends "room_id". "post_comment" is read from the top level of the response with optString,
     * so a missing key yields an empty string on success rather than a failure.
     */
    public static JsonClient requestLiveSnsText(SaitoApplication application, Handler handler,int roomId ,SnsTextCallback callback) {
        JsonClient jsonClient = application.getApiClient().newApiCall(handler, "live_karaoke_sns_text");
        jsonClient.setCallback(new JsonClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                String postComment = json.optString("post_comment");
                callback.onSuccess(postComment);


            }

            @Override
            public void onFailure(JSONObject json) {
                onError();
            }

            @Override
            public void onError() {
                callback.onFailed();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        // Parameters must be set before execute so they are part of the request.
        jsonClient.putInt("room_id",roomId);
        jsonClient.execute(false);
        return jsonClient;
    }

    /**
     * Same flow as requestLiveSnsText, but uses the "broadcast_sns_text" call and sends
     * "broadcast_id".
     */
    public static JsonClient requestBroadcastSnsText(SaitoApplication application, Handler handler,int broadcastId ,SnsTextCallback callback) {
        JsonClient jsonClient = application.getApiClient().newApiCall(handler, "broadcast_sns_text");
        jsonClient.setCallback(new JsonClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                String postComment = json.optString("post_comment");
                callback.onSuccess(postComment);


            }

            @Override
            public void onFailure(JSONObject json) {
                onError();
            }

            @Override
            public void onError() {
                callback.onFailed();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        jsonClient.putInt("broadcast_id",broadcastId);
        jsonClient.execute(false);
        return jsonClient;
    }
}

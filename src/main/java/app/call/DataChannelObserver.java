package app.call;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * Base data channel observer that reads each message as UTF-8 JSON text and hands it to
 * onMessage(JSONObject). A message that is not a JSON object is logged and dropped. The other
 * events only log; subclasses call super to keep the log.
 */
public abstract class DataChannelObserver implements DataChannel.Observer {

    private static final String TAG = "DataChannelObserver";

    public abstract void onMessage(JSONObject jsonObject);

    @Override
    public void onBufferedAmountChange(long amount) {
        Log.d(TAG, "onBufferedAmountChange: " + amount);
    }

    @Override
    public void onStateChange() {
        Log.d(TAG, "onStateChange");
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data;
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            onMessage(new JSONObject(text));
        } catch (JSONException e) {
            Log.e(TAG, "onMessage: not a JSON object: " + text);
        }
    }
}

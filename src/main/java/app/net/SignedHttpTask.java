/*
 * Builds, signs and sends one HTTP request on a background thread, then hands the result to
 * screen-aware callbacks. Callers set the URL and the callback and add form fields or file parts
 * as pre-encoded multipart pieces. They then call execute, which starts run on a new thread. run
 * posts the body when any pieces exist, adds Timestamp and HMAC-SHA256 Signature headers and reads
 * the whole response into memory. Failures go through retry, and hosts whose name lookup failed
 * are kept in a shared static map so that later runs can connect by address while still sending
 * the real Host.
 */
package app.net;

import android.app.Activity;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.log.CommonUtils;
import app.log2.Logger;
import app.ssl.TlsSocketFactory;
import app.util.ApiClient;
import app.util.CrashReporter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.BaseActivity;

public class SignedHttpTask implements Runnable {

    public final String tag;
    public Thread thread;
    public ResponseCallback responseCallback;
    public LifecycleCallback callback;
    public Handler handler;
    public String url;
    /**
     * Set by cancel from any thread and polled by the worker after each write slice, after the
     * status arrives and before each read; volatile so the worker sees the change.
     */
    public volatile boolean cancelled;
    public boolean useCaches;
    /**
     * Count of further runs still allowed; retry decrements it and markDnsError reads it.
     */
    public int retryCount;
    /**
     * When false, any status other than 200 goes to retry; when true, the body is read whatever
     * the status.
     */
    public boolean acceptAnyStatus;

    /**
     * Pre-encoded multipart pieces in send order; run sends them followed by boundary and uses
     * POST only when this list is non-empty.
     */
    public ArrayList<byte[]> bodyParts;
    public byte[] boundary;
    /**
     * Field list used for the logged URL and the signed query string; putString updates in place,
     * so a key appears once.
     */
    public ArrayList<RequestParam> params;

    /**
     * Real host name once run has swapped the host in url for an address; sent as the Host header
     * and used for the certificate name check. It is never cleared, so later retries of this task
     * keep it.
     */
    public String originHost;


    static {
        // Runs once when the class loads and makes TlsSocketFactory the default for every
        // HttpsURLConnection in the process, not only for this class.
        HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
    }

    public SignedHttpTask(final Handler handler) {
        tag = this.getClass().getSimpleName();
        originHost = null;
        bodyParts = new ArrayList<byte[]>();
        params = new ArrayList<RequestParam>();
        try {
            // The closing delimiter is the part delimiter with a trailing "--"; if encoding fails,
            // the body is sent with no closing delimiter.
            boundary = ("--" + "+-!+" + "--").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            boundary = new byte[0];
        }
        this.handler = handler;
        callback = null;
        responseCallback = null;
        thread = null;
        url = null;
        acceptAnyStatus = false;
    }

    /**
     * Base for callbacks tied to a screen; notifications are dropped when the weakly held screen
     * is gone or finishing.
     */
    public static abstract class LifecycleCallback {
        public WeakReference<Fragment> fragmentRef;
        public WeakReference<Activity> activityRef;

        public LifecycleCallback() {
        }

        /**
         * An activity reference takes precedence over a fragment. A fragment counts as active only
         * while it is added and its activity exists and is not finishing. With no reference, or
         * with a fragment reference already cleared, this returns true and the callback runs.
         */
        public boolean isActive() {
            if (activityRef != null) {
                final Activity activity = activityRef.get();
                return activity != null && !activity.isFinishing();
            } else if (fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().isAdded() &&
                        (fragmentRef.get().getActivity()) != null &&
                        !fragmentRef.get().getActivity().isFinishing();
            } else {
                return true;
            }
        }

        public void notifyCancel() {
            if (isActive()) {
                onCancel();
            }
        }

        public void notifyFailure() {
            if (isActive()) {
                onError();
            }
        }

        public abstract void onCancel();

        public abstract void onError();

        public LifecycleCallback(final Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        public LifecycleCallback(final BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Adds the response path; setCallback stores one instance as both the response and the
     * lifecycle callback.
     */
    public static abstract class ResponseCallback extends LifecycleCallback {
        public ResponseCallback() {
        }

        public ResponseCallback(final Fragment fragment) {
            super(fragment);
        }

        /**
         * Reached from deliverResponse, on the handler's thread when one was given; the bytes
         * reach handleResponse only while isActive holds.
         */
        public void onResponse(byte[] response) {
            if (isActive()) {
                handleResponse(response);
            }
        }

        public abstract void handleResponse(byte[] response);
    }

    /**
     * Appends three pieces: a part header naming fileName as both field and file name, the data,
     * and a trailing CRLF. Nothing is added when fileName is empty or data is null. With clone
     * true the array is copied, so later changes by the caller do not reach the body; otherwise
     * the caller must leave data unchanged until sending ends.
     */
    public void addFilePart(final String fileName, final String mime, final byte[] data, boolean clone) {
        if (fileName != null && 0 < fileName.length() && data != null) {
            try {
                bodyParts.add((
                    "--" + "+-!+" + "\r\n" +
                                "Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\"" + "\r\n" +
                                "Content-Type: " + mime + "\r\n" +
                                "\r\n").getBytes("UTF-8"));
                if (clone) {
                    bodyParts.add(data.clone());
                } else {
                    bodyParts.add(data);
                }
                bodyParts.add(("\r\n").getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class RequestParam {
        public String key;
        public String value;

        public RequestParam(final String key, final String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The float, int and boolean variants go through String.valueOf, so 1.5f is sent as "1.5" and
     * true as "true".
     */
    public void putFloat(final String strKey, final float fValue) {
        putString(strKey, String.valueOf(fValue));
    }

    public void putInt(final String strKey, final int nValue) {
        putString(strKey, String.valueOf(nValue));
    }

    /**
     * Stores or replaces a field and its multipart piece, ignoring an empty key or a null value.
     * Example: putString("k","1") then putString("k","2") leaves one param k=2, removes the piece
     * built for 1 and appends one for 2, so k moves to the end of the body.
     */
    public void putString(final String strKey, final String strValue) {
        if (strKey != null && 0 < strKey.length() && strValue != null) {
            boolean bAddNew = true;
            String strOldValue = null;
            for (int idx=0 ; idx<params.size() ; idx++) {
                final RequestParam param = params.get(idx);
                // A repeated key updates the stored value, and its earlier form part is removed
                // below before the new one is appended, so the body holds only the new value.
                if (param.key.equals(strKey)) {
                    strOldValue = param.value;
                    param.value = strValue;
                    bAddNew = false;
                }
            }
            if (bAddNew) {
                params.add(new RequestParam(strKey, strValue));
            }

            Logger.debug(tag, "addRequestParam: " + strKey + "=" + strValue);

            try {
                if (strOldValue != null) {
                    // Rebuilt byte for byte as it was first added so that Arrays.equals can match
                    // the stored piece; the search runs from the end and removes one match.
                    final byte[] oldPart = ("--" + "+-!+" + "\r\n" +
                                "Content-Disposition: form-data; name=\"" + strKey + "\"" + "\r\n" +
                                "\r\n" + strOldValue + "\r\n").getBytes("UTF-8");
                    for (int idx = bodyParts.size() - 1; 0 <= idx; idx--) {
                        if (Arrays.equals(bodyParts.get(idx), oldPart)) {
                            bodyParts.remove(idx);
                            break;
                        }
                    }
                }
                bodyParts.add((
                    "--" + "+-!+" + "\r\n" +
                                "Content-Disposition: form-data; name=\"" + strKey + "\"" + "\r\n" +
                                "\r\n" + strValue + "\r\n").getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void putBoolean(final String strKey, final boolean bValue) {
        putString(strKey, String.valueOf(bValue));
    }




    /**
     * Only sets the flag; at its next check the worker closes the stream and the connection and
     * reports the cancel.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs callback.notifyCancel on the handler's thread when a handler exists, otherwise directly
     * on the worker thread; notifyFailure and deliverResponse follow the same rule.
     */
    public final void notifyCancel() {
        if (callback == null) {
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.notifyCancel();
                }
            });
        } else {
            callback.notifyCancel();
        }
    }

    public void notifyFailure() {
        if (callback == null) {
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.notifyFailure();
                }
            });
        } else {
            callback.notifyFailure();
        }
    }

    /**
     * The same array is passed on, not copied.
     */
    public void deliverResponse(final byte[] bytes) {
        if (responseCallback == null) {
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseCallback.onResponse(bytes);
                }
            });
        } else {
            responseCallback.onResponse(bytes);
        }
    }



    @Override
    public void run() {
        ArrayList<byte[]> sendBodies;
        int nSendLength;


        sendBodies = new ArrayList<byte[]>();
        // Every putX or addFilePart call adds pieces, so such a task is sent as POST with the
        // closing delimiter last; with no pieces there is no body and the connection's default
        // method is used.
        if (0 < bodyParts.size()) {
            for (byte[] body : bodyParts) {
                sendBodies.add(body);
            }
            sendBodies.add(boundary);
        }
        nSendLength = 0;
        // Total body size: pieces of 40 and 10 bytes plus the 8-byte closing delimiter give 58. It
        // goes out as Content-Length and decides bEntity.
        for (byte[] sendBody : sendBodies) {
            nSendLength += sendBody.length;
        }


        InputStream is = null;
        final boolean bEntity = (0 < nSendLength) ? true : false;
        try {
            URL urlReq = new URL(url);

            // DNS障害を検知済みのホストは、期限内なら取得したアドレスへ置き換えて接続する
            String host = urlReq.getHost();
            final Long expiry;
            synchronized (blockedHosts) {
                expiry = blockedHosts.get(host);
            }
            // An entry exists only after markDnsError. It is used when ApiClient.getHost returns
            // an address and the expiry has not passed; otherwise it is removed, so the name is
            // resolved normally.
            if (expiry != null) {
                final String ip = ApiClient.getHost(host);
                if (ip != null && System.currentTimeMillis() < expiry) {
                    // The url field itself is rewritten, so getFullUrl, the signature and any
                    // retry all use the address form; String.replace changes every occurrence of
                    // the host text.
                    url = url.replace(host, ip);
                    originHost = host;
                    urlReq = new URL(url);
                } else {
                    synchronized (blockedHosts) {
                        blockedHosts.remove(host);
                    }
                }
            }

            // Records the URL with the fields appended as a query string for logs and error
            // messages, though the fields travel in the body.
            Globals.lastRequestUrl = getFullUrl();
            SaitoApplication.logDebug(tag, "connect to: " + Globals.lastRequestUrl);
            final HttpURLConnection connection = (HttpURLConnection)urlReq.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(useCaches);
            connection.setDoInput(true);
            connection.setRequestProperty("Connection", "close");

            if (originHost != null) {
                SaitoApplication.logDebug(tag, "originHost: " + originHost);
                // Sets a process-wide system property before the Host header is overridden below.
                System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                connection.setRequestProperty("Host", originHost);
                if (connection instanceof HttpsURLConnection) {
                    final String expectedHost = originHost;
                    // The certificate is checked against originHost rather than the address in the
                    // URL, reusing the default verifier.
                    final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return defaultVerifier.verify(expectedHost, session);
                        }
                    });
                }
            }

            if (bEntity) {
                connection.setDoOutput(true);
                // Chunk length 0 lets the implementation choose its default chunk size, so the
                // connection streams the body instead of buffering it.
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "+-!+");
                connection.setRequestProperty("Content-Length", String.valueOf(nSendLength));
            }

            // One timestamp string feeds both the Timestamp header and the signed message, so both
            // always agree; it is formatted in the Asia/Tokyo zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            String timestamp = dateFormat.format(new Date());
            connection.setRequestProperty("Timestamp", timestamp);
            // Must come after setRequestMethod: getRequestMethod gives POST only when a body is
            // sent, and otherwise the connection default, GET.
            String signature = createSignature(connection.getRequestMethod(), timestamp);
            connection.setRequestProperty("Signature", signature);

            connection.connect();

            if (bEntity) {
                final OutputStream os = connection.getOutputStream();
                // Writes each piece in slices of at most 32768 bytes and checks for cancel after
                // each one; a 70000-byte piece goes out as 32768, 32768 and 4464.
                final int nPartSize = 32768;
                for (byte[] sendBody : sendBodies) {
                    int nStreamPos = 0;
                    while (sendBody.length > nStreamPos) {
                        int nSendSize = sendBody.length - nStreamPos;
                        if (nPartSize < nSendSize) {
                            nSendSize = nPartSize;
                        }
                        os.write(sendBody, nStreamPos, nSendSize);
                        os.flush();
                        nStreamPos += nSendSize;
                        if (cancelled) {
                            closeQuietly(os);
                            connection.disconnect();
                            notifyCancel();
                            return;
                        }
                    }
                }

                os.close();

            }

            // Blocks until the status line arrives; a cancel set meanwhile is honoured here
            // without reading the body.
            final int nHttpCode = connection.getResponseCode();
            SaitoApplication.logDebug(tag, "nHttpCode: " + nHttpCode);
            if (cancelled) {
                notifyCancel();
            } else if (!acceptAnyStatus && 200 != nHttpCode) {
                retry();
            } else {
                // With acceptAnyStatus, a status of 400 or above is read from the error stream,
                // which can be null; the loop then delivers an empty array.
                if ( 400 <= nHttpCode ) { is = connection.getErrorStream(); } else { is = connection.getInputStream(); }
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                int nRead = 0;
                final byte[] bRead = new byte[1024];
                // nRead starts at 0, so the first pass only reads; each later pass stores the
                // previous read and the loop stops when read returns -1.
                while (is != null && 0 <= nRead) {
                    if (cancelled) {
                        closeQuietly(is);
                        connection.disconnect();
                        notifyCancel();
                        return;
                    }
                    if (0 < nRead) {
                        buff.write(bRead, 0, nRead);
                    }
                    nRead = is.read(bRead, 0, bRead.length);
                }

                deliverResponse(buff.toByteArray());
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Globals.lastRequestUrl = "UnknownHostException - " + getFullUrl() + " - " + "Exception";
            CrashReporter.logTagged(Log.ERROR, Globals.lastRequestUrl, CommonUtils.stackTraceToString(e));
            // Name lookup failed, so the host may be recorded for address fallback before retry
            // decides whether to run again.
            markDnsError();
            retry();
        } catch (Exception e) {
            e.printStackTrace();
            Globals.lastRequestUrl = "NetworkConnection - " + getFullUrl() + " - " + "Exception";
            CrashReporter.logTagged(Log.ERROR, Globals.lastRequestUrl, CommonUtils.stackTraceToString(e));
            retry();
        }
        try {
            // Reached on every path that does not return early, including after retry has started
            // a new thread, which opens its own stream.
            if (is != null) is.close();
            is = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setAcceptAnyStatus(boolean bAny) {
        acceptAnyStatus = bAny;
    }

    /**
     * One object takes both roles, so cancel, failure and response all reach it.
     */
    public void setCallback(ResponseCallback callback) {
        this.responseCallback = callback;
        this.callback = callback;
    }

    public void setUrl(final String strUrl) {
        url = strUrl;
    }

    private static void closeQuietly(final Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class AllowAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    public class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Trust all clients
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Trust all servers
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }




    public String getHostWithoutScheme() {
        String host = getUrl();
        host = host.replace("https://", "");
        host = host.replace("http://", "");
        return host;
    }

    /**
     * Appends "?k=v&..." when fields exist. The URI constructor accepts only text that is already
     * valid, so a value with a space makes it throw and the unparsed string is returned.
     */
    public String getFullUrl() {
        String strFullUrl = url;
        if(params.size() == 0) {
            return strFullUrl;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(strFullUrl);
        String query = buildQueryString();
        if(query != null && query.length() > 0) {
            builder.append("?");
            builder.append(query);
        }
        try {
            return new URI(builder.toString()).toString();
        } catch (URISyntaxException urise) {
            return builder.toString();
        }
    }

    /**
     * Values are not percent-encoded. Each pair ends with "&" and the last one is removed: fields
     * a=1 and b=2 give "a=1&b=2", and no fields give "".
     */
    public final String buildQueryString() {
        if(params.size() == 0) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        for (RequestParam param : params) {
            builder.append(param.key)
                    .append("=")
                    .append(param.value)
                    .append("&");
        }

        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * HMAC-SHA256, keyed with the UTF-8 bytes of the client key, over method, timestamp,
     * scheme-less URL and query string joined by newlines, returned as Base64 without line breaks.
     * A POST to h/p with a=1 and b=2 signs four lines: POST, the timestamp, h/p and a=1&b=2. If
     * url already holds an address, the URI line names that address.
     */
    public final String createSignature(String method, String timestamp) throws Exception {
        buildQueryString();
        method = method.toUpperCase();

        String uri = getHostWithoutScheme();
        String body = buildQueryString();

        String key = Globals.getClientKeyString();
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        String message = method + "\n" +
                timestamp + "\n" +
                uri + "\n" +
                body;
        String signature = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return signature;
    }

    public String getUrl() {
        return url;
    }

    // DNS障害を検知したホストと、アドレス置き換えの有効期限（ミリ秒）
    public static HashMap<String, Long> blockedHosts = new HashMap<>();

    /**
     * DNS障害時の処理。残りリトライ回数が2以下ならホストを10分間登録する
     */
    public final void markDnsError() {
        if (2 < retryCount) {
            return;
        }

        try {
            final URL url = new URL(this.url);
            final String host = url.getHost();
            synchronized (blockedHosts) {
                // An existing entry is overwritten, which restarts its ten-minute window.
                blockedHosts.put(host, System.currentTimeMillis() + (10 * 60 * 1000));
            }

            SaitoApplication.logDebug(tag, "onDnsError: " + this.url + " => host: " + host);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public int getParamCount() {
        return params.size();
    }

    /**
     * The value is tested before the decrement, so retryCount 2 gives two more runs (2 to 1, 1 to
     * 0) and the next failure, at 0, calls notifyFailure and leaves -1. Each retry is a new thread
     * running this same object, so url, originHost and the parts carry over.
     */
    public final void retry() {
        if (0 < retryCount--) {
            thread = new Thread(this);
            thread.start();
            return;
        }
        Globals.lastRequestUrl = "リトライ失敗 - " + Globals.lastRequestUrl;
        SaitoApplication.logDebug(tag, Globals.lastRequestUrl);
        notifyFailure();
    }

    /**
     * Resets retryCount to 0 and clears cancelled before starting the worker, so a cancelled task
     * can be run again; a null or empty URL reports failure at once, without a thread.
     */
    public void execute(final boolean bUseCaches) {
        if (url != null && 0 < url.length()) {
            retryCount = 0;
            cancelled = false;
            useCaches = bUseCaches;
            thread = new Thread(this);
            thread.start();
        } else {
            notifyFailure();
        }
    }
}

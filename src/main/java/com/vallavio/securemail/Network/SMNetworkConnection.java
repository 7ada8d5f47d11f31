/*
 * Runs one HTTPS request per instance on a background AsyncTask and reports the result to an
 * SMNetworkConnectionCallback on the main thread. Each constructor stores the method, body and
 * headers, then starts the request at once through startWithRequest. While no network is
 * connected, that method reposts itself on the main looper every 300 ms. The task limits TLS trust
 * to the two certificates held by SMApplication and writes headers, then body. It stores status,
 * headers and a finished flag in fields that onPostExecute reads to pick connectionFinished or
 * connectionFailed.
 */
package com.vallavio.securemail.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SMNetworkConnection {

    private static final String DEBUG_TAG = "HttpExample";
    public HttpsURLConnection communicationCon;
    private SMNetworkConnectionCallback mCallback;
    Handler comHandler = new Handler(Looper.getMainLooper());
    Runnable comRunnable;
    /**
     * True once a task has been launched and false while waiting for a network; it says nothing
     * about the HTTP outcome.
     */
    private boolean success;
    private DownloadUrlTask connectionTask;
    private Map<String, List<String>> headerFields;
    private String method;
    private boolean validCertificate;
    private X509TrustManager x509TrustManagers;
    private byte[] httpBody;
    private HashMap<String, String> httpProperties;
    private int statusCode;
    /**
     * Written by doInBackground and read in onPostExecute to choose between the two callbacks.
     */
    private boolean requestHasSuccessfullyFinished;
    private String errorMessage = "";
    /**
     * Handed back unchanged in every callback, so one callback object can tell several connections
     * apart.
     */
    private int tag;

    public void setTag(int tag) {
        this.tag = tag;
    }

    //For GET Request
    public SMNetworkConnection(URL req) {
        method = "GET";
        startWithRequest(req);
        checkNetWork = true;
    }

    //For request with String Body
    public SMNetworkConnection(URL req, String body, HashMap<String, String> prop, String _method) {
        method = _method;
        if (body == null || body.length() == 0) {
            httpBody = null;
        } else {
            // getBytes uses the platform default charset; an empty string is treated like no body,
            // so no output stream is opened.
            httpBody = body.getBytes();
        }
        httpProperties = prop;
        startWithRequest(req);
        checkNetWork = true;
    }

    //For request with Byte Body
    public SMNetworkConnection(URL req, byte[] body, HashMap<String, String> prop, String _method) {
        method = _method;
        httpBody = body;
        httpProperties = prop;
        startWithRequest(req);
        checkNetWork = true;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * onPostExecute reads mCallback and tag only when it runs on the main thread, so setting them
     * right after constructing on the main thread still takes effect.
     */
    public void setmCallback(SMNetworkConnectionCallback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Null until the first startWithRequest call; null and true both let the offline toast show,
     * and each constructor sets it back to true afterwards.
     */
    Boolean checkNetWork;
    public void startWithRequest(final URL req) {

        Context mcontext = SMApplication.getAppContext();
        ConnectivityManager connMgr = (ConnectivityManager)
                mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        success = false;
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            success = true;
            connectionTask = new DownloadUrlTask();
            requestHasSuccessfullyFinished = false;
            // THREAD_POOL_EXECUTOR lets several connections run in parallel instead of queuing on
            // AsyncTask's serial default.
            connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
        } else {
            // No network: retry shortly, warning the user only once
            int delay = 300;
            if(checkNetWork == null || checkNetWork){
                checkNetWork = false;
                Toast.makeText(mcontext, "Please check your network!", Toast.LENGTH_LONG).show();}
            comRunnable = null;
            // Each retry replaces comRunnable, so it always names the one pending post that
            // cancelPreviousPerformrequest can remove; the retry loop has no limit.
            comRunnable = new Runnable() {
                public void run() {
                    startWithRequest(req);
                }
            };
            if (comHandler == null) {
                comHandler = new Handler(Looper.getMainLooper());
            }
            comHandler.postDelayed(comRunnable, delay);
        }
    }

    public void cancelRequest() {
        // cancel(true) interrupts doInBackground, and a cancelled AsyncTask skips onPostExecute,
        // so no callback fires.
        if (connectionTask != null)
            connectionTask.cancel(true);
    }

    public void cancelPreviousPerformrequest() {
        if (comRunnable != null) {
            comHandler.removeCallbacks(comRunnable);
        }
    }

    /**
     * Lines are joined without separators, so "a\nb" comes back as "ab"; the stream is closed
     * after reading.
     */
    public String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        stream.close();
        return sb.toString();
    }

    //Download URL Task
    private class DownloadUrlTask extends AsyncTask<URL, String, byte[]> {

        @Override
        protected byte[] doInBackground(URL... urls) {
            byte[] returnStream = null;
            try {
                try {
                    Proxy proxy = Proxy.NO_PROXY;

                    // A proxy is used only when it is enabled and both address and port are
                    // non-empty. A non-numeric port throws NumberFormatException, which the outer
                    // catch swallows, so the callback reports "Did not get an answer".
                    if(SMApplication.enableProxy) {
                        String proxyAddress = SMApplication.proxyAddress;
                        String proxyPort = SMApplication.proxyPort;

                        if ((proxyAddress != null && proxyAddress.length() != 0) &&
                                (proxyPort != null && proxyPort.length() != 0)) {
                            proxy = new Proxy(
                                    Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyAddress, Integer.parseInt(proxyPort)));
                        }
                    }

                    // Trust only the app's own CA certificates
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with null creates an empty store, so the socket factory built from
                    // it trusts only the two CA entries added next.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", SMApplication.ca);
                    keyStore.setCertificateEntry("ca_api", SMApplication.caAPI);

                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    SSLContext context = SSLContext.getInstance("TLS");

                    context.init(null, tmf.getTrustManagers(), null);


                    communicationCon = (HttpsURLConnection) urls[0].openConnection(proxy);

                    // For this token endpoint the custom socket factory is not set, so the
                    // connection uses the default system trust.
                    if(!urls[0].toString().contains("https://login.microsoftonline.com/common/oauth2/token"))
                        communicationCon.setSSLSocketFactory(context.getSocketFactory());

                    // 900000 ms is 15 minutes; no read timeout is set.
                    communicationCon.setConnectTimeout(900000);
                    communicationCon.setDoInput(true);


                    communicationCon.setRequestMethod(method);

                    if (httpBody != null || httpProperties != null) {

                        // Headers must be set before getOutputStream, which starts the request and
                        // fixes them.
                        if (httpProperties != null && httpProperties.size() > 0) {
                            String[] keys = httpProperties.keySet().toArray(new String[httpProperties.size()]);

                            for (int i = 0; i < keys.length; i++)
                                communicationCon.setRequestProperty(keys[i], httpProperties.get(keys[i]));
                        }

                        if (httpBody != null) {
                            communicationCon.setDoOutput(true);

                            DataOutputStream wr;
                            wr = new DataOutputStream(communicationCon.getOutputStream());
                            wr.write(httpBody);
                            wr.flush();
                            wr.close();
                        }
                    }

                    // This is a process-wide system property, not a setting of this connection.
                    System.setProperty("http.keepAlive", "false");
                    communicationCon.connect();
                    // The body is read before getResponseCode. For an error status, getInputStream
                    // throws IOException and control goes to the catch, which reads the error
                    // stream instead.
                    returnStream = CommonUtil.convertInputStreamToByte(communicationCon.getInputStream());
                    statusCode = communicationCon.getResponseCode();
                    headerFields = communicationCon.getHeaderFields();
                    requestHasSuccessfullyFinished = true;
                    communicationCon.disconnect();

                } catch (IOException e) {
                    errorMessage = e.getMessage();
                    // Anything thrown in this block, including by getResponseCode, falls to the
                    // outer catch, which keeps returnStream as it stands.
                    returnStream = CommonUtil.convertInputStreamToByte(communicationCon.getErrorStream());
                    Log.e("Error", "Uncaught exception -  Net");
                    requestHasSuccessfullyFinished = false;
                    statusCode = communicationCon.getResponseCode();
                }

            } catch (Throwable t) {
            }
            return returnStream;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // There are three outcomes. A body with a finished request goes to connectionFinished.
            // A body after an IOException goes to connectionFailed with the exception message and
            // body text. No body at all gives "Did not get an answer" with whatever statusCode
            // holds, 0 if it was never set.
            if (result != null) {
                if (requestHasSuccessfullyFinished) {
                    if (mCallback != null)
                        mCallback.connectionFinished(tag, result);
                } else {
                    if (mCallback != null) {
                        if(result == null)
                            mCallback.connectionFailed(tag, statusCode, errorMessage);
                        else
                            mCallback.connectionFailed(tag, statusCode, errorMessage + " " + new String(result));
                    }
                }
            } else {
                if(mCallback != null)
                    mCallback.connectionFailed(tag, statusCode, "Did not get an answer");
            }
        }
    }

}

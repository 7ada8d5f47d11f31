/*
 * Shows the server's PIN-reset web page in a WebView for the stored personal identity, and handles
 * every navigation inside the view itself. When navigation reaches the account page it starts
 * ValidateTokenService with the PIN flag. A RESET_PIN_STATUS local broadcast, received only while
 * the fragment is resumed, then builds a POST for the centralized PIN, and its reply decides what
 * dismissing the result dialog does: finish the activity with RESULT_OK or pop back to PIN entry.
 * Cookies for the server URL are cleared on pause, on a failed reset and after a parsed reply.
 * Certificate errors raise a warning dialog, and either answer cancels the load.
 */
package com.vallavio.securemail.Ui.Pin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.ValidateTokenService;
import com.vallavio.securemail.Ui.Dialogs.MessageDialogFragment;
import com.vallavio.securemail.Ui.Dialogs.SSLPromptDialogFragment;
import com.vallavio.securemail.Util.CommonUtil;
import com.vallavio.securemail.Util.CookieCleaner;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPinFragment extends Fragment {


    /**
     * Action of the local broadcast that makes this fragment request the centralized PIN; the
     * receiver listens for it only between onResume and onPause.
     */
    public static final String RESET_PIN_STATUS = "RESET_PIN_STATUS";
    /**
     * Counts navigations caught by shouldOverrideUrlLoading since the view was created; the first
     * makes it 1, and the sixth (value 6) aborts the reset with an error dialog instead of
     * loading.
     */
    private int mRedirects;
    private WebView webView;
    /**
     * Builds the same auth-info and message body that PinFragment.checkPIN sends, from the auth
     * token, email and identity id in the secure key map, and posts it to the centralized-PIN
     * endpoint.
     */
    private  BroadcastReceiver mResetPinStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject jsonRequest = new JSONObject();
            String authToken = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
            String email = SMApplication.keyStorage.secureMap.get("KEY_EMAIL");
            String personalIdentityID = SMApplication.keyStorage.secureMap.get("KEY_PERSONAL_IDENTITY_ID");

            try {
                JSONObject message = new JSONObject();
                message.put("identity-id", personalIdentityID);
                message.put("app-version", CommonUtil.getOSVersion());

                JSONObject authInfo = new JSONObject();
                authInfo.put("authtoken", authToken);
                authInfo.put("computername", "Android - " + CommonUtil.getDeviceName());
                authInfo.put("email", email);


                jsonRequest.put("auth-info", authInfo);
                jsonRequest.put("message", message);

                URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/identity/get-centralized-pin/");
                SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");

                // Every outcome other than a reply whose PIN equals the stored PIN calls
                // successPin(true), which sends the user back to PIN entry: a non-zero error code,
                // a missing or different PIN, or a failed connection. Only a match calls
                // successPin(false).
                sn.setmCallback(new SMNetworkConnectionCallback() {
                    @Override
                    public void connectionFinished(int tag, byte[] data) {
                        try {
                            JSONObject res = new JSONObject(new String(data));
                            int errorCode = res.getInt("error-code");
                            if (errorCode == 0) {
                                JSONObject msg = res.getJSONObject("message");
                                String resPin = null;
                                // optString runs only when the key exists, so resPin stays null
                                // when the server omits the PIN, and the comparison below then
                                // fails.
                                if (msg.has("identity-pin"))
                                    resPin = msg.optString("identity-pin");

                                removeCookies();

                                // The server value is compared as it stands; PinFragment stores
                                // the server value itself via storePin(resPin), so both sides are
                                // in the same form.
                                if(resPin != null && resPin.equals(CommonUtil.getStoredPin())){
                                    successPin(false);
                                } else {
                                    successPin(true);
                                }
                            } else {
                                successPin(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void connectionFailed(int tag, int statusCode, String errorMessage) {
                        successPin(true);
                    }
                });
            } catch (JSONException e) {
                // A failure while building the request body is treated like a mismatch.
                successPin(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_forgot_pin, container, false);

        Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        // Runs before loadUrl, so the cookie write for the server URL comes before the reset
        // page's first request.
        cookieManager.setCookie(SMApplication.prodURL, null);

        String personalIdentityID = SMApplication.keyStorage.secureMap.get("KEY_PERSONAL_IDENTITY_ID");

        webView = (WebView) rootView.findViewById(R.id.webView);
        // The identity id becomes the last path segment; if the map has no entry, String.format
        // writes the text null there.
        webView.loadUrl(String.format(SMApplication.prodURL + "identities/reset_pin/%s/", personalIdentityID));

        mRedirects = 0;

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts is counted, not only server redirects.
                // Returning true and calling loadUrl by hand keeps each page inside this WebView.
                mRedirects = mRedirects + 1;
                if (mRedirects >= 6) {
                    showResetFailed();
                } else {
                    // Reaching the account page starts ValidateTokenService with PARAM_PIN set,
                    // and the page is still loaded below. The result comes back only through the
                    // RESET_PIN_STATUS receiver, and only if that broadcast arrives while this
                    // fragment is resumed.
                    if (url.equals(SMApplication.prodURL + "account/")) {

                        Intent intent = new Intent(getActivity(), ValidateTokenService.class);
                        intent.putExtra(ValidateTokenService.PARAM_PIN, true);
                        getActivity().startService(intent);

                    }

                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The handler is passed to the dialog and held until the user answers there.
                showSslErrorWarning(handler, error);
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript is on for the reset page. Saving passwords and form data is off, so typed
        // values are not kept in the WebView's stores.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        return rootView;
    }

    /**
     * Shows the same success dialog whatever the flag. The flag only decides what dismissing it
     * does: true pops back to PIN entry; false stamps the PIN-passed time, restores the full
     * budget of PIN_FAILED_ATTEMPTS (5) and finishes the activity with RESULT_OK.
     */
    private void successPin(boolean askUserToEnterPin){
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("Success", "PIN was reseted successfully.");
        messageDialogFragment.setmCallback(new MessageDialogFragment.MessageDialogFragmentCallback() {
            @Override
            public void onAction() {
                // The dialog may be answered after the fragment has been detached; in that case
                // dismissing it does nothing.
                if(getActivity() != null) {
                    if (askUserToEnterPin) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        CommonUtil.setPinPassedTime(getActivity());
                        CommonUtil.setPinFailedAttempts(getActivity(), PinFragment.PIN_FAILED_ATTEMPTS);

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            }
        });
        messageDialogFragment.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so a broadcast sent while the fragment is paused
        // is not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mResetPinStatus, new IntentFilter(RESET_PIN_STATUS));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mResetPinStatus);

        // Cookies for the server URL are dropped each time the fragment leaves the foreground, so
        // a later load starts without them.
        removeCookies();
    }

    /**
     * Clears the server cookies first, then shows an error dialog whose button pops back to PIN
     * entry.
     */
    private void showResetFailed() {
        removeCookies();

        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("Error", "Resetting PIN failed.");
        messageDialogFragment.setmCallback(new MessageDialogFragment.MessageDialogFragmentCallback() {
            @Override
            public void onAction() {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        messageDialogFragment.show(getActivity().getSupportFragmentManager());
    }

    private void removeCookies() {
        CookieCleaner.from(getActivity()).clearCookieByUrl(SMApplication.prodURL);
    }

    private void showSslErrorWarning(final SslErrorHandler handler, SslError error) {
        String message;
        // Maps the primary SslError code to a localized reason placed inside the generic ssl_error
        // text; any code not listed falls back to ssl_generic.
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                message = getString(R.string.ssl_error, getString(R.string.ssl_not_yet_valid));
                break;
            case SslError.SSL_EXPIRED:
                message = getString(R.string.ssl_error, getString(R.string.ssl_expired));
                break;
            case SslError.SSL_IDMISMATCH:
                message = getString(R.string.ssl_error, getString(R.string.ssl_id_mismatch));
                break;
            case SslError.SSL_UNTRUSTED:
                message = getString(R.string.ssl_error, getString(R.string.ssl_untrusted));
                break;
            case SslError.SSL_DATE_INVALID:
                message = getString(R.string.ssl_error, getString(R.string.ssl_invalid_date));
                break;
            default:
                message = getString(R.string.ssl_error, getString(R.string.ssl_generic));
                break;
        }

        SSLPromptDialogFragment dlg = SSLPromptDialogFragment.newInstance(getString(R.string.warning), message);
        dlg.setmCallback(new SSLPromptDialogFragment.DialogCallback() {
            @Override
            public void onOkay() {
                // A page whose certificate failed is never loaded.
                handler.cancel();
            }

            @Override
            public void onCancel() {
                // Dismissing the dialog cancels the load the same way as confirming it.
                handler.cancel();
            }
        });
        dlg.show(getActivity().getSupportFragmentManager());
    }
}

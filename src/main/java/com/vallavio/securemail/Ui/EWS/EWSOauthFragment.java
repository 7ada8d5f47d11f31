/*
 * Signs the user in through the authorization-code flow in an embedded WebView and hands the
 * resulting tokens to the shared HandleService. Each time the fragment resumes, onResume either
 * shows the sign-in page, clearing cookies first, or, when already connected, a panel with a
 * disconnect button. When the WebView is sent to the callback URL, the code is taken from its
 * query string and posted to the token endpoint. The JSON reply supplies access and refresh tokens
 * and a lifetime, after which the service connects with the token. Connection results come back
 * through the status callback as in the other EWS forms.
 */
package com.vallavio.securemail.Ui.EWS;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EWSOauthFragment extends Fragment {

    /**
     * Query parameter name under which the sign-in page returns the authorization code.
     */
    private static final String URL_QUERY_PARAM_AUTH_CODE = "code";
    private static final String URL_RESOURCE_URI = "https://api.office.com/discovery/v2.0/me";
    private HandleService handleService;
    public ExchangeFragment.ExchangeFragmentCallback mCallback;
    private LinearLayout connectedLayout;
    private WebView webView;

    /**
     * Redirect target; any navigation whose URL starts with this prefix is intercepted instead of
     * being fetched.
     */
    public static String URL_CALLBACK = "https://www.oauth-callback.example";
    static String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    private static final String ONE_DRIVE_SCOPES = "Mail.Send Mail.ReadWrite.Shared Mail.ReadWrite Mail.Read Mail.Read.Shared wl.signin wl.offline_access onedrive.readwrite wl.emails";

    /**
     * The %1$s slot is filled with the client id in setupAuthWebView; the scopes and redirect are
     * fixed when the class loads.
     */
    private static final String URL_TEMPLATE_AUTH = "https://login.microsoftonline.com/common/oauth2/authorize?client_id=%1$s&scope="+ONE_DRIVE_SCOPES+"&response_type=code&redirect_uri=" + URL_CALLBACK;

    public EWSOauthFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ews_oauth, container, false);
        handleService = SMApplication.handleService;
        handleService.setmCallback(new HandleService.HandleServiceCallback() {
            @Override
            public void onStatus() {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!handleService.isConnected)
                                Toast.makeText(getActivity(), "Please check your credentials. You are not connected to the EWS server", Toast.LENGTH_LONG).show();
                            else {
                                SMApplication.toggleShareFeature();
                                Toast.makeText(getActivity(), "You are connected to the EWS server", Toast.LENGTH_LONG).show();
                                if (mCallback != null) {
                                    mCallback.onConnect();
                                }
                            }
                        }
                    });
                }
            }
        });
        connectedLayout = (LinearLayout)rootView.findViewById(R.id.connectedLayout);
        Button disconnectBtn = (Button)rootView.findViewById(R.id.disconnectBtn);
        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored token, the connected flag and all WebView cookies so the next
                // sign-in starts fresh instead of reusing the old session, then shows the sign-in
                // page again.
                SMApplication.keyStorage.setSecureValue("KEY_EWS_TOKEN", "");
                handleService.isConnected = false;
                CookieManager.getInstance().removeAllCookie();
                connectedLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                setupAuthWebView();
            }
        });
        // Looked up after the disconnect listener is built; the listener reads it only on click,
        // by which time it is set.
        webView = (WebView)rootView.findViewById(R.id.webView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecked on every resume, so returning to the screen after a disconnect or a failed
        // sign-in restarts the login page.
        if(!handleService.isConnected) {
            connectedLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            CookieManager.getInstance().removeAllCookie();
            setupAuthWebView();

        } else {
            webView.setVisibility(View.GONE);
            connectedLayout.setVisibility(View.VISIBLE);
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void setupAuthWebView() {
        // The sign-in page needs JavaScript to run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Routes navigations through handleUrlLoading so the redirect carrying the code is caught.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(url);
            }
        });

        // Locale.US keeps the formatting independent of the device locale.
        String authUrl = String.format(Locale.US, URL_TEMPLATE_AUTH, "YOUR_CLIENT_ID");
        String email = handleService.email;
        if(email != null){
            String encodedEmail = Uri.encode(email);
            authUrl = authUrl + "&username=" + encodedEmail + "&login_hint=" + encodedEmail;
        }

        webView.loadUrl(authUrl);
    }

    /**
     * Returns true only for the callback URL, telling the WebView not to load it; any other URL
     * returns false and loads normally.
     */
    private boolean handleUrlLoading(final String url) {
        boolean handled = false;
        if (!TextUtils.isEmpty(url) && url.startsWith(URL_CALLBACK)) {
            // Redirected back to the callback: redeem the auth code.
            Uri uri = Uri.parse(url);
            String authCode = uri.getQueryParameter(URL_QUERY_PARAM_AUTH_CODE);
            redeemAuthCode(authCode);
            handled = true;
        }
        return handled;
    }

    /**
     * Builds a form-encoded POST to the token endpoint with the code; the result is delivered
     * asynchronously through the connection callback.
     */
    private void redeemAuthCode(final String authCode) {
        try {
            String urlString = "https://login.microsoftonline.com/common/oauth2/token";

            String postfields = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&code="+authCode+"&grant_type="+GRANT_TYPE_AUTHORIZATION_CODE+"&resource=https://outlook.office365.com/&redirect_uri="+URL_CALLBACK;
            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/x-www-form-urlencoded");
            URL url = new URL(urlString);
            SMNetworkConnection sn = new SMNetworkConnection(url,postfields, header, "POST");
            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] data) {
                    try{

                        // Token parsing and the connect call happen only when a parent callback is
                        // set.
                        if(mCallback != null) {
                            JSONObject res = new JSONObject(new String(data));

                            // optString yields an empty string for a missing token, whereas
                            // getLong throws when expires_in is absent, which lands in the catch
                            // and shows the server error toast.
                            String token = res.optString("access_token");
                            String refresh = res.optString("refresh_token");
                            long expires = res.getLong("expires_in");

                            handleService.serviceUrl = "https://outlook.office365.com/ews/exchange.asmx";
                            handleService.accessToken = token;
                            handleService.refreshToken = refresh;
                            // The lifetime from the reply is passed along with the tokens stored
                            // just above.
                            handleService.connectToServerWithToken(expires, true, null);
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    // Any failed request shows the same generic toast; the status code and message
                    // are not displayed.
                    Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
                }
            });
        }catch (MalformedURLException e){
            // A malformed endpoint URL is only logged; no request is made and the user sees
            // nothing.
            e.printStackTrace();
        }

    }

}

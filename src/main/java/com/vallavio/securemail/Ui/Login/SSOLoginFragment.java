/*
 * Runs a single sign-on login inside a WebView: each time the fragment resumes it posts a
 * request-token call, keeps the returned token, and loads the base64-decoded HTML page that came
 * with it. Script in that page calls back through a JavaScript bridge, where print may reload the
 * page once with a host prefix swapped for SMApplication.prodURL, and submit starts token
 * validation. A successful validation returns uid, organization id and a key, from which an
 * account ID and password are derived and passed to the inherited associate call. The callbacks
 * share the fields ssoToken, email, orgID and needReplace. Every URL the WebView finishes loading
 * is collected so that its cookies can be cleared in onDestroy.
 */
package com.vallavio.securemail.Ui.Login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.Network.SMHttpBody;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.Network.SMProgressDialog;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.Dialogs.SSLPromptDialogFragment;
import com.vallavio.securemail.Util.CommonUtil;
import com.vallavio.securemail.Util.CookieCleaner;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOLoginFragment extends LoginFragment {
    private WebView webView;
    /**
     * Set from the request-token reply in onResume and sent back in validateSSOToken, so
     * validation only carries a token after a successful request-token round trip.
     */
    private String ssoToken;
    private String email;
    /**
     * Lets the bridge's print rewrite the page only once per view; onCreateView sets it back to
     * true.
     */
    private boolean needReplace = true;
    /**
     * Filled from the arguments in validateSSOToken and read again by wrongCredentials, so the
     * password prompt relies on validation having run first.
     */
    private String orgID;

    /**
     * Preference keys under which onResume stores the latest token and decoded page in the
     * "PREF_LOCATION" file.
     */
    public static String KEY_PREF_SECUREMAIL_SSO_TOKEN = "KEY_PREF_SECUREMAIL_SSO_TOKEN";
    public static String KEY_PREF_SECUREMAIL_SSO_HTML = "KEY_PREF_SECUREMAIL_SSO_HTML";

    /**
     * Accumulates URLs, possibly repeated, whose cookies are cleared one by one in onDestroy.
     */
    private ArrayList<String> cookiesToRemoveList = new ArrayList<>();
    public SSOLoginFragment() {
    }

    /**
     * Packs the inputs into the argument bundle under the keys "statuscode", "email", "orgid" and
     * "orgname"; onResume and validateSSOToken read them back by those keys.
     */
    public static SSOLoginFragment newInstance(int statusCode, String email, String orgName, String orgID)
    {
        SSOLoginFragment myFragment = new SSOLoginFragment();

        Bundle args = new Bundle();
        args.putInt("statuscode", statusCode);
        args.putString("email", email);
        args.putString("orgid", orgID);
        args.putString("orgname", orgName);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
                R.layout.fragment_sso_login, container, false);


        needReplace = true;
        smProgressDialog = new SMProgressDialog("Please wait", getActivity());
        webView = (WebView) rootView.findViewById(R.id.webview);

        CookieManager.getInstance().setAcceptCookie(true);

        // Page script reaches submit and print through the global name vallaVioSSOLogin.
        webView.addJavascriptInterface(new JavaSubmitInterface(), "vallaVioSSOLogin");
        webView.setWebViewClient(new WebViewClient() {

            // Loads every navigation into this same WebView and returns true, so links never leave
            // the fragment for another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }

            // Records each finished URL for cookie cleanup in onDestroy, storing both its
            // percent-decoded and raw forms; for example "a%20b" adds "a b" and "a%20b". The
            // cookie check below only logs whether cookies exist, not their values.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url != null) {
                    try {
                        String decodeUrl = URLDecoder.decode(url , "UTF-8");
                        if (decodeUrl != null)
                            cookiesToRemoveList.add(decodeUrl);
                        cookiesToRemoveList.add(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                CookieManager cookieManager=CookieManager.getInstance();
                String cookies = cookieManager.getCookie(url);
                Log.d("SSOLoginFragment", "Cookies present:" + (cookies != null));
                Log.d("SSOLoginFragment", "URL:" + url);
            }

            // The WebView holds the load until the handler is told to proceed or cancel, and that
            // decision is made in the warning dialog's callbacks.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                showSslErrorWarning(handler, error);
            }
        });
        // JavaScript has to be enabled for the page to reach the bridge; the password and
        // form-data saving settings are turned off.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        return rootView;

    }
    /**
     * Clears cookies for every URL gathered in onPageFinished before the fragment is torn down, so
     * session cookies from this login do not outlast the fragment.
     */
    @Override
    public void onDestroy() {
        if (cookiesToRemoveList.size() > 0) {
            for (String cookieUrl: cookiesToRemoveList) {
                CookieCleaner.from(getActivity()).clearCookieByUrl(cookieUrl);
            }
        }
        super.onDestroy();
    }
    /**
     * Every occurrence of the first host prefix in the page is replaced, and the result is loaded
     * as inline HTML.
     */
    public void reloadData(String data) {
        // The production address is pointed at the server the app signs in to.
        webView.loadData(data.replace("https://www.vendor.example/", SMApplication.prodURL), "text/html", "utf-8");
    }
    /**
     * Methods annotated with JavascriptInterface are called by the page on a WebView background
     * thread, which is why work that touches views is posted to the UI thread.
     */
    public class JavaSubmitInterface {
        /**
         * The argument is ignored; any call starts validation of the stored ssoToken on the UI
         * thread.
         */
        @JavascriptInterface
        public void submit(int value){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    validateSSOToken();
                }
            });

        }
        /**
         * Checks the page text for either host prefix and, on the first match while needReplace is
         * set, reloads it through reloadData; clearing the flag keeps the reloaded page's own
         * print call from triggering another reload.
         */
        @JavascriptInterface
        public void print(final String data){
            if (needReplace && (data.contains("https://www.vendor.example/") || data.contains("https://ppe.vendor.example/"))){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData(data);
                    }
                });
                needReplace = false;
            }
        }

    }
    /**
     * Shows progress, then posts the token with the email to the validate-token endpoint. On
     * error-code 0 it derives a password from the reply and moves on to associate; on any other
     * code or a failed connection it brings the page back and shows a toast.
     */
    private void validateSSOToken(){
        smProgressDialog.show();
        // Also stores email and orgID in fields so that wrongCredentials can reuse them later.
        Bundle args = getArguments();
        email = args.getString("email");
        String orgName = args.getString("orgname");
        orgID = args.getString("orgid");

        try {
            JSONObject jsonRequest = SMHttpBody.generateRequestJSON("sso/validate-token/");
            SMHttpBody.addDeviceState(jsonRequest);
            JSONObject message = jsonRequest.getJSONObject("message");
            message.put("computername", "Android - "+ CommonUtil.getDeviceName());
            message.put("email-address", email);
            message.put("name", "Name");
            message.put("platform", "Android");
            message.put("sso-token", ssoToken);
            message.put("os-version", CommonUtil.getOSVersion());

            // The endpoint path is appended to SMApplication.prodURL, so that value has to end
            // with a slash.
            URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/sso/validate-token/");
            SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null,"POST");
            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] data) {
                    try {
                        JSONObject res = new JSONObject(new String(data));
                        int errorCode = res.getInt("error-code");
                        if (errorCode == 0)
                        {
                            JSONObject msg = res.getJSONObject("message");
                            String firstName = msg.getString("firstname");
                            // optInt and optString fall back to 0 and an empty string when keys
                            // are missing, but firstname and lastname use getString and throw
                            // JSONException if absent, which the catch below only prints.
                            int organizationId = msg.optInt("organization-id");
                            String uid = msg.optString("uid");
                            String lastName  = msg.getString("lastname");
                            String ncckey = msg.optString("ncckey");


                            // The saved log carries the org id, uid and names, but not the key or
                            // the derived password.
                            StringBuffer logsBuffer = new StringBuffer();
                            logsBuffer.append("Fields from SSO Login :");
                            logsBuffer.append("\n\n");
                            logsBuffer.append("organization-id: "+organizationId);
                            logsBuffer.append("\nuid: "+uid);
                            logsBuffer.append("\nfirstname: "+firstName);
                            logsBuffer.append("\nlastname: "+lastName);
                            logsBuffer.append("\n\n");
                            CommonUtil.saveLogInDB(LogsEnum.server, "SSO Login", logsBuffer.toString());
                            boolean isRegistered = msg.optBoolean("registered");
                            String accountID = uid;
                            // The org id is appended only when it is positive; for example uid
                            // "u7" with organization id 42 gives "u7@42", while id 0, including a
                            // missing id, leaves just "u7".
                            if (organizationId > 0)
                                accountID += "@"+String.valueOf(organizationId);
                            String password = NccClientAndroid.generateSSOPassword(ncckey, accountID);

                            // Builds the AssociateMachine request with the derived password and
                            // hands it to the inherited associate call along with the server's org
                            // id as text.
                            JSONObject jsonRequest = SMHttpBody.generateRequestJSON("AssociateMachine");
                            SMHttpBody.addDeviceState(jsonRequest);
                            JSONObject message = jsonRequest.getJSONObject("message");
                            message.put("computername", "Android - "+ CommonUtil.getDeviceName());
                            message.put("email", email);
                            message.put("password", password);
                            message.put("name", "Name");
                            message.put("platform", "Android");
                            message.put("os-version", CommonUtil.getOSVersion());
                            associate(jsonRequest,  String.valueOf(organizationId), email, password);
                        }
                        else
                        {
                            smProgressDialog.removeAlert();
                            // The page comes back, so the user can sign in again.
                            webView.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), "Wrong email / password", Toast.LENGTH_SHORT).show();
                            // Marks the app as not connected in the shared "PREF_LOCATION"
                            // preferences.
                            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putBoolean("KEY_PREF_CONNECTED", false);
                            editor.apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Both failure paths undo the GONE set at the end of validateSSOToken so the user
                // can try the page again.
                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    smProgressDialog.removeAlert();
                    webView.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
                }
            });


        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Hides the page while the validation request is outstanding.
        webView.setVisibility(View.GONE);
    }
    /**
     * Overrides the base-class hook with a masked password prompt. Answering YES resends
     * AssociateMachine for the stored email and the typed password, using the orgID argument
     * rather than the id from the server reply.
     */
    @Override
    protected  void wrongCredentials() {
        smProgressDialog.removeAlert();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

// Setting Dialog Title
        alertDialog.setTitle("PASSWORD");

// Setting Dialog Message
        alertDialog.setMessage("Enter Password");

// Set up the input
        final EditText input = new EditText(getActivity());

// Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        // Combining the text class with the password variation makes the field mask what is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alertDialog.setView(input);

// Setting Icon to Dialog
        alertDialog.setIcon(R.mipmap.ic_vpn_key_black_24dp);

// Setting Positive "Yes" Button
        alertDialog.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            JSONObject jsonRequest = SMHttpBody.generateRequestJSON("AssociateMachine");
                            SMHttpBody.addDeviceState(jsonRequest);
                            JSONObject message = jsonRequest.getJSONObject("message");
                            message.put("computername", "Android - "+ CommonUtil.getDeviceName());
                            message.put("email", SSOLoginFragment.this.email);
                            message.put("password", input.getText().toString());
                            message.put("name", "Name");
                            message.put("platform", "Android");
                            message.put("os-version", CommonUtil.getOSVersion());
                            associate(jsonRequest, orgID, SSOLoginFragment.this.email, input.getText().toString());

                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
// Setting Negative "NO" Button
        alertDialog.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

// Showing Alert Message
        alertDialog.show();
        // show does not block, so the not-connected flag is written as soon as the prompt appears,
        // before the user answers.
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("KEY_PREF_CONNECTED", false);
        editor.apply();
    }

    /**
     * Runs on every resume, so each return to the fragment requests a new token, overwrites
     * ssoToken and the stored copies, and reloads the page.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        smProgressDialog.show();
        try {
            Bundle args = getArguments();
            String orgName = args.getString("orgname");
            String orgId = args.getString("orgid");
            String email = args.getString("email");

            JSONObject jsonRequest = SMHttpBody.generateRequestJSON("sso/request-token/");
            SMHttpBody.addDeviceState(jsonRequest);
            JSONObject message = jsonRequest.getJSONObject("message");
            message.put("computername", "Android - " + CommonUtil.getDeviceName());
            message.put("email-address", email);
            message.put("name", "Name");
            message.put("platform", "Android");
            message.put("os-version", CommonUtil.getOSVersion());

            URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/sso/request-token/");
            SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null,"POST");
            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] data) {
                    // The progress dialog is dismissed first, so it goes away on success, on a
                    // nonzero error code and on a parse failure alike.
                    smProgressDialog.removeAlert();
                    try {
                        JSONObject res = new JSONObject(new String(data));
                        int errorCode = res.getInt("error-code");
                        if (errorCode == 0)
                        {
                            JSONObject msg = res.getJSONObject("message");
                            ssoToken = msg.getString("sso-token");
                            // The page comes back base64-encoded in "html"; it is decoded to bytes
                            // and then read as UTF-8 text.
                            byte[] htmlBytes = Base64.decode(msg.getString("html"), Base64.DEFAULT);
                            try {
                                String decodedHTML = new String(htmlBytes, "UTF-8" );

                                SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                editor.putString(KEY_PREF_SECUREMAIL_SSO_TOKEN, ssoToken);
                                editor.putString(KEY_PREF_SECUREMAIL_SSO_HTML, decodedHTML);
                                editor.apply();

                                // loadData with MIME type text/html displays the decoded page
                                // directly, and its script can then use the bridge.
                                webView.loadData(decodedHTML, "text/html", "utf-8");
                            } catch (UnsupportedEncodingException e) {


                            }

                        }
                        else
                        {
                            // A nonzero error code leaves ssoToken and the WebView untouched and
                            // only records the not-connected state.
                            Toast.makeText(getActivity(), "Wrong email / password", Toast.LENGTH_SHORT).show();
                            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putBoolean("KEY_PREF_CONNECTED", false);
                            editor.apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    smProgressDialog.removeAlert();
                    Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
                }
            });


        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the certificate error's primary code into a localized reason, formats it into the
     * ssl_error string, and shows it in a warning dialog whose buttons decide what the handler
     * does.
     */
    private void showSslErrorWarning(final SslErrorHandler handler, SslError error)
    {
        String message;
        switch (error.getPrimaryError())
        {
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

            // SSL_INVALID and any unlisted code fall through to the generic reason, so message is
            // always assigned before use.
            case SslError.SSL_INVALID:
            default:
                message = getString(R.string.ssl_error, getString(R.string.ssl_generic));
        }

        SSLPromptDialogFragment  dlg = SSLPromptDialogFragment.newInstance(
                getString(R.string.warning),
                message);
        dlg.setmCallback(new SSLPromptDialogFragment.DialogCallback() {
            @Override
            public void onOkay() {
                // A page whose certificate failed is never loaded.
                handler.cancel();
            }

            // Dismissing the dialog cancels the load as well, so the WebView does not stay waiting
            // on the handler.
            @Override
            public void onCancel() {
                handler.cancel();
            }
        });
        dlg.show(getActivity().getSupportFragmentManager());
    }
}

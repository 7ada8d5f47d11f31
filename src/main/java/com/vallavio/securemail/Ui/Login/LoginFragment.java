/*
 * Signs a user in with a password for an email passed in by the caller, registers the device with
 * the server, stores the keys and tokens it returns, then applies the organization's policy before
 * reporting success through a callback. newInstance packs the email, organization, status code and
 * SSO flag into the fragment arguments, and onCreateView reads them back to wire the SSO row and
 * the connect button. Connect builds an AssociateMachine request and calls associate, which POSTs
 * it, parses the reply on a worker thread and fills SMApplication.keyStorage. It then posts
 * parsePolicies to the main thread, which writes preferences and, when a matching organization
 * identity exists, sends ValidateToken before calling onConnect. The progress dialog, error views
 * and callback fields are shared across these steps and the background threads.
 */
package com.vallavio.securemail.Ui.Login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.Network.SMHttpBody;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.Network.SMProgressDialog;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Storage.NccKey;
import com.vallavio.securemail.Ui.MainActivity;
import com.vallavio.securemail.Ui.Pin.PinFragment;
import com.vallavio.securemail.Ui.SMEditText;
import com.vallavio.securemail.Util.CommonUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password login screen; its protected members carry the association, rejection and policy steps,
 * so each step can be changed on its own.
 */
public class LoginFragment extends Fragment {

    /**
     * Kept as a field so that wrongCredentials, run later from a posted runnable, can tint the
     * same view.
     */
    private SMEditText passwordEdit;
    private TextView errorText;

    /**
     * Created in onCreateView, so connect and every network callback rely on the view having been
     * created first.
     */
    protected SMProgressDialog smProgressDialog;
    /**
     * May stay null; both success paths check it before calling onConnect, so an unset callback
     * silently ends the flow.
     */
    protected LoginFragmentCallback mCallback;

    /**
     * Bundle keys written by newInstance and read back in onCreateView; both sides must use the
     * same constants.
     */
    protected static final String LoginOrgid = "orgid";
    protected static final String LoginEmail = "email";
    protected static final String LoginStatuscode = "statuscode";
    protected static final String LoginOrgname = "orgname";

    private static final String LoginSSOIsAvailable = "LoginSSOIsAvailable";


    /**
     * PREF_LOCATION names the SharedPreferences file that holds the other keys. parsePolicies
     * writes the secure-email, provider-type, message-size, enforced-PIN, name, version, template
     * and connected keys here, and wrongCredentials resets the connected flag.
     */
    public static final String PREF_LOCATION = "PREF_LOCATION";
    public static final String PREF_SECUREMAIL = "KEY_PREF_SECUREMAIL";
    public static final String PREF_SECUREMAIL_PPROVIDERTYPE = "KEY_PREF_SECUREMAIL_PPROVIDERTYPE";
    public static final String PREF_SECUREMAIL_MS = "KEY_PREF_SECUREMAIL_MS";
    public static final String PREF_NAME = "KEY_PREF_NAME";
    public static final String PREF_CONNECTED = "KEY_PREF_CONNECTED";
    public static final String PREF_VERSION = "KEY_PREF_VERSION";
    public static final String PREF_TEMPLATE = "KEY_PREF_TEMPLATE";
    public static final String PREF_RESOURCE_FILE = "KEY_PREF_RESOURCE_FILE";
    public static final String PREF_URL = "KEY_PREF_URL";
    public static final String PREF_USER_PIN = "PREF_USER_PIN";
    public static final String PREF_USER_PIN_IS_SET = "PREF_USER_PIN_IS_SET";
    public static final String PREF_PIN_SAVED_TIME = "KEY_PREF_PIN_SAVED_TIME";
    public static final String PREF_FINGERPRINT_IS_SET = "PREF_FINGERPRINT_IS_SET";
    public static final String PREF_ENFORCED_PIN = "PREF_ENFORCED_PIN";
    public static final String PREF_FAILED_ATTEMPTS = "PREF_FAILED_ATTEMPTS";
    public static final String PREF_UNLINK_AFTER_5_FAILS = "PREF_UNLINK_AFTER_5_FAILS";

    /**
     * Must be called before the login finishes, otherwise the success paths skip onConnect.
     */
    public void setmCallback(LoginFragmentCallback callback) {
        mCallback = callback;
    }
    /**
     * onConnect is invoked on the main thread, either from a Handler post or directly from
     * parsePolicies, which itself runs from a main-thread post.
     */
    public interface LoginFragmentCallback {
        void onConnect();
    }

    /**
     * The values go into the argument Bundle rather than fields so Android can restore them when
     * it recreates the fragment; ssoLoginIsAvailable decides whether the SSO row is shown.
     */
    public static LoginFragment newInstance(int statuscode, String email, String orgname, String orgid, final boolean ssoLoginIsAvailable) {
        LoginFragment myFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt(LoginStatuscode, statuscode);
        args.putString(LoginEmail, email);
        args.putString(LoginOrgid    , orgid);
        args.putString(LoginOrgname, orgname);
        args.putBoolean(LoginSSOIsAvailable, ssoLoginIsAvailable);

        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        smProgressDialog = new SMProgressDialog("Please wait", getActivity());

        // Assumes the fragment was built through newInstance; without arguments getArguments
        // returns null and the reads below throw.
        Bundle arg = getArguments();
        final String orgName = arg.getString(LoginOrgname);
        final String orgID = arg.getString(LoginOrgid);
        final String email = arg.getString(LoginEmail);
        // getInt yields 0 if the status code was never stored.
        final int statusCode = arg.getInt(LoginStatuscode);

        TextView emailField = (TextView) rootView.findViewById(R.id.emailText);
        emailField.setText(email);

        LinearLayout ssoLayout = (LinearLayout) rootView.findViewById(R.id.ssoLayout);
        // The SSO row opens a separate login fragment with the same identity values; on its
        // success it starts MainActivity in place of this screen.
        ssoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSOLoginFragment lf = SSOLoginFragment.newInstance(statusCode, email, orgName, orgID);
                lf.setmCallback(new LoginFragmentCallback() {
                    @Override
                    public void onConnect() {
                        // overridePendingTransition(0,0) suppresses the switch animation, and
                        // finish removes the login activity so Back does not return to it.
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(0,0);
                        getActivity().finish();
                    }
                });

                ((LoginActivity)getActivity()).loadFragment(lf, true);
            }
        });

        boolean ssoLoginIsAvailable = arg.getBoolean(LoginSSOIsAvailable);
        // GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
        if (!ssoLoginIsAvailable) ssoLayout.setVisibility(View.GONE);

        errorText = (TextView) rootView.findViewById(R.id.errorText);
        passwordEdit = (SMEditText) rootView.findViewById(R.id.passwordField);
        Button connectBtn = (Button) rootView.findViewById(R.id.connectBtn);

        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password is trimmed before the check, so input of only spaces counts as
                // empty and no request is sent.
                if (passwordEdit.getText().toString().trim().length() == 0) {
                    if (errorText != null) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("Please enter the password");
                    }
                    // SRC_IN replaces the field background's colour with the error colour while
                    // keeping its shape.
                    if (passwordEdit != null) passwordEdit.getBackground().setColorFilter(getResources().getColor(R.color.colorError), PorterDuff.Mode.SRC_IN);
                } else {
                    // Shown before the request is built; the paths in associate and parsePolicies
                    // that end the flow are the ones that close it.
                    smProgressDialog.show();

                    try {
                        // generateRequestJSON is expected to return an object containing a
                        // "message" object; if it does not, getJSONObject throws and the request
                        // is never sent.
                        JSONObject jsonRequest = SMHttpBody.generateRequestJSON("AssociateMachine");
                        SMHttpBody.addDeviceState(jsonRequest);
                        JSONObject message = jsonRequest.getJSONObject("message");


                        message.put("computername", "Android - " + CommonUtil.getDeviceName());
                        message.put("email", email);
                        // The same trimmed password is passed to associate, where it is used to
                        // set up the key storage.
                        message.put("password", passwordEdit.getText().toString().trim());
                        message.put("name", "Name");
                        message.put("platform", "Android");
                        message.put("os-version", CommonUtil.getOSVersion());

                        associate(jsonRequest, orgID, email, passwordEdit.getText().toString().trim());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Adds the app id, POSTs the request to the device association endpoint, and on an error-code
     * of 0 stores the returned keys, token and email before handing the policies to parsePolicies.
     */
    protected void associate(JSONObject jsonRequest, final String orgID, final String email, final String password) {

        try {
            // A failure to add app-id is only printed; the request is still sent without it.
            jsonRequest.getJSONObject("message").put("app-id", "SecureMail");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/device/associate/");
        SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");

        sn.setmCallback(new SMNetworkConnectionCallback() {

            @Override
            public void connectionFinished(final int tag, final byte[] data) {

                // The response is parsed and the key storage written on a new thread; every view
                // or dialog change is posted back through a Handler bound to the main Looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject res;
                        try {
                            // new String(data) decodes with the platform default charset.
                            res = new JSONObject(new String(data));

                            // A missing error-code field throws and only closes the dialog; any
                            // non-zero value is treated as wrong credentials.
                            int errorCode = res.getInt("error-code");
                            if (errorCode == 0) {
                                final JSONObject msg = res.getJSONObject("message");
                                final String name = msg.getString("name");
                                final String authToken = msg.getString("authtoken");
                                final String username = msg.getString("username");
                                final JSONArray policies = msg.getJSONArray("policies");

                                Log.d("demo", policies.toString());

                                // Stay empty when no key is flagged as the backup key, and are
                                // passed to setup as empty strings.
                                String backupKeyXML = "";
                                String backupKeyID = "";

                                List<NccKey> storageKeys = new ArrayList<>();

                                JSONArray keysJSONArray = msg.getJSONArray("keys");
                                for (int i = 0; i < keysJSONArray.length(); i++) {
                                    JSONObject keyJSONObject = keysJSONArray.getJSONObject(i);

                                    // The backup key is kept apart; all other keys go to the key storage
                                    if (keyJSONObject.optInt("key-backupkey") == 1) {
                                        backupKeyID = keyJSONObject.getString("key-id");
                                        backupKeyXML = keyJSONObject.getString("key-data");
                                        // If key-data is empty, key-data-pem is used instead;
                                        // getString throws if the fallback field is absent,
                                        // aborting the whole response.
                                        if (backupKeyXML == null || CommonUtil.isEmpty(backupKeyXML)) {
                                            backupKeyXML = keyJSONObject.getString("key-data-pem");
                                        }
                                    } else {
                                        NccKey key = NccKey.fromJSON(keyJSONObject);
                                        // Keys that fromJSON cannot build return null and are
                                        // dropped without error.
                                        if (key != null) storageKeys.add(key);
                                    }
                                }

                                // The storage is set up with the username, password and backup key
                                // first; the collected keys are added only after that.
                                SMApplication.keyStorage.setup(username, password, backupKeyXML, backupKeyID);
                                for (NccKey key : storageKeys) {
                                    SMApplication.keyStorage.addKey(key);
                                }
                                // The token goes through the unchecked setter and the email
                                // through setSecureValue, in that order.
                                SMApplication.keyStorage.setSecureValueWithouChecking("KEY_AUTH_TOKEN", authToken);
                                SMApplication.keyStorage.setSecureValue("KEY_EMAIL", email);

                                // parsePolicies touches the activity, the dialog and possibly the
                                // callback, so it is posted to the main thread.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            parsePolicies(policies, orgID, name, username, authToken, email);
                                        } catch (JSONException e) {
                                            // If parsePolicies throws, the keys and token stored
                                            // above remain, but the preferences may be unwritten
                                            // and onConnect is not called.
                                            smProgressDialog.removeAlert();
                                            e.printStackTrace();
                                        }
                                    }
                                });


                            } else {
                                // A rejected association changes the UI, so it is posted rather
                                // than run on this worker thread.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        wrongCredentials();
                                    }
                                });

                            }

                        } catch (JSONException e) {
                            // Malformed or incomplete responses only close the dialog; no error
                            // text is shown.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    smProgressDialog.removeAlert();
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void connectionFailed(int tag, int statusCode, String errorMessage) {
                // Server failure closes the dialog and shows a toast; the password field is not
                // marked.
                smProgressDialog.removeAlert();
                Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Closes the dialog, shows the error text, tints the field and sets PREF_CONNECTED to false,
     * overriding a true value that parsePolicies may already have written. apply saves
     * asynchronously.
     */
    protected void wrongCredentials() {

        smProgressDialog.removeAlert();

        if (errorText != null) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("Password is not correct. Please try again");
        }
        if (passwordEdit != null) passwordEdit.getBackground().setColorFilter(getResources().getColor(R.color.colorError), PorterDuff.Mode.SRC_IN);

        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(PREF_LOCATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_CONNECTED, false);
        editor.apply();
    }

    /**
     * Scans every policy for one whose organization-id equals orgID; matching entries overwrite
     * earlier results, so with duplicates the last match wins. Example: orgID "" against a policy
     * lacking organization-id gives "" equals "", but the length check rejects it, so an empty
     * orgID never matches.
     */
    protected void parsePolicies(JSONArray policies, String orgID, String name, String username, String authToken, String email) throws JSONException {

        // The log records every policy, not just the matching one, to show which organizations
        // were offered.
        StringBuffer logsBuffer = new StringBuffer();
        logsBuffer.append("Looking for identity that has orgID = " + orgID);
        logsBuffer.append("\n\n");
        logsBuffer.append("All available identities:");
        logsBuffer.append("\n\n");

        String orgIdentityID = null;
        String templateUrl = null;
        String version = null;
        JSONObject esm = null;
        JSONObject pt = null;
        JSONObject ms = null;
        JSONObject enforced_pin = null;

        for (int i = 0; i < policies.length(); i++) {
            final JSONObject jo = policies.getJSONObject(i);
            // optString returns "" for a missing id, which the length check below never accepts.
            String joOrgID = jo.optString("organization-id", "");

            // Every policy, matching or not, must carry a "secure-email" array. Otherwise
            // getJSONArray throws here, parsePolicies ends before any preference is written, and
            // the caller only closes the dialog.
            logsBuffer.append("OrgID : " + joOrgID + "\n\n" + "Secure Mail obj:" + jo.getJSONArray("secure-email") + "\n\n");

            if (joOrgID.equals(orgID) && joOrgID.length() != 0) {
                orgIdentityID = jo.getString("organization-identity-id");
                JSONArray sm = jo.getJSONArray("secure-email");
                // Later entries in the secure-email array overwrite earlier ones carrying the same
                // setting.
                for (int j = 0; j < sm.length(); j++) {
                    JSONObject temp = sm.getJSONObject(j);

                    if (temp.has("enable-secure-email")) {
                        esm = temp.getJSONObject("enable-secure-email");
                    }

                    if (temp.has("provider-type")) {
                        pt = temp.getJSONObject("provider-type");
                    }

                    if (temp.has("message-size")) {
                        ms = temp.getJSONObject("message-size");
                    }
                }

                CommonUtil.parseShareSettingpolicies(jo);

                // The corporate array is optional: if it is missing, the exception is caught,
                // enforced_pin stays null and an empty string is stored.
                try {
                    JSONArray corporate = jo.getJSONArray("corporate");
                    for (int j = 0; j < corporate.length(); j++) {
                        JSONObject temp = corporate.getJSONObject(j);

                        if (temp.has("enforce-pin-mobile")) {
                            enforced_pin = temp.getJSONObject("enforce-pin-mobile");
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // Unlike corporate, resources and version are required; a missing one throws out
                // of parsePolicies before any preference is written.
                JSONArray resourceArray = jo.getJSONArray("resources");
                for (int k = 0; k < resourceArray.length(); k++) {
                    JSONObject resource = resourceArray.getJSONObject(k);
                    // The template URL comes from the resource named SMApplication.resourceName;
                    // with several such resources the last one wins.
                    if (resource.getString("name").equals(SMApplication.resourceName)) {
                        templateUrl = resource.getString("url");
                    }
                }
                version = jo.getString("version");
            }
        }
        CommonUtil.saveLogInDB(LogsEnum.server, "Login", logsBuffer.toString());

        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(PREF_LOCATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Missing values are saved as empty strings, and PREF_CONNECTED is set true even before
        // the token is validated.
        editor.putString(PREF_SECUREMAIL, esm != null ? esm.toString() : "");
        editor.putString(PREF_SECUREMAIL_PPROVIDERTYPE, pt != null ? pt.toString() : "");
        editor.putString(PREF_SECUREMAIL_MS, ms != null ? ms.toString() : "");
        editor.putString(PREF_ENFORCED_PIN, enforced_pin != null ? enforced_pin.toString() : "");
        editor.putString(PREF_NAME, name == null ? "" : name);
        editor.putBoolean(PREF_CONNECTED, true);
        editor.putString(PREF_VERSION, version == null ? "" : version);
        editor.putString(PREF_TEMPLATE, templateUrl == null ? "" : templateUrl);
        // commit writes synchronously, so the preferences are on disk before the validation
        // request is built.
        editor.commit();

        // Token validation only runs when a matching organization identity was found; otherwise
        // the login finishes right away.
        if (orgIdentityID != null) {
            JSONObject jsonRequest = SMHttpBody.generateRequestJSON("ValidateToken");
            SMHttpBody.addDeviceState(jsonRequest);
            JSONObject authInfo = new JSONObject();
            authInfo.put("authtoken", authToken);
            authInfo.put("computername", "Android - " + CommonUtil.getDeviceName());
            authInfo.put("email", email);
            // Unlike the association request, the credentials go in a top-level auth-info object
            // instead of inside message.
            jsonRequest.put("auth-info", authInfo);

            URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/device/validate-token/");
            SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");
            // Copied to a final local so the anonymous callback can capture it.
            final String finalOrgIdentityID = orgIdentityID;
            sn.setmCallback(new SMNetworkConnectionCallback() {

                @Override
                public void connectionFinished(final int tag, final byte[] data) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                JSONObject res = new JSONObject(new String(data));

                                int errorCode = res.getInt("error-code");
                                if (errorCode == 0) {

                                    JSONObject messageJSONObject = res.getJSONObject("message");

                                    JSONArray identities = messageJSONObject.getJSONArray("identities");
                                    StringBuffer logsBuffer = new StringBuffer();
                                    logsBuffer.append("All available identities:");
                                    logsBuffer.append("\n\n");

                                    // Each identity must have id and friendly-name; a missing one
                                    // throws and the flow ends with the dialog closed and nothing
                                    // else stored.
                                    for (int i = 0; i < identities.length(); i++) {
                                        JSONObject jsonObject = identities.getJSONObject(i);
                                        logsBuffer.append("ID : " + jsonObject.getString("id") + "\n Name : " + jsonObject.getString("friendly-name") + "\n\n");
                                    }

                                    CommonUtil.saveLogInDB(LogsEnum.server, "Identities", logsBuffer.toString());

                                    // Identities are stored against the organization identity
                                    // found in parsePolicies.
                                    SMApplication.keyStorage.addKeys(identities, finalOrgIdentityID);

                                    // auditing-server-url and server-key are required; if either
                                    // is missing, the identities added above stay stored but
                                    // onConnect is never reached.
                                    String auditServerUrl = messageJSONObject.getString("auditing-server-url");
                                    SMApplication.keyStorage.setSecureValue("KEY_AUDIT_SERVER_URL", auditServerUrl);

                                    JSONObject serverKeyJson = messageJSONObject.getJSONObject("server-key");
                                    SMApplication.keyStorage.addServerKey(serverKeyJson);

                                    // device-id is optional and stored only when present.
                                    if (messageJSONObject.has("device-id")) {
                                        SMApplication.keyStorage.setSecureValue("KEY_DEVICE_ID", messageJSONObject.getString("device-id"));
                                    }

                                    // After a successful link with PIN enabled, the failure
                                    // counter is reset to PinFragment.PIN_FAILED_ATTEMPTS,
                                    // unlink-after-five-fails is enabled and the PIN time is
                                    // stamped; these run on the worker thread.
                                    if (CommonUtil.isPINEnabled(getActivity())) {
                                        CommonUtil.setUnlinkAfter5Fails(getActivity(), true);
                                        CommonUtil.setPinFailedAttempts(getActivity(), PinFragment.PIN_FAILED_ATTEMPTS);
                                        CommonUtil.setPinPassedTime(getActivity());
                                    }

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog closes before onConnect, so the next
                                            // screen does not open under it.
                                            smProgressDialog.removeAlert();
                                            if (mCallback != null) mCallback.onConnect();
                                        }
                                    });

                                } else {
                                    // A rejected token leads to wrongCredentials, which turns the
                                    // PREF_CONNECTED true written earlier back to false.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            wrongCredentials();
                                        }
                                    });

                                }

                            } catch (JSONException e) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        smProgressDialog.removeAlert();
                                    }
                                });
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    smProgressDialog.removeAlert();
                    Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Without a matching identity, the login finishes with the policy preferences saved
            // but no identities, server key or device id stored.
            smProgressDialog.removeAlert();
            if (mCallback != null) mCallback.onConnect();
        }
    }
}

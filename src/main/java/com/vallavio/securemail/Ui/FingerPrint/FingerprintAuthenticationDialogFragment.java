/*
 * Shows a dialog that waits for a fingerprint through FingerprintUiHelper, then confirms the login
 * with the server before reporting to the host. The host sets a callback and, optionally, a crypto
 * object before showing it; listening starts in onResume and stops in onPause. When the helper
 * reports a match, checkPin posts the stored auth token, email and identity id to the
 * centralized-pin endpoint. It then compares the returned identity-pin with the locally saved
 * fingerprint pin. A match calls onSuccess; a mismatch, nonzero error code, request-building error
 * or network failure turns fingerprint login off, calls onFail and dismisses the dialog.
 */
package com.vallavio.securemail.Ui.FingerPrint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Util.CommonUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog which uses fingerprint APIs to authenticate the user, then checks the stored
 * fingerprint pin against the centralized pin from the server.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements FingerprintUiHelper.Callback {

    private Button mCancelButton;
    private View mFingerprintContent;

    /**
     * Passed unchanged to startListening on every resume, so it must be set before the dialog
     * first resumes; otherwise it stays null.
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;
    private InputMethodManager mInputMethodManager;
    private SharedPreferences mSharedPreferences;

    /**
     * Null-checked at every use, so the dialog still runs without a callback, but the outcome is
     * then not reported to anyone.
     */
    private FingerprintAuthenticationCallback callback;

    public void setCallback(FingerprintAuthenticationCallback callback) {
        this.callback = callback;
    }

    public FingerprintAuthenticationDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the callback and crypto object in their fields across
        // configuration changes such as rotation.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle("Login");
        View v = inflater.inflate(R.layout.dialog_fingerprint_container, container, false);
        mCancelButton = (Button) v.findViewById(R.id.cancel_button);
        // Cancel only dismisses, so the host receives neither onSuccess nor onFail.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mFingerprintContent = v.findViewById(R.id.fingerprint_container);
        // The helper gets this fragment as its Callback, which is how onAuthenticated and onError
        // below are reached.
        mFingerprintUiHelper = new FingerprintUiHelper(
                getActivity().getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status), this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening follows the resumed state: a pause stops the sensor, and a later resume starts
        // it again with the same crypto object.
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        mInputMethodManager = context.getSystemService(InputMethodManager.class);
        mSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    @Override
    public void onAuthenticated() {
        // A local fingerprint match alone does not complete login; the server pin comparison
        // decides the result.
        checkPin();
    }

    @Override
    public void onError() {
        // A sensor-level error reports failure but, unlike the server-side failures, leaves
        // fingerprint login enabled.
        if (callback != null) {
            callback.onFail();
        }
        dismiss();
    }

    private void checkPin() {

        JSONObject jsonRequest = new JSONObject();
        String authToken = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
        String email = SMApplication.keyStorage.secureMap.get("KEY_EMAIL");
        String personalIdentityID = SMApplication.keyStorage.secureMap.get("KEY_PERSONAL_IDENTITY_ID");

        // Builds a body shaped as {"auth-info": {authtoken, computername, email}, "message":
        // {identity-id, app-version}}.
        try {
            JSONObject message = new JSONObject();
            message.put("identity-id", personalIdentityID);
            message.put("app-version", CommonUtil.getOSVersion());
            JSONObject authinfo = new JSONObject();
            authinfo.put("authtoken", authToken);
            authinfo.put("computername", "Android - " + CommonUtil.getDeviceName());
            authinfo.put("email", email);
            jsonRequest.put("auth-info", authinfo);
            jsonRequest.put("message", message);
        } catch (JSONException e) {
            // A request that cannot be built is handled like a rejected pin: fingerprint login is
            // disabled and the host is told it failed.
            CommonUtil.setFingerPrintEnabled(getActivity(), false);
            if (callback != null) {
                callback.onFail();
            }
            dismiss();
            return;
        }

        URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/identity/get-centralized-pin/");

        // The JSON text is sent as the body of a POST; the reply arrives in one of the two
        // callback methods below.
        SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");
        sn.setmCallback(new SMNetworkConnectionCallback() {
            @Override
            public void connectionFinished(int connection_tag, byte[] data) {
                JSONObject res = null;
                try {
                    res = new JSONObject(new String(data));
                    int error_code = res.getInt("error-code");

                    // Error code 0 means the server answered normally; any other value disables
                    // fingerprint login and reports failure.
                    if (error_code == 0){
                        String resPin = null;
                        JSONObject msg = res.getJSONObject("message");
                        // If identity-pin is absent, resPin stays null and the check fails; for
                        // example, {"error-code":0,"message":{}} leads to onFail.
                        if(msg.has("identity-pin")){
                            resPin = msg.optString("identity-pin");
                        }

                        String fingerPrintPin = CommonUtil.getPinFingerPrint();
                        // Exact string equality is required, so "1234" and "01234" do not match.
                        if(resPin != null && resPin.equals(fingerPrintPin)){
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            CommonUtil.setFingerPrintEnabled(getActivity(),false);
                            if (callback != null) {
                                callback.onFail();
                            }
                        }
                        // Reached after both a match and a mismatch, so the dialog closes once the
                        // server has answered.
                        dismiss();
                    } else {
                        CommonUtil.setFingerPrintEnabled(getActivity(),false);
                        if (callback != null) {
                            callback.onFail();
                        }
                        dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void connectionFailed(int connection_tag, int status_code, String message) {
                // A network failure is treated like a wrong pin: fingerprint login is turned off
                // before the host is notified.
                CommonUtil.setFingerPrintEnabled(getActivity(),false);
                if (callback != null) {
                    callback.onFail();
                }
                dismiss();
            }
        });

    }

    /**
     * Implemented by the host to learn how the fingerprint-plus-server check ended.
     */
    public interface FingerprintAuthenticationCallback {

        void onSuccess();

        void onFail();
    }

}

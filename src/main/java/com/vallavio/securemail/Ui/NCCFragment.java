/*
 * Settings screen that shows account details, lets the user change logging, proxy, PIN lock and
 * fingerprint options, and unlinks the device. onCreateView wires each switch either to a global
 * flag on SMApplication or to the "PREF_LOCATION" shared preferences. onResume and the permission
 * callback decide whether the fingerprint row is shown. The PIN switch follows an enforced-PIN
 * policy stored as JSON in preferences, and it accepts user changes only when that policy allows
 * overriding. Unlinking builds an unlink request whose callback, on success or failure, clears
 * cookies and local entries through MainActivity.
 */
package com.vallavio.securemail.Ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.securemail.Network.SMHttpBody;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.Pin.PinFragment;
import com.vallavio.securemail.Util.CommonUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NCCFragment extends Fragment {

    /**
     * Read by the PIN listener and by checkForFingerPrint, which shows the fingerprint row only
     * while this switch is checked.
     */
    private Switch pinSwitch;
    /**
     * Row holding the fingerprint switch. Its visibility is set by onCreateView, onResume, the PIN
     * listener and the permission result, and the last call made wins.
     */
    private LinearLayout fingerPrintLayout;
    private Switch finderPrintSwitch;
    private SharedPreferences mSharedPreferences;

    public NCCFragment() {
        // Required empty public constructor
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A result with no entries, as when the request is cancelled, is ignored and leaves the
        // row visible as onResume set it.
        if (requestCode == PinFragment.PERMISSIONS_REQUEST_FINGERPRINT && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkForFingerPrint();
            } else {
                // Without the permission the fingerprint hardware cannot be queried, so the option
                // is hidden.
                fingerPrintLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ncc, container, false);

        fingerPrintLayout = (LinearLayout) rootView.findViewById(R.id.fingerPrintLayout);
        finderPrintSwitch = (Switch) rootView.findViewById(R.id.finderPrintSwitch);

        // The same preference file also stores the logging, proxy and PIN settings written below.
        mSharedPreferences = getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
        String name = mSharedPreferences.getString("KEY_PREF_NAME", "");

        String username = SMApplication.keyStorage.secureMap.get("KEY_USERNAME");

        TextView versionText = (TextView) rootView.findViewById(R.id.versionText);
        versionText.setText("1.5.0.4");

        TextView nccURLText = (TextView) rootView.findViewById(R.id.nccURLText);
        nccURLText.setText(SMApplication.prodURL);

        TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        nameTextView.setText(name);

        TextView emailTextView = (TextView) rootView.findViewById(R.id.emailTextView);
        emailTextView.setText(SMApplication.handleService.email);

        Button unlinkBtn = (Button) rootView.findViewById(R.id.unlinkBtn);
        unlinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlink(true);
            }
        });

        Button logOutKeepCookiesBtn = (Button) rootView.findViewById(R.id.logOutKeepCookiesBtn);
        logOutKeepCookiesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlink(false);
            }
        });

        logOutKeepCookiesBtn.setVisibility(View.GONE);

        Switch logginSwitch = (Switch) rootView.findViewById(R.id.logginSwitch);
        // The initial state comes from the in-memory flag, so the switch and the flag start in
        // agreement.
        logginSwitch.setChecked(SMApplication.enableLogging);
        logginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener toggles the global flag instead of copying isChecked, then persists
                // the new value synchronously with commit() under PREF_LOGGING.
                SMApplication.enableLogging = !SMApplication.enableLogging;
                mSharedPreferences.edit().putBoolean("PREF_LOGGING", SMApplication.enableLogging).commit();
            }
        });

        Switch proxySwitch = (Switch) rootView.findViewById(R.id.proxySwitch);
        proxySwitch.setChecked(SMApplication.enableProxy);
        proxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as logging: toggle the global flag, then persist it under
                // PREF_PROXY.
                SMApplication.enableProxy = !SMApplication.enableProxy;
                mSharedPreferences.edit().putBoolean("PREF_PROXY", SMApplication.enableProxy).commit();
                // connectToServer(false) is invoked only while the service reports isConnected;
                // when disconnected, the change is just stored.
                if(SMApplication.handleService.isConnected){
                    SMApplication.handleService.connectToServer(false);
                }
            }
        });

        pinSwitch = (Switch) rootView.findViewById(R.id.pinSwitch);

        // When this preference is missing or is not valid JSON, parsing throws and jEPin stays
        // null, so both policy flags default to false and the PIN switch is locked off.
        String enforced_pin = mSharedPreferences.getString("PREF_ENFORCED_PIN", "");
        boolean userPin = mSharedPreferences.getBoolean("PREF_USER_PIN", false);
        boolean userPinIsSet = mSharedPreferences.getBoolean("PREF_USER_PIN_IS_SET", false);

        JSONObject jEPin = null;
        try {
            jEPin = new JSONObject(enforced_pin);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        boolean override_enforced = false;
        boolean value_enforced = false;
        if(jEPin != null){
            override_enforced = jEPin.optBoolean("can-override" ,false);
            value_enforced = jEPin.optBoolean("value",false);
        }
        // A non-overridable policy always dictates the state, and an overridable one yields to the
        // user's stored choice once one has been saved. Example:
        // {"can-override":true,"value":false} with PREF_USER_PIN_IS_SET true and PREF_USER_PIN
        // true gives a checked switch.
        if(override_enforced == false){
            pinSwitch.setChecked(value_enforced);
        } else {
            if(userPinIsSet){
                pinSwitch.setChecked(userPin);
            } else {
                pinSwitch.setChecked(value_enforced);
            }
        }

        // The fingerprint row is offered only while the PIN lock is on.
        fingerPrintLayout.setVisibility(pinSwitch.isChecked() ? View.VISIBLE : View.GONE);

        // Final copies let the anonymous listener capture the resolved policy.
        final boolean finalOverride_enforced = override_enforced;
        final boolean finalValue_enforced = value_enforced;
        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the policy cannot be overridden, the switch is forced back to the enforced
                // value and nothing is saved.
                if(!finalOverride_enforced){
                    pinSwitch.setChecked(finalValue_enforced);
                    Toast.makeText(getActivity(),"You are not allowed to change this feature",Toast.LENGTH_SHORT).show();
                } else {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    // Marking the choice as set makes it take precedence over the policy value the
                    // next time the screen is built.
                    editor.putBoolean("PREF_USER_PIN_IS_SET", true);
                    editor.putBoolean("PREF_USER_PIN", isChecked);
                    editor.commit();

                    fingerPrintLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });

        LinearLayout urlLayout = (LinearLayout) rootView.findViewById(R.id.urlLayout);
        urlLayout.setVisibility(View.GONE);

        finderPrintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The fingerprint choice is stored through CommonUtil, and onResume reads it back
                // to set this switch.
                CommonUtil.setFingerPrintEnabled(getActivity(), isChecked);
            }
        });

        return rootView;
    }

    /**
     * Needs API 23 for getSystemService(Class) and FingerprintManager. It is reached only from the
     * API 23 branch of onResume, with USE_FINGERPRINT granted, or after that permission is
     * granted.
     */
    @TargetApi(23)
    private void checkForFingerPrint() {
        boolean fingerPrintEnabled = CommonUtil.isFingerPrintEnabled(getActivity());

        KeyguardManager keyguardManager = getActivity().getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);

        // The row is hidden if the stored fingerprint setting is off, there is no sensor, no
        // finger is enrolled or no secure lock screen exists; otherwise it follows the PIN switch.
        if (fingerPrintEnabled == false || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints() || !keyguardManager.isKeyguardSecure()) {
            fingerPrintLayout.setVisibility(View.GONE);
        } else {
            if (pinSwitch.isChecked()) {
                fingerPrintLayout.setVisibility(View.VISIBLE);
            } else {
                fingerPrintLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume from the value CommonUtil stores.
        finderPrintSwitch.setChecked(CommonUtil.isFingerPrintEnabled(getActivity()));

        // The row is shown first, then hidden below API 23. If the permission is missing, the row
        // stays visible until onRequestPermissionsResult decides.
        fingerPrintLayout.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT < 23) {
            fingerPrintLayout.setVisibility(View.GONE);
        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, PinFragment.PERMISSIONS_REQUEST_FINGERPRINT);
        } else {
            checkForFingerPrint();
        }
    }

    /**
     * deleteCookies is true for the unlink button and false for the hidden log-out button. It is
     * passed unchanged to clearEntries on every path.
     */
    private void unlink(final boolean deleteCookies) {
        String authToken = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
        String email = SMApplication.keyStorage.secureMap.get("KEY_EMAIL");

        // A JSONException while building the request skips the connection setup and clears local
        // entries directly.
        try {
            JSONObject jsonRequest = SMHttpBody.generateRequestJSON("unlink");
            SMHttpBody.addDeviceState(jsonRequest);

            JSONObject authInfo = new JSONObject();
            authInfo.put("authtoken", authToken);
            authInfo.put("computername", "Android - " + CommonUtil.getDeviceName());
            authInfo.put("email", email);

            jsonRequest.put("auth-info", authInfo);

            // The base URL is joined to the path with no separator, so prodURL must end with a
            // slash.
            URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/device/unlink/");

            SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");
            // Both callbacks end in clearEntries, so the local logout happens whether the reply
            // parses, is malformed, or the connection fails.
            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] result) {
                    // The reply is parsed and its error-code is read, but a parse failure is only
                    // logged and does not stop the cleanup.
                    try {
                        JSONObject r = new JSONObject(new String(result));
                        r.getInt("error-code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    clearEntries(deleteCookies);
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    clearEntries(deleteCookies);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();

            clearEntries(deleteCookies);
        }
    }

    /**
     * Records the cookie choice and the email-screen flag on SMApplication, then hands over to
     * MainActivity.clearEntries.
     */
    private void clearEntries(boolean deleteCookies){
        if(deleteCookies){
            CookieManager.getInstance().removeAllCookie();
        }

        SMApplication.logoutWithDeletingCookies = deleteCookies;

        SMApplication.appIsStartedLoadEmailScreen = true;
        MainActivity ma = (MainActivity) getActivity();
        // getActivity() returns null once the fragment is detached, for example when the callback
        // arrives after the user has left; the activity cleanup is then skipped.
        if (ma != null) ma.clearEntries();
    }
}

/*
 * Shows a four-digit PIN pad and finishes the host activity with RESULT_OK when the typed PIN,
 * hashed with SHA-256, matches the PIN digest the server returns from its centralized-PIN
 * endpoint, or when a fingerprint check succeeds. Digits fill four NoImeEditText boxes in order,
 * tracked by currentPosition, and the fourth digit triggers checkPIN. When unlink-after-five-fails
 * is on, each wrong PIN lowers a persisted attempts counter. Reaching zero, or any server error
 * code, calls unlink, which posts to the device-unlink endpoint and then clears local state and
 * finishes with result -99. On Android M and later, onResume asks for the fingerprint permission
 * and, once it is granted, offers a fingerprint dialog backed by FingerCipher.
 */
package com.vallavio.securemail.Ui.Pin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.vallavio.securemail.Network.SMHttpBody;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.Network.SMProgressDialog;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.FingerPrint.FingerCipher;
import com.vallavio.securemail.Ui.FingerPrint.FingerprintAuthenticationDialogFragment;
import com.vallavio.securemail.Ui.NoImeEditText;
import com.vallavio.securemail.Util.CommonUtil;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PinFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code that matches this fragment's permission request to its result in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_FINGERPRINT = 1101;
    /**
     * The four digit boxes in display order; currentPosition indexes the next box to fill and runs
     * from 0 to 4, where 4 means all four are full.
     */
    private ArrayList<NoImeEditText> editList = new ArrayList<>();
    private int currentPosition = 0;
    private SMProgressDialog smProgressDialog;
    private Switch fingerPrintSwitch;
    private LinearLayout fingerPrintLayout;
    /**
     * Full attempt budget that is restored after every successful unlock, both here and in
     * ForgotPinFragment.
     */
    public static final int PIN_FAILED_ATTEMPTS = 5;
    private int mAttemptLeft = 0;
    /**
     * Created once per fragment instance and reused by later fingerprint prompts, so start and
     * initCipher run only the first time.
     */
    private FingerCipher fingerCipher = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code starts the fingerprint flow; a denial leaves the PIN
        // pad as the only way in.
        if (requestCode == PERMISSIONS_REQUEST_FINGERPRINT && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkForFingerPrint();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_pin, container, false);

        smProgressDialog = new SMProgressDialog("Please wait", getActivity());

        // editList is a field that lives as long as the fragment, so it is emptied before the new
        // boxes are added; otherwise boxes from an earlier view would sit at indexes 0 to 3.
        editList.clear();

        fingerPrintSwitch = (Switch) rootView.findViewById(R.id.fingerPrintSwitch);
        fingerPrintLayout = (LinearLayout) rootView.findViewById(R.id.fingerPrintLayout);

        NoImeEditText edit1 = (NoImeEditText) rootView.findViewById(R.id.pinEditText1);
        NoImeEditText edit2 = (NoImeEditText) rootView.findViewById(R.id.pinEditText2);
        NoImeEditText edit3 = (NoImeEditText) rootView.findViewById(R.id.pinEditText3);
        NoImeEditText edit4 = (NoImeEditText) rootView.findViewById(R.id.pinEditText4);

        editList.add(edit1);
        editList.add(edit2);
        editList.add(edit3);
        editList.add(edit4);

        // All ten digit keys and delete go to onClick, which tells them apart by view id.
        rootView.findViewById(R.id.pin1).setOnClickListener(this);
        rootView.findViewById(R.id.pin2).setOnClickListener(this);
        rootView.findViewById(R.id.pin3).setOnClickListener(this);
        rootView.findViewById(R.id.pin4).setOnClickListener(this);
        rootView.findViewById(R.id.pin5).setOnClickListener(this);
        rootView.findViewById(R.id.pin6).setOnClickListener(this);
        rootView.findViewById(R.id.pin7).setOnClickListener(this);
        rootView.findViewById(R.id.pin8).setOnClickListener(this);
        rootView.findViewById(R.id.pin9).setOnClickListener(this);
        rootView.findViewById(R.id.pin0).setOnClickListener(this);
        rootView.findViewById(R.id.pin_del).setOnClickListener(this);

        if (CommonUtil.isUnlinkAfter5Fails(getActivity())) {
            // The persisted count is the one checkPIN lowers after each wrong PIN and every
            // successful unlock sets back to 5.
            mAttemptLeft = CommonUtil.getPinFailedAttempts(getActivity());
        } else {
            // -1: wrong PINs are not counted and never unlink (see checkPIN).
            mAttemptLeft = -1;
        }

        LinearLayout forgotPinLayout = (LinearLayout) rootView.findViewById(R.id.forgotPinLayout);
        forgotPinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the web-based PIN reset; its back button pops the back stack to return
                // here.
                ForgotPinFragment forgotPinFragment = new ForgotPinFragment();
                ((PinActivity)getActivity()).loadFragment(forgotPinFragment, true);
            }
        });
        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkForFingerPrint() {
        // toggle is the saved fingerprint-enabled setting. When it is on, the opt-in row is hidden
        // because fingerprint is already in use; when it is off, the row is shown so the user can
        // opt in on the next correct PIN.
        boolean toggle = CommonUtil.isFingerPrintEnabled(getActivity());
        String storedPin = CommonUtil.getStoredPin();

        if (toggle) {
            fingerPrintLayout.setVisibility(View.GONE);
        } else {
            fingerPrintLayout.setVisibility(View.VISIBLE);
        }

        KeyguardManager keyguardManager =
                getActivity().getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager =
                getActivity().getSystemService(FingerprintManager.class);

        // The prompt appears only if fingerprint is enabled, the hardware exists, a finger is
        // enrolled, the keyguard is secure and a PIN has been stored, which happens after a
        // correct PIN entry.
        if (toggle && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()
                && keyguardManager.isKeyguardSecure() && storedPin.length() != 0) {
            if (fingerCipher == null) {
                fingerCipher = new FingerCipher();
                fingerCipher.start();
                fingerCipher.initCipher();
            }

            FingerprintAuthenticationDialogFragment fragment
                    = new FingerprintAuthenticationDialogFragment();
            // The dialog authenticates through the cipher prepared by FingerCipher, wrapped as the
            // CryptoObject that FingerprintManager expects.
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(fingerCipher.defaultCipher));
            fragment.setCallback(new FingerprintAuthenticationDialogFragment.FingerprintAuthenticationCallback() {
                @Override
                public void onSuccess() {
                    // A successful scan unlocks the same way a correct PIN does: it stamps the
                    // passed time, restores the five attempts and finishes with RESULT_OK.
                    CommonUtil.setPinPassedTime(getActivity());
                    CommonUtil.setPinFailedAttempts(getActivity(), PIN_FAILED_ATTEMPTS);

                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

                @Override
                public void onFail() {
                    // A failed scan runs the whole check again, which shows a fresh dialog over
                    // the same cipher.
                    PinFragment.this.checkForFingerPrint();
                }
            });
            fragment.show(getActivity().getSupportFragmentManager(), "finger");
        } else if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()
                || !keyguardManager.isKeyguardSecure()) {
            fingerPrintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // FingerprintManager and runtime permissions exist only from Android M, so older devices
        // just hide the fingerprint row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.USE_FINGERPRINT}, PERMISSIONS_REQUEST_FINGERPRINT);
            } else {
                checkForFingerPrint();
            }
        } else {
            fingerPrintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finds the fingerprint dialog by the tag it was shown with and dismisses it, so a paused
        // screen keeps no prompt; onResume shows a new one.
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("finger");
        if (f != null) {
            DialogFragment df = (DialogFragment) f;
            df.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // A key press after a full entry, for example while checkPIN's reply is pending, first
        // clears all boxes and starts again at box 0.
        if (currentPosition >= editList.size()) {
            reset();
        }

        switch (v.getId()) {
            case R.id.pin1:
                // Example: with two boxes filled (currentPosition 2), pressing 7 writes 7 into the
                // third box, currentPosition becomes 3 and focus moves to the fourth box.
                editList.get(currentPosition).setText(String.valueOf(1));
                break;
            case R.id.pin2:
                editList.get(currentPosition).setText(String.valueOf(2));
                break;
            case R.id.pin3:
                editList.get(currentPosition).setText(String.valueOf(3));
                break;
            case R.id.pin4:
                editList.get(currentPosition).setText(String.valueOf(4));
                break;
            case R.id.pin5:
                editList.get(currentPosition).setText(String.valueOf(5));
                break;
            case R.id.pin6:
                editList.get(currentPosition).setText(String.valueOf(6));
                break;
            case R.id.pin7:
                editList.get(currentPosition).setText(String.valueOf(7));
                break;
            case R.id.pin8:
                editList.get(currentPosition).setText(String.valueOf(8));
                break;
            case R.id.pin9:
                editList.get(currentPosition).setText(String.valueOf(9));
                break;
            case R.id.pin0:
                editList.get(currentPosition).setText(String.valueOf(0));
                break;
            // Delete clears the last filled box and returns without advancing; at position 0 it
            // does nothing.
            case R.id.pin_del:
                if (currentPosition > 0) {
                    currentPosition = currentPosition - 1;
                    editList.get(currentPosition).setText("");
                    editList.get(currentPosition).requestFocus();
                }
                return;
        }

        currentPosition = currentPosition + 1;
        // The fourth digit makes currentPosition 4 and sends the PIN for checking; currentPosition
        // stays at 4 until reset.
        if (currentPosition == editList.size()) {
            checkPIN();
        } else {
            editList.get(currentPosition).requestFocus();
        }
    }

    /**
     * Empties every box and puts currentPosition and focus back on the first box.
     */
    private void reset() {
        for (EditText text : editList) {
            text.setText("");
            currentPosition = 0;
            editList.get(currentPosition).requestFocus();
        }
    }

    /**
     * Joins the boxes in order, e.g. boxes 1, 2, 3, 4 give "1234"; an empty box adds nothing.
     */
    private String getEnteredPIN() {
        StringBuilder build = new StringBuilder();
        for (EditText editText : editList) {
            build.append(editText.getText());
        }
        return build.toString();
    }

    /**
     * The request body carries no PIN. The server returns its stored PIN value in identity-pin,
     * and the typed PIN is hashed with CommonUtil.sha256 and compared locally.
     */
    private void checkPIN() {
        smProgressDialog.show();

        String authToken = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
        String email = SMApplication.keyStorage.secureMap.get("KEY_EMAIL");
        String personalIdentityID = SMApplication.keyStorage.secureMap.get("KEY_PERSONAL_IDENTITY_ID");

        JSONObject jsonRequest = new JSONObject();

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

            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] data) {
                    // The progress dialog shown at the top of checkPIN is removed before the reply
                    // is handled, on success and on failure alike.
                    smProgressDialog.removeAlert();
                    try {
                        JSONObject res = new JSONObject(new String(data));
                        int errorCode = res.getInt("error-code");
                        if (errorCode == 0) {
                            JSONObject msg = res.getJSONObject("message");
                            String resPin = null;
                            if (msg.has("identity-pin"))
                                resPin = msg.optString("identity-pin");

                            String input = getEnteredPIN();

                            // On a match, the server digest rather than the typed digits is what
                            // gets stored, and it is also saved for fingerprint unlock when the
                            // switch is on.
                            if (resPin != null && resPin.equals(CommonUtil.sha256(input))) {
                                if (fingerPrintSwitch.isChecked()) {
                                    CommonUtil.setPinFingerPrint(resPin);
                                    CommonUtil.setFingerPrintEnabled(getActivity(), true);
                                }

                                CommonUtil.setPinPassedTime(getActivity());
                                CommonUtil.setPinFailedAttempts(getActivity(), PIN_FAILED_ATTEMPTS);
                                CommonUtil.storePin(resPin);
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();

                            } else {
                                String message = getString(R.string.incorect_pin);
                                // Example: with mAttemptLeft at 3, the toast ends in "2 attempts
                                // left" and the counter drops to 2 and is saved. At 2 the toast
                                // says 1, the counter becomes 1 and the last-attempt warning
                                // shows. At 1 there is no count toast, the counter becomes 0 and
                                // unlink runs. At -1 nothing is shown or counted.
                                if (mAttemptLeft > 1) {
                                    message = message + " " + String.valueOf(mAttemptLeft - 1) + " attempts left";
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                                reset();
                                if (mAttemptLeft != -1) {
                                    mAttemptLeft = mAttemptLeft - 1;
                                    CommonUtil.setPinFailedAttempts(getActivity(), mAttemptLeft);
                                    if (mAttemptLeft == 1) {
                                        Toast.makeText(getActivity(), "You have last attempt before unlink.", Toast.LENGTH_LONG).show();
                                    }
                                    if (mAttemptLeft == 0) {
                                        unlink();
                                    }
                                }
                            }
                        } else {
                            // Any non-zero error code from the PIN lookup unlinks the device at
                            // once, without using attempts.
                            unlink();
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is only logged; the boxes keep their
                        // digits, so the next key press resets them.
                        e.printStackTrace();
                    }
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    smProgressDialog.removeAlert();
                    // A failed connection uses no attempt; the boxes stay full until the next key
                    // press clears them.
                    Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            smProgressDialog.removeAlert();
        }
    }

    /**
     * Builds the body with SMHttpBody plus device state and the same auth-info fields. Every
     * outcome, including a failed request or an unreadable reply, ends in clearEntries.
     */
    private void unlink() {
        String authToken = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
        String email = SMApplication.keyStorage.secureMap.get("KEY_EMAIL");

        try {
            JSONObject jsonRequest = SMHttpBody.generateRequestJSON("unlink");
            SMHttpBody.addDeviceState(jsonRequest);
            JSONObject authInfo = new JSONObject();
            authInfo.put("authtoken", authToken);
            authInfo.put("computername", "Android - " + CommonUtil.getDeviceName());
            authInfo.put("email", email);

            jsonRequest.put("auth-info", authInfo);

            URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/device/unlink/");
            SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");

            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] data) {
                    try {
                        JSONObject res = new JSONObject(new String(data));
                        int errorCode = res.getInt("error-code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The reply content does not change what happens next; local state is cleared
                    // either way.
                    clearEntries();
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    clearEntries();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            clearEntries();
        }
    }

    /**
     * Removes all WebView cookies, sets the two application flags, calls CommonUtil.unlink, and
     * records UNLINK_HAPPENS in the PREF_LOCATION preferences. It then finishes with result code
     * -99, which differs from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    private void clearEntries() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        SMApplication.logoutWithDeletingCookies = true;

        SMApplication.appIsStartedLoadEmailScreen = true;

        CommonUtil.unlink(getActivity());
        SharedPreferences pref = getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
        pref.edit().putBoolean("UNLINK_HAPPENS", true).apply();
        getActivity().setResult(-99);
        getActivity().finish();
    }
}

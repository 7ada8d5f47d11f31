/*
 * Runs the first login step: the user enters an email, picks the production or PPE server and taps
 * next, and the fragment asks the organization get-info endpoint which organization owns the
 * address and whether it supports SSO. The reply reaches the host through
 * CheckLoginFragmentCallback.onServer in one of two ways. Either it goes there directly, or, when
 * both SSO and password are allowed, it waits until the user presses one of two buttons that
 * replace the next button. orgName and orgID are filled from the reply and reused by those
 * buttons, which only become visible after a successful reply. The host sets the callback with
 * setmCallback and routes back presses to allowToExit so the choice panel can be closed first.
 */
package com.vallavio.securemail.Ui.Login;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.securemail.Network.SMHttpBody;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.Network.SMProgressDialog;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.SMEditText;
import com.vallavio.securemail.Util.CommonUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLoginFragment extends Fragment {

    /**
     * Receives the outcome of this step. It is set by the host through setmCallback and read both
     * by the choice buttons and by the reply handler, which does nothing when it is null.
     */
    private CheckLoginFragmentCallback mCallback;
    private SMEditText emailField;
    private LinearLayout siteLayout, ssoLayout;
    private TextView errorText;
    private Button nextBtn, ssoBtn, passwordBtn;
    private RadioButton radio_production, radio_ppe;
    /**
     * Organization name and id from the last successful get-info reply; null until such a reply
     * arrives.
     */
    private String orgName, orgID;

    public void setmCallback(CheckLoginFragmentCallback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_check_login, container, false);

        radio_production = (RadioButton) rootView.findViewById(R.id.radio_production);
        radio_ppe = (RadioButton) rootView.findViewById(R.id.radio_ppe);
        LinearLayout serverUrlLayout = (LinearLayout) rootView.findViewById(R.id.serverUrlLayout);

        // The server URL row stays hidden and production is preselected, so unless the user
        // switches, requests go to SMApplication.URLProduction.
        serverUrlLayout.setVisibility(View.GONE);
        radio_production.setChecked(true);

        errorText = (TextView) rootView.findViewById(R.id.errorText);

        siteLayout = (LinearLayout) rootView.findViewById(R.id.siteLayout);
        siteLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-site.example/"));
                startActivity(browserIntent);
            }
        });

        emailField = (SMEditText) rootView.findViewById(R.id.emailField);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // While focused the underline is tinted blue, and on leaving it returns to the
                    // accent colour, which also replaces any error tint set by the next button.
                    emailField.getBackground().setColorFilter(getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_IN);
                } else {
                    emailField.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                }
            }
        });

        ssoLayout = (LinearLayout) rootView.findViewById(R.id.ssoLayout);
        ssoBtn = (Button) rootView.findViewById(R.id.ssoBtn);
        passwordBtn = (Button) rootView.findViewById(R.id.passwordBtn);
        // The SSO/password choice stays hidden until a reply reports SSO support without making it
        // the only method.
        ssoLayout.setVisibility(View.GONE);

        ssoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SSO chosen: status 0, the org fields from the reply, ssoLogin true so the host
                // opens the SSO step, and ssoLoginIsAvailable true.
                mCallback.onServer(0, emailField.getText().toString().trim(), orgName, orgID, true, true);
            }
        });

        passwordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password chosen: same values but ssoLogin false, so the host opens the password
                // step while still being told SSO is available.
                mCallback.onServer(0, emailField.getText().toString().trim(), orgName, orgID, false, true);
            }
        });

        nextBtn = (Button) rootView.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Empty and malformed addresses get the same treatment: the error text appears,
                // the field is tinted with the error colour and no request is built.
                if (emailField.getText().toString().trim().length() == 0) {
                    errorText.setVisibility(View.VISIBLE);
                    emailField.getBackground().setColorFilter(getResources().getColor(R.color.colorError), PorterDuff.Mode.SRC_IN);
                } else if (!CommonUtil.isEmailValid(emailField.getText().toString().trim())) {
                    errorText.setVisibility(View.VISIBLE);
                    emailField.getBackground().setColorFilter(getResources().getColor(R.color.colorError), PorterDuff.Mode.SRC_IN);
                } else {
                    // The radio choice sets the shared base URL in SMApplication.prodURL, which
                    // the request URL below is built from, and stores it under KEY_PREF_URL in
                    // PREF_LOCATION.
                    if (radio_ppe.isChecked())
                        SMApplication.prodURL = SMApplication.URLPPE;
                    else
                        SMApplication.prodURL = SMApplication.URLProduction;
                    getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE).edit().putString("KEY_PREF_URL", SMApplication.prodURL).apply();

                    // The wait dialog is removed in both connection callbacks.
                    final SMProgressDialog sp = new SMProgressDialog("Please wait", getActivity());
                    sp.show();

                    try {
                        JSONObject jsonRequest = SMHttpBody.generateRequestJSON("organization/get-info/");
                        SMHttpBody.addDeviceState(jsonRequest);

                        // The device and email fields go into the message object made by
                        // generateRequestJSON; getJSONObject throws JSONException if that object
                        // is absent.
                        JSONObject message = jsonRequest.getJSONObject("message");
                        message.put("computername", "Android - " + CommonUtil.getDeviceName());
                        message.put("email-address", emailField.getText().toString().trim());
                        message.put("name", "Name");
                        message.put("platform", "Android");
                        message.put("os-version", CommonUtil.getOSVersion());

                        URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/organization/get-info/");
                        SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");
                        sn.setmCallback(new SMNetworkConnectionCallback() {
                            @Override
                            public void connectionFinished(int tag, byte[] data) {
                                sp.removeAlert();

                                try {
                                    if (mCallback != null) {
                                        // The body is decoded with the platform default charset. A
                                        // non-JSON body or a missing error-code raises
                                        // JSONException, which ends in the toast below.
                                        JSONObject res = new JSONObject(new String(data));
                                        int errorCode = res.getInt("error-code");

                                        if (errorCode == 0) {
                                            JSONObject msg = res.getJSONObject("message");
                                            orgName = msg.getString("organization-name");
                                            orgID = msg.getString("organization-id");
                                            boolean sso = msg.getBoolean("support-sso");
                                            // optBoolean yields false when allow-only-sso is
                                            // absent, so such a reply counts as allowing password
                                            // login.
                                            boolean onlySSO = msg.optBoolean("allow-only-sso");

                                            // Example cases. support-sso false goes straight to
                                            // the password step. support-sso true with
                                            // allow-only-sso false shows the choice and waits for
                                            // a button. allow-only-sso true passes support-sso as
                                            // ssoLogin, so true/true goes straight to SSO.
                                            // ssoLoginIsAvailable is false on every direct path.
                                            if (!onlySSO) {
                                                if (!sso)
                                                    mCallback.onServer(errorCode, emailField.getText().toString().trim(), orgName, orgID, sso, false);
                                                else {
                                                    // Let the user choose between SSO and password login
                                                    nextBtn.setVisibility(View.GONE);
                                                    ssoLayout.setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                mCallback.onServer(errorCode, emailField.getText().toString().trim(), orgName, orgID, sso, false);
                                            }
                                        } else {
                                            // A non-zero error code passes empty org fields, which
                                            // the host treats as an unknown account.
                                            mCallback.onServer(errorCode, emailField.getText().toString().trim(), "", "", false, false);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void connectionFailed(int tag, int statusCode, String errorMessage) {
                                sp.removeAlert();
                                // Transport failures show the same toast as an unparsable reply;
                                // the status code and message are not shown to the user.
                                Toast.makeText(getActivity(), "Problem with the server", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Returns true when the next button is showing, so the back press may proceed. Otherwise it
     * collapses the SSO/password choice back to the next button and returns false, so that press
     * only closes the choice.
     */
    public boolean allowToExit() {

        boolean isExit = false;
        if (nextBtn.getVisibility() == View.VISIBLE) {
            isExit = true;
        } else {
            nextBtn.setVisibility(View.VISIBLE);
            ssoLayout.setVisibility(View.GONE);
        }

        return isExit;
    }

    /**
     * statusCode is the server error code (0 from the buttons), ssoLogin selects the SSO step, and
     * ssoLoginIsAvailable is true only when the user picked from the two-button panel.
     */
    public interface CheckLoginFragmentCallback {
        public void onServer(int statusCode, String email, String orgName, String orgID, boolean ssoLogin, boolean ssoLoginIsAvailable);
    }
}

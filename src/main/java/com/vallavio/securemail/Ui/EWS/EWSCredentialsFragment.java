/*
 * Collects an email address and password, stores them on the application-wide HandleService and
 * asks it to connect to a fixed hosted EWS endpoint. The form is prefilled from the service's
 * current values. If the service has no email, it falls back to the email kept in secure key
 * storage. A status callback registered on the service reports the outcome on the UI thread. On
 * failure it shows a toast; on success it toggles sharing, shows a confirmation and forwards
 * onConnect to the parent's callback.
 */
package com.vallavio.securemail.Ui.EWS;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.EWS.ServiceType;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.SMEditText;
import com.vallavio.securemail.Util.CommonUtil;

public class EWSCredentialsFragment extends Fragment {

    private SMEditText passwordField, emailField;
    private HandleService handleService;
    private Button connectBtn;
    /**
     * Set by the parent ExchangeFragment; when it is null, a successful connection is only
     * toasted.
     */
    public ExchangeFragment.ExchangeFragmentCallback mCallback;
    public EWSCredentialsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ews_credentials, container, false);

        handleService = SMApplication.handleService;
        // Registered on every view creation so the shared service reports its connection status
        // back to this form.
        handleService.setmCallback(new HandleService.HandleServiceCallback() {
            @Override
            public void onStatus() {
                // Shows again the button hidden before the connect request, letting the user retry
                // after either outcome.
                connectBtn.setVisibility(View.VISIBLE);
                // The status may arrive after the fragment is detached; then getActivity() is null
                // and nothing is shown.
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

        passwordField = (SMEditText)rootView.findViewById(R.id.paswdField);
        emailField = (SMEditText)rootView.findViewById(R.id.emailField);
        passwordField.setText(handleService.password);
        emailField.setText(handleService.email);
        // The stored email is used only when the service holds none, for example before any
        // connection attempt in this session.
        if(CommonUtil.isEmpty(handleService.email))
            emailField.setText(SMApplication.keyStorage.getSecureValue("KEY_EMAIL"));

        connectBtn = (Button)rootView.findViewById(R.id.connectBtn);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure: a type must be chosen, both
                // fields must be non-blank after trimming, then the email must pass the format
                // check.
                if(handleService.serviceType == ServiceType.noType){
                    Toast.makeText(getActivity(), "Select type", Toast.LENGTH_SHORT).show();
                }else if(passwordField.getText().toString().trim().length() == 0 || emailField.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(), "Enter your credentials", Toast.LENGTH_SHORT).show();
                }else if(!CommonUtil.isEmailValid(emailField.getText().toString().trim())){
                    Toast.makeText(getActivity(), "Enter a valid email address", Toast.LENGTH_SHORT).show();
                }else {
                    handleService.email = emailField.getText().toString().trim();
                    handleService.password = passwordField.getText().toString().trim();
                    handleService.serviceUrl = "https://outlook.office365.com/ews/exchange.asmx";
                    // Hidden so the request can't be sent twice while waiting; onStatus makes it
                    // visible again.
                    connectBtn.setVisibility(View.INVISIBLE);
                    handleService.connectToServer(true);
                }

            }
        });

        return rootView;
    }
}

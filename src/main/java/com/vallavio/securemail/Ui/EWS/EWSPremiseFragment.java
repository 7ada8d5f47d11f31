/*
 * Collects settings for an on-premises Exchange server: URL, domain, username, password and an
 * optional user agent. It stores them on the shared HandleService and either connects directly or
 * asks the service to discover the URL. Both actions hide both buttons until the service's status
 * callback shows them again. When the type is on-premise, that callback copies the service URL
 * back into its field, so a discovered address becomes visible. It then reports success or failure
 * like the other EWS forms.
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

public class EWSPremiseFragment extends Fragment {
    private SMEditText passwordField, serviceUrlField, domainField, usernameField, useragentField;
    private HandleService handleService;
    private Button connectBtn, discoverBtn;
    public ExchangeFragment.ExchangeFragmentCallback mCallback;
    public EWSPremiseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ews_premise, container, false);
        handleService = SMApplication.handleService;
        handleService.setmCallback(new HandleService.HandleServiceCallback() {
            @Override
            public void onStatus() {
                // Both buttons were hidden by whichever action started the request; they reappear
                // for either outcome.
                discoverBtn.setVisibility(View.VISIBLE);
                connectBtn.setVisibility(View.VISIBLE);
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After discovery the service holds the found URL, which is shown here
                            // for review or editing.
                            if(handleService.serviceType == ServiceType.onPremise)
                                serviceUrlField.setText(handleService.serviceUrl);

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
        serviceUrlField = (SMEditText)rootView.findViewById(R.id.serverUrlField);
        domainField = (SMEditText)rootView.findViewById(R.id.domainField);
        usernameField = (SMEditText)rootView.findViewById(R.id.usernameField);
        useragentField = (SMEditText)rootView.findViewById(R.id.useragentField);
        // Domain and username are not prefilled; only password, URL and user agent come from the
        // service.
        passwordField.setText(handleService.password);
        serviceUrlField.setText(handleService.serviceUrl);
        useragentField.setText(handleService.userAgent);
        connectBtn = (Button)rootView.findViewById(R.id.connectBtn);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation stops at the first failing check, in this order: type, password, URL,
                // domain, username, with each field compared after trimming.
                if(handleService.serviceType == ServiceType.noType){
                    Toast.makeText(getActivity(), "Select type", Toast.LENGTH_SHORT).show();
                }else if(passwordField.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(), "Enter the password", Toast.LENGTH_SHORT).show();
                }else if(serviceUrlField.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(), "Enter the Service url", Toast.LENGTH_SHORT).show();
                }else if(domainField.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(), "Enter the Domain", Toast.LENGTH_SHORT).show();
                }else if(usernameField.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(), "Enter the Username", Toast.LENGTH_SHORT).show();
                }
                else {
                    // A blank user-agent field leaves the service's current value in place.
                    if(useragentField.getText().toString().trim().length() != 0)
                        handleService.userAgent = useragentField.getText().toString().trim();

                    handleService.domain = domainField.getText().toString();
                    String serverUrl = serviceUrlField.getText().toString();
                    if(serverUrl.contains("https://"))
                        handleService.serviceUrl = serverUrl;
                    else
                        handleService.serviceUrl = "https://" + serverUrl +"/ews/exchange.asmx";
                    handleService.username = usernameField.getText().toString();
                    handleService.password = passwordField.getText().toString().trim();


                    discoverBtn.setVisibility(View.INVISIBLE);
                    connectBtn.setVisibility(View.INVISIBLE);
                    handleService.connectToServer(true);
                }
            }
        });

        discoverBtn = (Button)rootView.findViewById(R.id.discoverBtn);
        discoverBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Discovery needs no URL or selected type, only password, domain and username,
                // checked in that order.
                if(passwordField.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(), "Enter the password", Toast.LENGTH_SHORT).show();
                }else if(domainField.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(), "Enter the Domain", Toast.LENGTH_SHORT).show();
                }else if(usernameField.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(), "Enter the Username", Toast.LENGTH_SHORT).show();
                }
                else {
                    if(useragentField.getText().toString().trim().length() != 0)
                        handleService.userAgent = useragentField.getText().toString().trim();

                    handleService.domain = domainField.getText().toString();
                    handleService.username = usernameField.getText().toString();
                    handleService.password = passwordField.getText().toString().trim();

                    discoverBtn.setVisibility(View.INVISIBLE);
                    connectBtn.setVisibility(View.INVISIBLE);
                    // The result comes back through onStatus, which fills the URL field for an
                    // on-premise type.
                    handleService.discoverServiceUrl();
                }

            }
        });
        Button agentBtn = (Button)rootView.findViewById(R.id.agentBtn);
        agentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the field with a fixed desktop browser identification string; it takes
                // effect only when Connect or Discover is pressed.
                useragentField.setText("Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0) like Gecko");
            }
        });
        return rootView;
    }
}

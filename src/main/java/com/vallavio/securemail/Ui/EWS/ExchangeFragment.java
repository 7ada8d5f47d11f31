/*
 * Hosts the EWS setup screens as three child fragments stacked in one container. It shows either
 * the hosted sign-in form or the on-premises form, according to the service type on the shared
 * HandleService. A pair of radio buttons switches the type, clears the stored service URL and
 * swaps the visible child. The parent's connect callback is pushed into every child both when it
 * is set and whenever the view is built. That way a successful connection in any form reaches the
 * same listener.
 */
package com.vallavio.securemail.Ui.EWS;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.EWS.ServiceType;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.Login.SSOLoginFragment;

public class ExchangeFragment extends Fragment {
    private HandleService handleService;
    /**
     * Created with the parent; replaced by the instances the child manager already holds when the
     * view is rebuilt.
     */
    private EWSPremiseFragment ewsPremiseFragment = new EWSPremiseFragment();
    private EWSCredentialsFragment ewsCredentialsFragment = new EWSCredentialsFragment();
    private EWSOauthFragment ewsOauthFragment = new EWSOauthFragment();
    private RadioButton radio_office, radio_premise;
    private boolean ssoLogin = false;

    private ExchangeFragmentCallback mCallback;
    public ExchangeFragment() {

    }

    /**
     * May be called before or after the view exists; copying to the children here covers the first
     * case, and onCreateView repeats it for restored children.
     */
    public void setmCallback(ExchangeFragmentCallback mCallback) {
        this.mCallback = mCallback;
        if(ewsCredentialsFragment != null){
            ewsCredentialsFragment.mCallback = mCallback;
        }
        if(ewsPremiseFragment != null){
            ewsPremiseFragment.mCallback = mCallback;
        }
        if(ewsOauthFragment != null){
            ewsOauthFragment.mCallback = mCallback;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exchange, container, false);

        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
        // True when a non-empty SSO token is stored in these preferences.
        ssoLogin = mSharedPreferences.getString(SSOLoginFragment.KEY_PREF_SECUREMAIL_SSO_TOKEN, "").length() > 0;
        handleService = SMApplication.handleService;

        radio_office = (RadioButton)rootView.findViewById(R.id.radio_office);

        radio_premise = (RadioButton)rootView.findViewById(R.id.radio_premise);

        // A recreated view (back from the back stack, or restored after a configuration change)
        // takes the children already added instead of adding them a second time.
        if (getChildFragmentManager().findFragmentByTag("Premise") != null) {
            ewsCredentialsFragment = (EWSCredentialsFragment) getChildFragmentManager().findFragmentByTag("Credentials");
            ewsOauthFragment = (EWSOauthFragment) getChildFragmentManager().findFragmentByTag("Oauth");
            ewsPremiseFragment = (EWSPremiseFragment) getChildFragmentManager().findFragmentByTag("Premise");
        }

        // Re-applied because restored children are different objects that never received the
        // callback.
        ewsCredentialsFragment.mCallback = mCallback;
        ewsPremiseFragment.mCallback = mCallback;
        ewsOauthFragment.mCallback = mCallback;

        radio_office.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });


        radio_premise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        // Adds the three children only when the child manager holds none yet; all share one
        // container, so visibility is managed with hide and show rather than replace.
        if (getChildFragmentManager().findFragmentByTag("Premise") == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.ewsMainLayout, ewsCredentialsFragment, "Credentials")
                    .add(R.id.ewsMainLayout, ewsOauthFragment, "Oauth")
                    .add(R.id.ewsMainLayout, ewsPremiseFragment, "Premise")
                    .commit();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the radio buttons and the visible child with the service type; any type other than
        // Office365, including noType, shows the on-premises form.
        if(handleService.serviceType == ServiceType.Office365) {
            radio_premise.setChecked(false);
            radio_office.setChecked(true);
            getChildFragmentManager().beginTransaction()
                    .hide(ewsCredentialsFragment)
                    .show(ewsOauthFragment)
                    .hide(ewsPremiseFragment)
                    .commit();
        }else {
            radio_premise.setChecked(true);
            radio_office.setChecked(false);
            getChildFragmentManager().beginTransaction()
                    .hide(ewsCredentialsFragment)
                    .hide(ewsOauthFragment)
                    .show(ewsPremiseFragment)
                    .commit();
        }
    }
    /**
     * Called from both radio listeners; acts only if the clicked button is checked after the
     * click.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_office:
                if (checked) {
                    handleService.serviceType = ServiceType.Office365;
                    // Cleared so a URL set for one server type is not carried over to the other;
                    // each form sets a new one before connecting.
                    handleService.serviceUrl = "";
                    getChildFragmentManager().beginTransaction()
                            .hide(ewsCredentialsFragment)
                            .show(ewsOauthFragment)
                            .hide(ewsPremiseFragment)
                            .commit();

                }
                break;
            case R.id.radio_premise:
                if (checked) {
                    handleService.serviceType = ServiceType.onPremise;
                    handleService.serviceUrl = "";
                    getChildFragmentManager().beginTransaction()
                            .hide(ewsCredentialsFragment)
                            .hide(ewsOauthFragment)
                            .show(ewsPremiseFragment)
                            .commit();
                }
                break;
        }
    }

    /**
     * Implemented by the host; the child forms call onConnect once the service reports a
     * successful connection.
     */
    public interface ExchangeFragmentCallback {
        void onConnect();
    }

}

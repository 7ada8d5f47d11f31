/*
 * Validates the stored auth token with the server, then stores the returned identity keys, audit
 * server URL and server key. If any policy version from the server differs from the saved one,
 * getPolicy fetches the policies, saves the matching organization's settings to preferences, and
 * may start TemplateService. Results go out as local broadcasts: "RESET_PIN_STATUS" when the start
 * intent sets PARAM_PIN, otherwise "TemplatesStatus", plus "TOKENHASEXPIRE" on error code 11.
 * Token, email, organization ID and saved version are read once in onCreate and shared by both
 * requests. Every completed path ends with close(), which stops the service.
 */
package com.vallavio.securemail.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.vallavio.securemail.Network.SMHttpBody;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Util.CommonUtil;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateTokenService extends Service {

    //region Global Variables

    public static String PARAM_PIN = "PARAM_PIN";
    private boolean forPin = false;
    private SharedPreferences mSharedPreferences;
    private String authToken;
    private String email;
    private String orgIdentityID;
    /**
     * The policy version saved by an earlier run, compared with the server's list and later with
     * the newly fetched version.
     */
    private String oldVersion;

    //endregion

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs once per service instance, so a later start of an instance that is still
        // running reuses these values.
        mSharedPreferences = getSharedPreferences("PREF_LOCATION", MODE_PRIVATE);
        authToken = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
        email = SMApplication.keyStorage.secureMap.get("KEY_EMAIL");
        orgIdentityID = SMApplication.keyStorage.secureMap.get("KEY_ORG_IDENTITY_ID");
        oldVersion = mSharedPreferences.getString("KEY_PREF_VERSION", "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a token no request is made and no broadcast is sent; the service just stops.
        if (authToken == null || authToken.length() == 0) {
            close();
        } else {
            try {

            forPin = intent.getBooleanExtra(PARAM_PIN, false);

            // The validate request uses the shared envelope with device state added, plus an
            // auth-info block of token, device name and email.
            JSONObject jsonRequest = SMHttpBody.generateRequestJSON("ValidateToken");
            SMHttpBody.addDeviceState(jsonRequest);
            JSONObject authInfo = new JSONObject();
            authInfo.put("authtoken", authToken);
            authInfo.put("computername", "Android - " + CommonUtil.getDeviceName());
            authInfo.put("email", email);
            jsonRequest.put("auth-info", authInfo);

            URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/device/validate-token/");

            SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");
            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] response) {
                    try {

                        // The response bytes are decoded with the platform default charset; a body
                        // that is not JSON or lacks "error-code" throws and reaches the catch,
                        // which stops the service.
                        JSONObject res = new JSONObject(new String(response));

                        int errorCode = res.getInt("error-code");

                        Log.d("response", res.toString());

                        if (errorCode == 0) {

                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append("Looking for identity that has orgID = " + orgIdentityID);
                            stringBuffer.append("\n\n");

                            JSONObject messageJSONObject = res.getJSONObject("message");
                            JSONArray identities = messageJSONObject.getJSONArray("identities");

                            stringBuffer.append("All available identities:\n\n");

                            // Identity keys are added for the current organization identity before
                            // the other security values are stored.
                            SMApplication.keyStorage.addKeys(identities, orgIdentityID);


                            String auditServerUrl = messageJSONObject.getString("auditing-server-url");
                            SMApplication.keyStorage.setSecureValue("KEY_AUDIT_SERVER_URL", auditServerUrl);

                            JSONObject serverKeyJson = messageJSONObject.getJSONObject("server-key");
                            SMApplication.keyStorage.addServerKey(serverKeyJson);

                            JSONArray versionsJson = messageJSONObject.getJSONArray("policies");

                            boolean versionDoesNotExist = false;


                            // The flag becomes true as soon as any listed version differs from the
                            // saved one: with saved "3", ["3"] gives false, ["3","4"] gives true
                            // at index 1, and an empty list gives false.
                            for (int i = 0; i < versionsJson.length(); i++) {

                                String version = versionsJson.getString(i);

                                if (!oldVersion.equals(version)) {
                                    versionDoesNotExist = true;
                                    break;
                                }

                            }


                            // On this path getPolicy takes over broadcasting and stopping, so the
                            // service is not closed here.
                            if (versionDoesNotExist) {
                                getPolicy();
                            } else {

                                if (!forPin) {
                                LocalBroadcastManager.getInstance(ValidateTokenService.this).sendBroadcast(new Intent("TemplatesStatus"));
                                } else {
                                    LocalBroadcastManager.getInstance(ValidateTokenService.this).sendBroadcast(new Intent("RESET_PIN_STATUS"));

                                }

                                ValidateTokenService.this.close();
                            }

                        } else if (errorCode == 11) {
                            clearEntries();
                        } else {
                            ValidateTokenService.this.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ValidateTokenService.this.close();
                    }
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    ValidateTokenService.this.close();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ValidateTokenService.this.close();
        }

        }

        // START_NOT_STICKY means the system does not restart the service on its own if it is
        // killed before finishing.
        return Service.START_NOT_STICKY;
    }

    /**
     * Clears nothing itself; it only sends "TOKENHASEXPIRE" and stops the service.
     */
    private void clearEntries() {
        LocalBroadcastManager.getInstance(ValidateTokenService.this).sendBroadcast(new Intent("TOKENHASEXPIRE"));

        close();
    }

    /**
     * Unlike the validate request, this body has only auth-info and an empty message object, with
     * no generated envelope or device state.
     */
    private void getPolicy() {
        JSONObject jsonRequest = new JSONObject();

        try {
            JSONObject message = new JSONObject();
            JSONObject authInfo = new JSONObject();

            authInfo.put("authtoken", authToken);
            authInfo.put("computername", "Android - " + CommonUtil.getDeviceName());
            authInfo.put("email", email);

            jsonRequest.put("auth-info", authInfo);
            jsonRequest.put("message", message);

            URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/policy/get/");

            SMNetworkConnection sn = new SMNetworkConnection(url, jsonRequest.toString(), null, "POST");
            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] response) {
                    try {
                        JSONObject res = new JSONObject(new String(response));
                        int errorcode = res.getInt("error-code");

                        if (errorcode == 0) {

                            JSONObject msg = res.getJSONObject("message");
                            JSONArray policies = msg.getJSONArray("policies");

                            String templateUrl = null;
                            String version = null;
                            JSONObject esm = null;
                            JSONObject pt = null;
                            JSONObject ms = null;
                            JSONObject enforced_pin = null;

                            // Only policies whose non-empty organization ID matches the stored one
                            // are read; if several match, values from later ones overwrite earlier
                            // ones.
                            for (int i = 0; i < policies.length(); i++) {
                                JSONObject jo = policies.getJSONObject(i);
                                String joOrgID  = jo.optString("organization-identity-id", "");
                                if (joOrgID.equals(orgIdentityID) && joOrgID.length() != 0) {
                                    // A matching policy without a "secure-email" array throws to
                                    // the outer catch, so no preferences are written and the
                                    // service stops.
                                    JSONArray sm = jo.getJSONArray("secure-email");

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

                                    // The corporate section is optional: if it is missing or
                                    // malformed, the error is only printed and parsing of the
                                    // policy continues.
                                    try {
                                        JSONArray corporate = jo.getJSONArray("corporate");
                                        for (int j = 0; j < corporate.length(); j++) {
                                            JSONObject temp = corporate.getJSONObject(j);
                                            if (temp.has("enforce-pin-mobile")) {
                                                enforced_pin = temp.getJSONObject("enforce-pin-mobile");
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The template URL comes from the resource whose name equals
                                    // SMApplication.resourceName; if several match, the last one
                                    // wins.
                                    JSONArray resourceArray = jo.getJSONArray("resources");

                                    for (int k = 0; k < resourceArray.length(); k++) {
                                        JSONObject resource = resourceArray.getJSONObject(k);
                                        String name = resource.getString("name");
                                        if (name.equals(SMApplication.resourceName)) {
                                            templateUrl = resource.getString("url");
                                        }
                                    }
                                    version = jo.getString("version");
                                }
                            }

                            // A missing value is stored as an empty string, which clears the old
                            // setting; for example, with no matching policy KEY_PREF_TEMPLATE
                            // becomes "" and TemplateService then downloads nothing.
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString("KEY_PREF_SECUREMAIL", esm != null ? esm.toString() : "");
                            editor.putString("KEY_PREF_SECUREMAIL_PPROVIDERTYPE", pt != null ? pt.toString() : "");
                            editor.putString("KEY_PREF_SECUREMAIL_MS", ms != null ? ms.toString() : "");
                            editor.putString("PREF_ENFORCED_PIN", enforced_pin != null ? enforced_pin.toString() : "");
                            editor.putString("KEY_PREF_VERSION", version != null ? version : "");
                            editor.putString("KEY_PREF_TEMPLATE", templateUrl != null ? templateUrl : "");
                            editor.apply();

                            // The flag is cleared before the broadcast, so listeners treat
                            // templates as absent until TemplateService finishes and broadcasts
                            // again.
                            if (version != null && !oldVersion.equals(version)) {
                                SMApplication.templateFolderDoesExist = false;

                                if (!forPin) {
                                    LocalBroadcastManager.getInstance(ValidateTokenService.this).sendBroadcast(new Intent("TemplatesStatus"));
                                } else {
                                    LocalBroadcastManager.getInstance(ValidateTokenService.this).sendBroadcast(new Intent("RESET_PIN_STATUS"));

                                }

                                // apply() updates the in-memory preferences at once, so
                                // TemplateService reads the new template URL even before the write
                                // reaches disk.
                                Intent intent = new Intent(ValidateTokenService.this, TemplateService.class);
                                startService(intent);
                            } else {

                                if (!forPin) {
                                    LocalBroadcastManager.getInstance(ValidateTokenService.this).sendBroadcast(new Intent("TemplatesStatus"));
                                } else {
                                    LocalBroadcastManager.getInstance(ValidateTokenService.this).sendBroadcast(new Intent("RESET_PIN_STATUS"));

                                }
                            }

                            ValidateTokenService.this.close();

                        } else {
                            ValidateTokenService.this.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ValidateTokenService.this.close();
                    }
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    ValidateTokenService.this.close();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            close();
        }
    }


    private void close() {
        stopSelf();
    }
}

/*
 * Manages one Exchange Web Services connection for the app. The constructor loads stored account
 * values and cached contacts. Depending on which credentials are present, it then reconnects with
 * a password, validates or refreshes an OAuth token, or asks the user to reconnect. The public
 * connect methods and discoverServiceUrl each start a thread that configures the shared
 * SMExchangeService (user agent, proxy, credentials or Bearer header, URL) and probes the server
 * by fetching inbox rules, where a non-null result counts as connected. Successful attempts can
 * persist account values in SMApplication.keyStorage and post onStatus to the registered callback
 * on the main thread, while trace() collects masked library traces into logsBuffer for the log
 * database.
 */
package com.vallavio.securemail.EWS;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Xml;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.EWS.EWSOauthFragment;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import microsoft.exchange.webservices.data.autodiscover.AutodiscoverService;
import microsoft.exchange.webservices.data.autodiscover.enumeration.DomainSettingName;
import microsoft.exchange.webservices.data.autodiscover.enumeration.UserSettingName;
import microsoft.exchange.webservices.data.autodiscover.response.GetDomainSettingsResponse;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.property.complex.RuleCollection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HandleService implements ITraceListener{

    /**
     * XmlPullParser.require skips the namespace check when given null, so "Protocol" and "ASUrl"
     * match in any namespace; namespace processing is also switched off where the parser is
     * created.
     */
    private static final String ns = null;

    /**
     * Case-insensitive and multiline, so it matches each Authorization or Proxy-Authorization
     * header line inside a trace. Group 1 keeps the header name, colon and spaces, and the value
     * is dropped: "Authorization: Bearer abc" becomes "Authorization: ***".
     */
    private static final Pattern AUTH_HEADER_PATTERN = Pattern.compile("(?im)^(\\s*(?:Proxy-)?Authorization\\s*:\\s*).*$");

    /**
     * Shared by every connect and discovery path. Each attempt overwrites its URL, proxy,
     * credentials or headers, so attempts running at the same time act on the same object.
     */
    public SMExchangeService service;
    public String userAgent;
    public String domain;
    public String username;
    public String email;
    public String password;
    public String serviceUrl;
    public ServiceType serviceType;
    /**
     * Both tokens are read from keyStorage at construction and overwritten in memory by
     * refreshAccessToken. They are written back only when the refreshed connection's probe
     * succeeds.
     */
    public String accessToken;
    public String refreshToken;

    /**
     * Set from worker threads by the inbox-rules probe: true only when getInboxRules returned a
     * non-null collection.
     */
    public boolean isConnected = false;
    /**
     * Filled from the "contacts" preference in the constructor and written back as a whole by
     * saveContactsList.
     */
    public ArrayList<ContactObj> emailContacts = new ArrayList<>();
    /**
     * StringBuffer because trace() appends from the library's worker threads. The threaded
     * attempts clear it at their start and save it with saveLogInDB after the probe.
     */
    public StringBuffer logsBuffer = new StringBuffer();

    /**
     * Name of the private SharedPreferences file that holds the cached contact list.
     */
    public static String PREF_EWS = "PREF_EWS";
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private HandleServiceCallback mCallback;

    /**
     * mCallback is read when the posted runnable runs on the main thread, not when an attempt
     * starts. A callback set right after construction on the main thread is therefore seen by
     * attempts the constructor started.
     */
    public void setmCallback(HandleServiceCallback callback){
        mCallback = callback;
    }


    public HandleService(Context context){
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(PREF_EWS, Context.MODE_PRIVATE);

        service = new SMExchangeService();
        service.setTraceListener(this);


        // Covers requests, responses, HTTP headers and debug output for both EWS and autodiscover
        // calls. With tracing enabled, each of these reaches trace() and so ends up in logsBuffer.
        EnumSet tFlags = EnumSet.of(TraceFlags.EwsRequest, TraceFlags.EwsResponse, TraceFlags.EwsResponseHttpHeaders, TraceFlags.AutodiscoverRequest, TraceFlags.AutodiscoverResponse, TraceFlags.AutodiscoverResponseHttpHeaders, TraceFlags.AutodiscoverConfiguration, TraceFlags.DebugMessage, TraceFlags.EwsRequestHttpHeaders, TraceFlags.AutodiscoverRequestHttpHeaders);
        service.setTraceFlags(tFlags);
        service.setTraceEnabled(true);

        userAgent = SMApplication.keyStorage.getSecureValue("KEY_EWS_USERAGENT");

        domain = SMApplication.keyStorage.getSecureValue("KEY_EWS_DOMAIN");
        username = SMApplication.keyStorage.getSecureValue("KEY_EWS_USERNAME");
        email = SMApplication.keyStorage.getSecureValue("KEY_EWS_EMAIL");
        password = SMApplication.keyStorage.getSecureValue("KEY_EWS_PASSWORD");
        serviceUrl = SMApplication.keyStorage.getSecureValue("KEY_EWS_SERVICEURL");

        // A noType result falls back to Office365, which makes getCredentials use email and
        // password instead of username, password and domain.
        serviceType = ServiceType.getType(SMApplication.keyStorage.getSecureIntValue("KEY_EWS_SERVICETYPE"));
        if (serviceType == ServiceType.noType){
            serviceType = ServiceType.Office365;
        }

        // Contacts are cached as a JSON array of {name, email} objects. A malformed entry throws
        // and stops the loop there, so entries before it stay in emailContacts.
        if (mSharedPreferences.getString("contacts", "").length() > 0){

            try {
                JSONArray ja = new JSONArray(mSharedPreferences.getString("contacts", ""));

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    ContactObj co = new ContactObj(jo.getString("name"), jo.getString("email"));
                    emailContacts.add(co);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        accessToken = SMApplication.keyStorage.getSecureValue("KEY_EWS_TOKEN");
        refreshToken = SMApplication.keyStorage.getSecureValue("KEY_EWS_REFRESH_TOKEN");

        // Branches are checked in order. An access token without a refresh token cannot be
        // renewed, so cookies are cleared and serviceUrl is blanked in memory only, and the user
        // is told to reconnect. A token plus a URL goes through validateToken, and otherwise
        // stored password credentials with a URL reconnect directly.
        if (accessToken.length() != 0 && refreshToken.length() == 0){
            CookieManager.getInstance().removeAllCookie();
            serviceUrl = "";

            Toast.makeText(context, "Please, reconnect to Microsoft Exchange Server", Toast.LENGTH_SHORT).show();
        }else if (accessToken.length() != 0 && serviceUrl.length() != 0){
            // isValid(true) comes only from validateToken when no refresh was needed, and then the
            // stored token is used as is. After a refresh, connectToServerWithToken has already
            // connected and passes false, so this does not connect a second time.
            validateToken(new HandleServiceTokenCallback() {
                @Override
                public void isValid(boolean status) {
                    if(status){
                        connectToServerWithToken();
                    }
                }

                @Override
                public void notValid() {
                    //do nothing!
                }
            });
        }else if ((email.length() != 0 || username.length() != 0) && password.length() != 0 && serviceUrl.length() != 0){
            // store is false because these values were read from keyStorage and need no rewriting.
            connectToServer(false);
        }

    }

    /**
     * Replaces the whole "contacts" entry with the current list; an empty list writes "[]", which
     * the constructor reads back as no contacts. commit() writes synchronously on the calling
     * thread.
     */
    public void saveContactsList(){

        try {
            JSONArray ja = new JSONArray();
            for(ContactObj co : emailContacts) {
                JSONObject jo = new JSONObject();
                jo.put("name", co.name);
                jo.put("email", co.email);

                ja.put(jo);
            }

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("contacts", ja.toString());
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * onPremise accounts log in as username with domain; every other type uses the email address
     * as the login name.
     */
    private ExchangeCredentials getCredentials(){
        ExchangeCredentials cr;
        if (serviceType == ServiceType.onPremise){
            cr = new WebCredentials(username, password, domain);
        }else{
            cr = new WebCredentials(email, password);
        }

        return cr;
    }

    /**
     * When store is true, the account values are persisted only if the probe succeeds, so a failed
     * first login leaves earlier stored values untouched.
     */
    public void connectToServer(final boolean store){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Clears the previous attempt's log so the saved entry covers only this
                // connection.
                logsBuffer.setLength(0);
                logsBuffer.append("Server:" + serviceUrl + "\n\n");

                // An empty userAgent leaves the service's user agent unchanged.
                if(userAgent.length() != 0) {
                    service.useMyUserAgent(userAgent);
                    //custom User-Agent
                }

                // With the proxy enabled but address or port empty, no setWebProxy call is made,
                // so whatever proxy the shared service already had stays in place.
                if (SMApplication.enableProxy){
                    final String ad = SMApplication.proxyAddress;
                    final String port = SMApplication.proxyPort;

                    if (ad != null && ad.length() != 0 && port != null && port.length() != 0){
                        WebProxy proxy = new WebProxy(ad, Integer.parseInt(port));
                        service.setWebProxy(proxy);
                    }
                }else{
                    service.setWebProxy(null);
                }


                // Taken from the current serviceType and fields, so callers must set username,
                // email, password and domain before calling.
                service.setCredentials(getCredentials());

                try {
                    service.setUrl(new URI(serviceUrl));
                    RuleCollection rc = null;
                    try {
                        // Inbox rules are fetched only as a connectivity and authentication check.
                        // Any failure is caught here and recorded in the log, leaving rc null.
                        rc = service.getInboxRules();
                    }catch (Exception e){
                        e.printStackTrace();
                        logsBuffer.append("Type: Crash\n");
                        logsBuffer.append("Msg:" + e.getMessage() + "\n");
                    }

                    // Saved before isConnected is updated, so the stored log includes the probe's
                    // traces and any crash message from it.
                    CommonUtil.saveLogInDB(LogsEnum.exchange, "Connect", logsBuffer.toString());

                    if (rc != null) isConnected = true;
                    else isConnected = false;

                    if (store && isConnected){

                        // Office365 accounts persist the email; other types persist domain,
                        // username and user agent. Password, URL and type are written for both.
                        if (serviceType == ServiceType.Office365){
                            SMApplication.keyStorage.setSecureValue("KEY_EWS_EMAIL", email);
                        }else{
                            SMApplication.keyStorage.setSecureValue("KEY_EWS_DOMAIN", domain);
                            SMApplication.keyStorage.setSecureValue("KEY_EWS_USERNAME", username);
                            SMApplication.keyStorage.setSecureValue("KEY_EWS_USERAGENT", userAgent);
                        }

                        SMApplication.keyStorage.setSecureValue("KEY_EWS_PASSWORD", password);
                        SMApplication.keyStorage.setSecureValue("KEY_EWS_SERVICEURL", serviceUrl);
                        // Stored as a decimal string; the constructor reads it back with
                        // getSecureIntValue and ServiceType.getType.
                        SMApplication.keyStorage.setSecureValue("KEY_EWS_SERVICETYPE", "" + serviceType.value);

                    }

                    // Posted whether or not the probe succeeded, so the listener reads isConnected
                    // to tell the outcome.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onStatus();
                        }
                    });

                } catch (URISyntaxException e) {
                    // setUrl throws before saveLogInDB runs, so on an invalid serviceUrl the
                    // appended crash lines are not stored and no onStatus is posted; only a toast
                    // shows.
                    e.printStackTrace();
                    printErrorMessage(e.getMessage());
                    logsBuffer.append("Type: Crash\n");
                    logsBuffer.append("Msg:" + e.getMessage() + "\n");
                } catch (NoClassDefFoundError e) {
                    // An Error is not an Exception, so a class missing at runtime during the probe
                    // skips the inner catch and lands here.
                    e.printStackTrace();
                    printErrorMessage(e.getMessage());
                    logsBuffer.append("Type: Crash\n");
                    logsBuffer.append("Msg:" + e.getMessage() + "\n");
                }
                catch (Exception e){
                    e.printStackTrace();
                    printErrorMessage(e.getMessage());
                    logsBuffer.append("Type: Crash\n");
                    logsBuffer.append("Msg:" + e.getMessage() + "\n");
                }
            }
        });

        thread.start();
    }

    public void validateToken(HandleServiceTokenCallback callback){

        // A missing expiry or save time counts as 0. With both at 0, timeTaken becomes -300,000
        // and now - timeTaken is always greater than 0, so any stored access token is refreshed.
        long expToken = 0;
        if (SMApplication.keyStorage.getSecureValue("KEY_EWS_EXPIRE_TOKEN").length() != 0) expToken = Long.parseLong(SMApplication.keyStorage.getSecureValue("KEY_EWS_EXPIRE_TOKEN"));
        long timeTaken = 0;
        if (SMApplication.keyStorage.getSecureValue("KEY_EWS_SAVE_EWS_TOKEN_TIME").length() != 0) timeTaken = Long.parseLong(SMApplication.keyStorage.getSecureValue("KEY_EWS_SAVE_EWS_TOKEN_TIME"));
        timeTaken =  timeTaken - (5 * 60 * 1000); // 5 minutes for leeway
        long time = System.currentTimeMillis();

        // The token counts as expired five minutes early. With expires_in 3600 saved at time T,
        // the limit is 3,600,000 ms, and a refresh starts once now - T + 300,000 exceeds it, i.e.
        // after 55 minutes. An account without an access token (password or on-premise) has
        // nothing to refresh and is let through.
        if (accessToken.length() != 0 && (time - timeTaken) > (expToken * 1000)){
            refreshAccessToken(callback);
        }else{
            // Called synchronously on the caller's thread, unlike the refresh path, whose
            // callbacks come later.
            if (callback != null ) callback.isValid(true);
        }
    }

    /**
     * Exchanges the stored refresh token at the Microsoft OAuth token endpoint using the
     * refresh_token grant and the redirect URI of EWSOauthFragment. The result is reported through
     * connectToServerWithToken or notValid.
     */
    private void refreshAccessToken(final HandleServiceTokenCallback callback){
        String refresh_token_url = "https://login.microsoftonline.com/common/oauth2/token";

        String client_id = "YOUR_CLIENT_ID";
        String client_secret = "YOUR_CLIENT_SECRET";

        // Form-encoded body; the values are joined as they are, with no URL encoding.
        String postfields = "client_id=" + client_id + "&client_secret=" + client_secret + "&refresh_token="+ refreshToken +"&grant_type=refresh_token&redirect_uri=" + EWSOauthFragment.URL_CALLBACK;

        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            URL url = new URL(refresh_token_url);
            SMNetworkConnection sn = new SMNetworkConnection(url, postfields, headers, "POST");

            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int status, byte[] response) {
                    try {
                        JSONObject res = new JSONObject(new String(response));

                        // optString yields "" for a missing field, and both tokens are replaced in
                        // memory before expires_in is read. If expires_in is missing, getLong
                        // throws and notValid is reported with the new in-memory values already in
                        // place.
                        accessToken = res.optString("access_token");
                        refreshToken = res.optString("refresh_token");
                        long expirein = res.getLong("expires_in");

                        // store is true, so the new tokens and expiry are persisted only if the
                        // probe with them succeeds.
                        connectToServerWithToken(expirein, true, callback);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Toast.makeText(mContext, "Problem with the server", Toast.LENGTH_SHORT).show();
                        if (callback != null ) callback.notValid();
                    }
                }

                @Override
                public void connectionFailed(int status, int code, String response) {
                    Toast.makeText(mContext, "Problem with the server", Toast.LENGTH_SHORT).show();
                    if (callback != null ) callback.notValid();
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null ) callback.notValid();
        }
    }

    /**
     * Reconnects with the current in-memory accessToken and stores nothing. It posts no onStatus,
     * so the outcome is visible only through isConnected and the saved log.
     */
    public void connectToServerWithToken(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                logsBuffer.setLength(0);
                logsBuffer.append("Server:" + serviceUrl + "\n\n");

                if(userAgent.length() != 0) {
                    service.useMyUserAgent(userAgent);
                    //custom User-Agent
                }

                if (SMApplication.enableProxy){
                    final String ad = SMApplication.proxyAddress;
                    final String port = SMApplication.proxyPort;

                    if (ad != null && ad.length() != 0 && port != null && port.length() != 0){
                        WebProxy proxy = new WebProxy(ad, Integer.parseInt(port));
                        service.setWebProxy(proxy);
                    }
                }else{
                    service.setWebProxy(null);
                }


                // Map put replaces any earlier Authorization header, so a refreshed token takes
                // effect on the next request.
                service.getHttpHeaders().put("Authorization", "Bearer " + accessToken);

                try {
                    service.setUrl(new URI(serviceUrl));
                    RuleCollection rc = null;
                    try {
                        rc = service.getInboxRules();
                    }catch (Exception e){
                        e.printStackTrace();
                        logsBuffer.append("Type: Crash\n");
                        logsBuffer.append("Msg:" + e.getMessage() + "\n");
                    }

                    CommonUtil.saveLogInDB(LogsEnum.exchange, "Connect", logsBuffer.toString());

                    if (rc != null) isConnected = true;
                    else isConnected = false;


                } catch (URISyntaxException | NoClassDefFoundError e) {
                    e.printStackTrace();
                    printErrorMessage(e.getMessage());
                    logsBuffer.append("Type: Crash\n");
                    logsBuffer.append("Msg:" + e.getMessage() + "\n");
                }
                catch (Exception e){
                    e.printStackTrace();
                    printErrorMessage(e.getMessage());
                    logsBuffer.append("Type: Crash\n");
                    logsBuffer.append("Msg:" + e.getMessage() + "\n");
                }
            }
        });

        thread.start();
    }

    /**
     * Used after a token refresh or OAuth login. expireIn is the token lifetime in seconds, store
     * controls persistence, and callback learns whether the attempt reached the server.
     */
    public void connectToServerWithToken(final long expireIn, final boolean store, final HandleServiceTokenCallback callback){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                logsBuffer.setLength(0);
                logsBuffer.append("Server:" + serviceUrl + "\n\n");

                if(userAgent.length() != 0) {
                    service.useMyUserAgent(userAgent);
                    //custom User-Agent
                }

                if (SMApplication.enableProxy){
                    final String ad = SMApplication.proxyAddress;
                    final String port = SMApplication.proxyPort;

                    if (ad != null && ad.length() != 0 && port != null && port.length() != 0){
                        WebProxy proxy = new WebProxy(ad, Integer.parseInt(port));
                        service.setWebProxy(proxy);
                    }
                }else{
                    service.setWebProxy(null);
                }


                service.getHttpHeaders().put("Authorization", "Bearer " + accessToken);

                try {
                    service.setUrl(new URI(serviceUrl));
                    RuleCollection rc = null;
                    try {
                        rc = service.getInboxRules();
                    }catch (Exception e){
                        e.printStackTrace();
                        logsBuffer.append("Type: Crash\n");
                        logsBuffer.append("Msg:" + e.getMessage() + "\n");
                    }

                    CommonUtil.saveLogInDB(LogsEnum.exchange, "Connect", logsBuffer.toString());

                    if (rc != null) isConnected = true;
                    else isConnected = false;

                    if (store && isConnected){
                        // The expiry in seconds and the save time in milliseconds are the two
                        // values validateToken compares, so both must be written together.
                        SMApplication.keyStorage.setSecureValue("KEY_EWS_TOKEN", accessToken);
                        SMApplication.keyStorage.setSecureValue("KEY_EWS_REFRESH_TOKEN", refreshToken);
                        SMApplication.keyStorage.setSecureValue("KEY_EWS_EXPIRE_TOKEN", "" + expireIn);
                        SMApplication.keyStorage.setSecureValue("KEY_EWS_SAVE_EWS_TOKEN_TIME", "" + System.currentTimeMillis());
                        SMApplication.keyStorage.setSecureValue("KEY_EWS_SERVICEURL", serviceUrl);
                        SMApplication.keyStorage.setSecureValue("KEY_EWS_SERVICETYPE", "" + serviceType.value);
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onStatus();

                            // false tells validateToken's caller that a connection attempt has
                            // already run; the constructor uses this to avoid connecting again.
                            if (callback != null)  callback.isValid(false);
                        }
                    });


                } catch (URISyntaxException | NoClassDefFoundError e) {
                    // Reports notValid on the main thread, so the token callback always gets
                    // exactly one answer from this thread.
                    e.printStackTrace();
                    printErrorMessage(e.getMessage());
                    logsBuffer.append("Type: Crash\n");
                    logsBuffer.append("Msg:" + e.getMessage() + "\n");

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)  callback.notValid();
                        }
                    });

                } catch (Exception e){
                    e.printStackTrace();
                    printErrorMessage(e.getMessage());
                    logsBuffer.append("Type: Crash\n");
                    logsBuffer.append("Msg:" + e.getMessage() + "\n");

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)  callback.notValid();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Toasts need a looper thread, and the connect methods call this from worker threads, so the
     * toast is posted to the main looper.
     */
    private void printErrorMessage(final String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Finds the EWS endpoint by autodiscover from username and domain. On a successful probe it
     * persists the account as on-premise whatever the previous type, without a store flag.
     */
    public void discoverServiceUrl(){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    logsBuffer.setLength(0);

                    // Without a domain argument: ews-java-api 2.0 finds the endpoint of a given domain but
                    // then requests a null URL; without one it takes the domain from the calls below.
                    AutodiscoverService autodiscoverService = new AutodiscoverService();
                    // The same credentials go to autodiscover and to the shared service, so the
                    // probe below authenticates as the discovered user.
                    ExchangeCredentials cr =  getCredentials();
                    autodiscoverService.setCredentials(cr);
                    service.setCredentials(cr);


                    autodiscoverService.getUserSettings(username + "@" + domain,
                            UserSettingName.UserDisplayName,
                            UserSettingName.ExchangeRpcUrl);

                    // Requests the external EWS URL and version for the domain, asking for
                    // Exchange 2010 SP2 schema settings.
                    GetDomainSettingsResponse response = autodiscoverService.getDomainSettings(domain, ExchangeVersion.Exchange2010_SP2, DomainSettingName.ExternalEwsUrl, DomainSettingName.ExternalEwsVersion);

                    // A null response posts nothing and leaves isConnected and serviceUrl as they
                    // were.
                    if (response != null){
                        String ewsUrl = response.getSettings().get(DomainSettingName.ExternalEwsUrl).toString();


                        service.setUrl(new URI(ewsUrl));
                        RuleCollection rc = null;
                        try {
                            // Unlike the connect methods, a probe failure here is only printed and
                            // not appended to logsBuffer.
                            rc = service.getInboxRules();
                        }catch (Exception e){
                            e.printStackTrace();

                        }

                        CommonUtil.saveLogInDB(LogsEnum.exchange, "Discover", logsBuffer.toString());

                        if (rc != null) {
                            isConnected = true;
                            // serviceUrl changes only after the discovered URL passes the probe,
                            // so a failed discovery keeps the previous endpoint.
                            serviceUrl = ewsUrl;
                        }else{
                            isConnected = false;
                        }

                        if (isConnected){
                            // A discovered endpoint marks the account on-premise, so the values
                            // persisted are domain, username and user agent together with
                            // password, URL and type.
                            serviceType = ServiceType.onPremise;

                            if (serviceType == ServiceType.Office365){
                                SMApplication.keyStorage.setSecureValue("KEY_EWS_EMAIL", email);
                            }else{
                                SMApplication.keyStorage.setSecureValue("KEY_EWS_DOMAIN", domain);
                                SMApplication.keyStorage.setSecureValue("KEY_EWS_USERNAME", username);
                                SMApplication.keyStorage.setSecureValue("KEY_EWS_USERAGENT", userAgent);
                            }

                            SMApplication.keyStorage.setSecureValue("KEY_EWS_PASSWORD", password);
                            SMApplication.keyStorage.setSecureValue("KEY_EWS_SERVICEURL", serviceUrl);
                            SMApplication.keyStorage.setSecureValue("KEY_EWS_SERVICETYPE", "" + serviceType.value);
                        }


                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) mCallback.onStatus();
                            }
                        });


                    }

                } catch (Exception e) {
                    // Any autodiscover or probe failure ends here. The crash lines go into
                    // logsBuffer only, because saveLogInDB is not called on this path. onStatus is
                    // still posted so the listener can read isConnected.
                    e.printStackTrace();

                    logsBuffer.append("Type: Crash\n");
                    logsBuffer.append("Msg:" + e.getMessage() + "\n");

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onStatus();
                        }
                    });
                }

            }
        });

        thread.start();
    }

    /**
     * Consumes the current element and all of its children, leaving the parser on its matching
     * END_TAG. For <a><b/></a> the depth goes 1, 2 at <b>, 1 at </b>, 0 at </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }


    /**
     * Holds one ASUrl read from a Protocol element; the private constructor means only readEntry
     * creates them.
     */
    public static class Entry
    {
        public final String ASUrl;

        private Entry(String ASUrl)
        {
            this.ASUrl = ASUrl;
        }
    }


    /**
     * Requires the parser on <ASUrl> and leaves it on </ASUrl>, which lets readEntry continue with
     * the next sibling.
     */
    private String readUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "ASUrl");
        String url = readText(parser);

        parser.require(XmlPullParser.END_TAG, ns, "ASUrl");
        return url;
    }

    /**
     * For <ASUrl>x</ASUrl> it returns "x" and moves to the end tag. For an empty <ASUrl/> it
     * returns "", and next() has already landed on the end tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    /**
     * Reads one Protocol element. Only its ASUrl child is kept and every other child is skipped
     * whole. Returns null when the element has no ASUrl, so the caller skips it.
     */
    private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Protocol");

        String ASUrl = null;
        // The END_TAG that stops the loop is Protocol's own, because readUrl and skip fully
        // consume each child before the loop advances again.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            String name = parser.getName();

            if (name.equals("ASUrl")) ASUrl = readUrl(parser);
            else skip(parser);
        }

        if (ASUrl != null)
        {
            return new Entry(ASUrl);
        }
        return null;
    }

    /**
     * Collects an entry for every Protocol start tag anywhere in the document, in document order
     * (null for one without an ASUrl).
     */
    private List readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Raw list of Entry objects, with null for a Protocol element without an ASUrl.
        List entries = new ArrayList();

        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() == XmlPullParser.START_TAG){
                String name = parser.getName();
                if (name != null && name.equals("Protocol"))
                {
                    entries.add(readEntry(parser));
                }
            }
        }
        return entries;
    }

    /**
     * Runs the POX autodiscover request synchronously on the calling thread, so on Android it must
     * not be called from the main thread. Each returned ASUrl is tried in document order until one
     * passes the inbox-rules probe.
     */
    private void customAutodiscoverTool(String url, final boolean store) {

        String uri = url;

        // POX autodiscover request for the account's email, asking for the 2006a Outlook response
        // schema, which lists Protocol elements with their ASUrl.
        String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\">" +
                "<Request><EMailAddress>" + email + "</EMailAddress><AcceptableResponseSchema>http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a</AcceptableResponseSchema></Request>" +
                "</Autodiscover>";

        try {

            URL urlObject = null;
            // A .xml endpoint is used as given, and a .svc endpoint is turned into .xml, because
            // the POX request is served on the .xml path. Any other ending leaves urlObject null
            // and only shows the not-supported toast.
            if (uri.endsWith(".xml")) urlObject = new URL(uri);
            else if (uri.endsWith(".svc")){
                // replace changes every "svc" in the string, not just the extension:
                // ".../autodiscover.svc" becomes ".../autodiscover.xml".
                uri = uri.replace("svc", "xml");
                urlObject = new URL(uri);
            }

            if (urlObject != null){

                // HTTP Basic auth with email and password; NO_WRAP keeps the Base64 value on one
                // line, as a header requires.
                String credentials = email + ":" + password;
                HttpURLConnection connAD = (HttpURLConnection) urlObject.openConnection();
                connAD.setRequestMethod("POST");
                connAD.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                connAD.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connAD.setRequestProperty("Content-Length", data.length() + "");
                connAD.setDoInput(true);
                connAD.setDoOutput(true);

                OutputStream os = connAD.getOutputStream();

                os.write(data.getBytes());
                os.close();
                //Response code 200 is success
                int responseCode = connAD.getResponseCode();
                // Any status other than 200 ends the method with no callback and no change to
                // state.
                if (responseCode == 200) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(connAD.getInputStream(), "UTF-8");

                    List urls = readFeed(parser);

                    if (urls.size() > 0){
                        // Reset so the loop runs at least once. It stops at the first URL whose
                        // probe succeeds, and null entries are skipped without a request.
                        isConnected = false;
                        service.setCredentials(getCredentials());
                        int index = 0;
                        while (!isConnected && index < urls.size()) {
                            Entry entry = (Entry) urls.get(index);
                            if (entry != null){
                                service.setUrl(new URI(entry.ASUrl));
                                RuleCollection rc = null;
                                try {
                                    rc = service.getInboxRules();
                                }catch (Exception e){
                                    e.printStackTrace();

                                }
                                if (rc != null) {
                                    isConnected = true;
                                    // serviceUrl takes the working ASUrl only on success, so a
                                    // full miss keeps the previous endpoint.
                                    serviceUrl = entry.ASUrl;
                                }else{
                                    isConnected = false;
                                }
                            }

                            index++;
                        }

                        if (store && isConnected){
                            // Only a successful probe with store true persists, and the account is
                            // then marked on-premise as in discoverServiceUrl.
                            serviceType = ServiceType.onPremise;

                            if (serviceType == ServiceType.Office365){
                                SMApplication.keyStorage.setSecureValue("KEY_EWS_EMAIL", email);
                            }else{
                                SMApplication.keyStorage.setSecureValue("KEY_EWS_DOMAIN", domain);
                                SMApplication.keyStorage.setSecureValue("KEY_EWS_USERNAME", username);
                                SMApplication.keyStorage.setSecureValue("KEY_EWS_USERAGENT", userAgent);
                            }

                            SMApplication.keyStorage.setSecureValue("KEY_EWS_PASSWORD", password);
                            SMApplication.keyStorage.setSecureValue("KEY_EWS_SERVICEURL", serviceUrl);
                            SMApplication.keyStorage.setSecureValue("KEY_EWS_SERVICETYPE", "" + serviceType.value);
                        }

                        // Posted whenever the response listed at least one Protocol, whether or
                        // not any URL connected; the listener reads isConnected.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) mCallback.onStatus();
                            }

                        });

                    }

                }
            }
            else {
                // Posted to the main thread so the toast also works when this method runs on a
                // worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Url " + url + " is not supported", Toast.LENGTH_LONG).show();
                    }
                });

            }

        } catch (MalformedURLException e) {
            // These failures are only printed; no callback is posted and no log is saved.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void trace(String traceType, String traceMessage) {
        logsBuffer.append("Type: " + traceType + "\n");
        logsBuffer.append("Message: " + maskAuthorization(traceMessage) + "\n");
    }

    /**
     * null passes through unchanged; otherwise each matching header line keeps its name and loses
     * its value.
     */
    private static String maskAuthorization(String message) {
        if (message == null) return null;
        return AUTH_HEADER_PATTERN.matcher(message).replaceAll("$1***");
    }

    /**
     * onStatus is always delivered on the main thread after an attempt finishes; isConnected holds
     * the result.
     */
    public interface HandleServiceCallback {
        void onStatus();
    }

    /**
     * isValid(true) means the stored token was still fresh; isValid(false) means a refresh-driven
     * connection has already run; notValid means the refresh or connection failed.
     */
    public interface HandleServiceTokenCallback {
        void isValid(boolean status);
        void notValid();
    }
}

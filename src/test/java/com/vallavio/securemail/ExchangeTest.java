/*
 * Tests connecting Exchange from the main activity's Exchange screen, by the on-premise form or
 * the Office 365 sign-in, and reconnecting after a restart. A connection is accepted once the
 * toolbar title reads "Sent", the send button shows, handleService reports connected and the
 * expected service URL is in secure storage. The static helpers are also used by ComposeTest to
 * connect before composing. assertRestored imitates a new process by clearing static state and
 * running the application's onCreate again.
 */
package com.vallavio.securemail;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vallavio.securemail.stubs.server.StandInServer;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Connecting the Exchange account from MainActivity's Exchange screen, against the Exchange and sign-in stand-ins. */
@RunWith(AppRunner.class)
public class ExchangeTest {
    static final String ALICE = "alice@vendor.example", EXCHANGE_PW = "Alice-Exch-1";
    static final String PREMISE_URL = "https://mail.vendor.example/ews/exchange.asmx";
    static final String OFFICE365_URL = "https://outlook.office365.com/ews/exchange.asmx";

    @Test
    public void onPremiseWithUrlConnects() throws Exception {
        FragmentActivity main = exchangeScreen();
        View form = premise(main);
        // An empty password is refused on the spot with a toast.
        fill(form, "", "mail.vendor.example", "VENDOR", "alice");
        form.findViewById(R.id.connectBtn).performClick();
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
        fill(form, "Wrong-Pass", "mail.vendor.example", "VENDOR", "alice");
        form.findViewById(R.id.connectBtn).performClick();
        // A wrong password gets as far as the server, and the connection stays down.
        Screen.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Please check your credentials"));
        assertFalse(SMApplication.handleService.isConnected);
        fill(form, EXCHANGE_PW, "mail.vendor.example", "VENDOR", "alice");
        form.findViewById(R.id.connectBtn).performClick();
        assertConnected(main, PREMISE_URL);
        // Domain, username and service type saved in secure storage, joined with spaces.
        assertEquals("VENDOR alice 2", secure("KEY_EWS_DOMAIN") + " " + secure("KEY_EWS_USERNAME") + " " + secure("KEY_EWS_SERVICETYPE"));
    }

    @Test
    public void onPremiseDiscoverFindsTheServer() throws Exception {
        FragmentActivity main = exchangeScreen();
        View form = premise(main);
        // The URL is left empty, so discover has to find the server from the domain.
        fill(form, EXCHANGE_PW, "", "vendor.example", "alice");
        form.findViewById(R.id.discoverBtn).performClick();
        assertConnected(main, PREMISE_URL);
    }

    @Test
    public void office365SignInConnectsAndDisconnects() throws Exception {
        FragmentActivity main = exchangeScreen();
        office365(main);
        // Reopening the Exchange screen shows the connected state for the signed-in account.
        main.findViewById(R.id.exchangeLayout).performClick();
        Screen.settle();
        View oauth = child(main, "Oauth");
        assertTrue(oauth.findViewById(R.id.connectedLayout).isShown());
        oauth.findViewById(R.id.disconnectBtn).performClick();
        // Disconnecting clears the stored token to an empty string.
        assertEquals("", secure("KEY_EWS_TOKEN"));
        assertFalse(SMApplication.handleService.isConnected);
        assertTrue(oauth.findViewById(R.id.webView).isShown());
    }

    @Test
    public void connectionIsRestoredAfterRestart() throws Exception {
        FragmentActivity main = exchangeScreen();
        View form = premise(main);
        // Here the full service URL is typed, not just the host.
        fill(form, EXCHANGE_PW, PREMISE_URL, "VENDOR", "alice");
        form.findViewById(R.id.connectBtn).performClick();
        assertConnected(main, PREMISE_URL);
        main = assertRestored(main);
        main.findViewById(R.id.exchangeLayout).performClick();
        Screen.settle();
        main.findViewById(R.id.radio_office).performClick();
        Screen.settle();
        // The Office 365 tab must be cleared before signing in there.
        child(main, "Oauth").findViewById(R.id.disconnectBtn).performClick(); // the on-premise account shows as connected there
        office365(main);
        assertRestored(main);
    }

    // ---- helpers ----

    /** Signs in to Office 365 in the Exchange screen's web view, as the browser would. */
    static void office365(FragmentActivity main) throws Exception {
        WebView web = child(main, "Oauth").findViewById(R.id.webView);
        // Fetches the authorize page from the URL the web view loaded, with spaces percent-encoded
        // for URL.
        URL authorize = new URL(shadowOf(web).getLastLoadedUrl().replace(" ", "%20"));
        String page = new Scanner(authorize.openStream(), "UTF-8").useDelimiter("\\A").next();
        // Reads the sign-in form's action and ctx value from the page's HTML.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page), ctx = Pattern.compile("name=\"ctx\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find() && ctx.find());
        HttpURLConnection c = (HttpURLConnection) new URL(authorize, action.group(1)).openConnection();
        // Redirects are not followed, so the Location header can be handed to the app.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("ctx=" + ctx.group(1) + "&login=" + URLEncoder.encode(ALICE, "UTF-8") + "&passwd=" + EXCHANGE_PW).getBytes("UTF-8"));
        // Gives the redirect to the app's WebViewClient as the browser would; the client must
        // claim the load by returning true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        assertConnected(main, OFFICE365_URL);
        assertFalse(secure("KEY_EWS_TOKEN").isEmpty());
    }

    /** The user leaves the app and starts it again in a new process: it comes back connected, and its Inbox sync passes validateToken. */
    static FragmentActivity assertRestored(Activity old) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(old);
        // Sets ACRA's static application field and the default exception handler back to null, so
        // the new onCreate finds them unset, as in a fresh process.
        Field f = ACRA.class.getDeclaredField("mApplication");
        f.setAccessible(true);
        f.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        RuntimeEnvironment.getApplication().onCreate();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the old process's
        FragmentActivity main = (FragmentActivity) launch();
        assertEquals("Sent", ((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString());
        Screen.waitFor(() -> SMApplication.handleService.isConnected);
        // Snapshot of requests seen so far, so only those after the Inbox tap are checked.
        List<String> seen = StandInServer.exchange().requests();
        main.findViewById(R.id.inboxLayout).performClick();
        Screen.waitFor(() -> StandInServer.exchange().requests().size() > seen.size());
        // The first new request is a FindItem made as alice, which shows the restored credentials
        // are used.
        assertEquals(ALICE + " FindItem", StandInServer.exchange().requests().get(seen.size()));
        return main;
    }

    static FragmentActivity exchangeScreen() throws Exception {
        FragmentActivity main = (FragmentActivity) Screen.link(ALICE, "Alice-Pass-1");
        assertEquals("Exchange Server", ((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString());
        return main;
    }

    static View premise(FragmentActivity main) throws Exception {
        main.findViewById(R.id.radio_premise).performClick();
        Screen.settle();
        return child(main, "Premise");
    }

    static View child(FragmentActivity main, String tag) {
        // Fragments on the Exchange screen are children of the fragment in mainLayout, found by
        // tag.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainLayout).getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    static void fill(View form, String password, String url, String domain, String user) {
        ((TextView) form.findViewById(R.id.paswdField)).setText(password);
        ((TextView) form.findViewById(R.id.serverUrlField)).setText(url);
        ((TextView) form.findViewById(R.id.domainField)).setText(domain);
        ((TextView) form.findViewById(R.id.usernameField)).setText(user);
    }

    static void assertConnected(Activity main, String url) throws Exception {
        // The title turning to "Sent" marks the switch away from the Exchange screen after
        // connecting.
        Screen.waitFor(() -> "Sent".equals(((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString()));
        assertTrue(main.findViewById(R.id.sendBtn).isShown());
        assertTrue(SMApplication.handleService.isConnected);
        assertEquals(url, secure("KEY_EWS_SERVICEURL"));
    }

    static Activity launch() throws Exception {
        // Starts the app through its launcher intent, as from the home screen.
        return Screen.follow(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    static String secure(String key) {
        return SMApplication.keyStorage.getSecureValue(key);
    }
}

/*
 * Robolectric tests of the PIN lock that guards the screen reached after linking. Each test links
 * a user, then drives that screen (`behind`) through pause, stop, restart and resume by hand with
 * Instrumentation. `leave` waits past the lock's 10 s limit, `pinScreen` starts the PinActivity
 * the protected screen asked for, `type` presses keypad digits, and `close` hands the result back.
 * `behind` and `request` are shared between these helpers, so `pinScreen` must run before `close`.
 * The class-wide cookie shadow makes CookieManager drop null cookie values.
 */
package com.vallavio.securemail;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.vallavio.securemail.Services.ValidateTokenService;
import com.vallavio.securemail.Ui.Login.LoginActivity;
import com.vallavio.securemail.Ui.Pin.PinActivity;
import com.vallavio.securemail.Ui.Pin.PinFragment;
import com.vallavio.securemail.Ui.SplashActivity;
import com.vallavio.securemail.stubs.server.StandInServer;
import com.vallavio.securemail.stubs.server.VendorState;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow below is active for every test in this class, so any CookieManager.getInstance call
 * made by the app goes to DeviceCookies.
 */
@RunWith(AppRunner.class)
@Config(shadows = PinTest.DeviceCookies.class)
public class PinTest {
    /** The host's part: the device's WebView cookie store ignores a null cookie value, Robolectric's throws. */
    @Implements(CookieManager.class)
    public static class DeviceCookies extends ShadowCookieManager {
        /**
         * One static manager is shared by all tests in the class; non-null cookies are stored by
         * RoboCookieManager as usual.
         */
        private static final CookieManager COOKIES = new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                if (value != null) super.setCookie(url, value);
            }
        };

        /**
         * Returning COOKIES here is what routes the app's cookie writes through the null filter
         * above.
         */
        @Implementation
        protected static CookieManager getInstance() {
            return COOKIES;
        }
    }

    /**
     * Indexed by digit value: `type` looks up KEYS[d - '0'], so '7' presses R.id.pin7, and the
     * order must stay 0 to 9.
     */
    private static final int[] KEYS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to call lifecycle methods on `behind` directly, since no real activity stack moves it
     * to the background.
     */
    private final Instrumentation lifecycle = InstrumentationRegistry.getInstrumentation();
    private Activity behind; // the PIN-protected screen
    /**
     * Set by `pinScreen` and read by `close`, which answers the protected screen with this same
     * intent; it is null until `pinScreen` has run.
     */
    private ShadowActivity.IntentForResult request;

    /** Links alice (her organisation enforces the PIN); returns the PIN screen after more than 10 s away. */
    private PinActivity linkAndLeave() throws Exception {
        // Screen.link follows every activity the login starts, so `behind` is the last one, the
        // screen the PIN protects.
        behind = Screen.link("alice@vendor.example", "Alice-Pass-1");
        return leave();
    }

    /** Leaves the app for more than 10 s (CheckPinActivity reads the real clock) and comes back. */
    private PinActivity leave() throws Exception {
        hide();
        // 100 ms over the 10 s limit; the wait is real because the check reads the wall clock,
        // which Robolectric's looper does not advance.
        Thread.sleep(10_100);
        show();
        return pinScreen();
    }

    /** Starts the PIN screen the protected screen asked for; the protected screen stops under it. */
    private PinActivity pinScreen() throws Exception {
        // Kept in the field so `close` can answer with the same intent the protected screen sent.
        request = pinRequest();
        // setup() runs create, start and resume, so the keypad is usable on return.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
        // The protected screen is stopped only after the PIN screen is up, in the order the system
        // would use.
        hide();
        Screen.settle();
        return pin;
    }

    /** The newest request for the PIN screen (null if none); forgets the other started activities. */
    private ShadowActivity.IntentForResult pinRequest() {
        // Each call consumes one recorded start. The loop drains them all, keeping only the first
        // PinActivity match, so a later call sees only requests made after this one. The
        // application-level queue is drained too, so `launch` later reads only what the splash
        // screen starts.
        ShadowActivity.IntentForResult r, pin = null;
        while ((r = shadowOf(behind).getNextStartedActivityForResult()) != null)
            if (pin == null && r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(PinActivity.class.getName())) pin = r;
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return pin;
    }

    /** Hands the PIN screen's result to the protected screen, which comes back unless it finished. */
    private int close(PinActivity pin) {
        // Read after the PIN screen has set its result; -99 (five failures), RESULT_OK and
        // RESULT_CANCELED all occur in the tests below.
        int code = shadowOf(pin).getResultCode();
        shadowOf(behind).receiveResult(request.intent, code, shadowOf(pin).getResultIntent());
        // A screen that finished on the result (cancel or -99) is not brought back.
        if (!behind.isFinishing()) show();
        return code;
    }

    private void hide() {
        lifecycle.callActivityOnPause(behind);
        lifecycle.callActivityOnStop(behind);
    }

    private void show() {
        lifecycle.callActivityOnRestart(behind);
        lifecycle.callActivityOnStart(behind);
        lifecycle.callActivityOnResume(behind);
    }

    /**
     * Each digit must be a character from '0' to '9'; anything else indexes outside KEYS and
     * throws. The wait ends once the PIN screen is finishing or its field is empty again, so the
     * next call types into a fresh entry.
     */
    private static void type(PinActivity pin, String digits) throws Exception {
        for (char d : digits.toCharArray()) pin.findViewById(KEYS[d - '0']).performClick();
        Screen.waitFor(() -> pin.isFinishing() || ((TextView) pin.findViewById(R.id.pinEditText1)).length() == 0);
    }

    private static Dialog finger(PinActivity pin) {
        // Works only while the fingerprint dialog fragment exists; otherwise the lookup returns
        // null and getDialog throws.
        return ((DialogFragment) pin.getSupportFragmentManager().findFragmentByTag("finger")).getDialog();
    }

    /** Starts the app from the launcher; returns the screen the splash screen routes to. */
    private Activity launch() throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The queue was drained above, so the intent read next is the one the splash screen
        // started. That intent is then built by class name as the next screen; if the splash
        // screen starts nothing, `next` is null and this throws.
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void pinUnlocksCountsDownAndUnlinksAfterFiveFails() throws Exception {
        // Wrong PINs count down from five; the correct one for alice is 1234.
        PinActivity pin = linkAndLeave();
        type(pin, "9999");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" 4 attempts left"));
        type(pin, "1234");
        assertEquals(Activity.RESULT_OK, close(pin));
        // A second pinRequest returns null, so unlocking does not trigger another PIN request.
        assertTrue(pinRequest() == null && !behind.isFinishing()); // goes on without asking again

        pin = leave();
        pin.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, close(pin));
        assertTrue(behind.isFinishing());

        // Taken before the unlink so the server check below can look for this exact token.
        String token = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
        behind = launch();
        // No `leave` needed: after a cancelled PIN the relaunched screen asks for it at once.
        pin = pinScreen(); // asked at once after the cancelled PIN
        for (int i = 0; i < 5; i++) type(pin, "0000");
        // The fifth wrong entry finishes the PIN screen by itself with result -99.
        Screen.waitFor(pin::isFinishing);
        assertEquals(-99, close(pin));
        assertTrue(behind.isFinishing());
        for (VendorState.Device d : StandInServer.state().devices())
            assertFalse(d.token.equals(token));
        assertTrue(launch() instanceof LoginActivity);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(Screen.text(alert.getWindow().getDecorView()).contains("You have 5 failed PIN attempts"));
    }

    @Test
    public void forgotPinSetsANewPinThatUnlocks() throws Exception {
        PinActivity pin = linkAndLeave();
        pin.findViewById(R.id.forgotPinLayout).performClick();
        Screen.settle();
        WebView web = (WebView) pin.findViewById(R.id.webView);
        // Read before the certificate check, because the form is then posted directly to this URL.
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals("cancel", LinkTest.okOnCertificateError(web)); // an expired certificate: the page is not loaded
        try {
            // The browser's part: the user fills the form, the stand-in redirects to account/.
            HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
            // The 303 must not be followed, so its Location header can be handed to the WebView
            // client the way a browser navigation would be.
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.getOutputStream().write("pin=5678&pin2=5678".getBytes("UTF-8"));
            assertEquals(303, c.getResponseCode());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
            Intent service;
            while (!(service = shadowOf(app).getNextStartedService()).getBooleanExtra(ValidateTokenService.PARAM_PIN, false)) ;
            Robolectric.buildService(ValidateTokenService.class, service).create().startCommand(0, 1);
            Screen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(Screen.text(done.getWindow().getDecorView()).contains("PIN was reseted successfully."));
            done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screen.settle();
            type(pin, "5678");
            assertEquals(Activity.RESULT_OK, close(pin));
        } finally {
            // Sets alice's PIN back to 1234 so other tests still unlock. The identity comes from
            // the reset URL: the regex keeps the segment between reset_pin/ and the final slash,
            // e.g. ".../reset_pin/abc/" gives "abc".
            StandInServer.state().setPin(page.replaceAll(".*/reset_pin/([^/]+)/$", "$1"), "1234");
        }
    }

    @Test
    public void wrongPinsDoNotUnlinkWhenThePinWasTurnedOnAfterLinking() throws Exception {
        // bob's organisation leaves the PIN to him: he links with his password and no PIN...
        Activity login = launch();
        ((TextView) login.findViewById(R.id.emailField)).setText("bob@vendor.example");
        // bob's login offers a password button before the password field appears, unlike the flow
        // in Screen.link.
        login.findViewById(R.id.nextBtn).performClick();
        Screen.waitFor(() -> login.findViewById(R.id.passwordBtn).isShown());
        login.findViewById(R.id.passwordBtn).performClick();
        Screen.waitFor(() -> login.findViewById(R.id.passwordField) != null);
        ((TextView) login.findViewById(R.id.passwordField)).setText("Bob-Pass-1");
        login.findViewById(R.id.connectBtn).performClick();
        behind = Screen.follow(LinkTest.next(login));
        // ...then turns it on in Settings; five wrong PINs later he is still linked
        behind.findViewById(R.id.nccLayout).performClick();
        Screen.settle();
        // The PIN is switched on after linking; the PIN screen then asks for it on the next
        // return.
        behind.findViewById(R.id.pinSwitch).performClick();
        PinActivity pin = leave();
        for (int i = 0; i < PinFragment.PIN_FAILED_ATTEMPTS; i++) type(pin, "0000");
        Screen.settle();
        // After PIN_FAILED_ATTEMPTS wrong entries the screen stays open instead of unlinking.
        assertFalse(pin.isFinishing());
        type(pin, "2468");
        assertEquals(Activity.RESULT_OK, close(pin));
    }

    @Test
    public void aPinReplyWithoutThePinCountsAsWrong() throws Exception {
        PinActivity pin = linkAndLeave();
        // Put into the fake reply, so the answer names her identity but carries no PIN.
        String id = SMApplication.keyStorage.secureMap.get("KEY_PERSONAL_IDENTITY_ID");
        // The server answers, but names no PIN for the identity.
        LinkTest.answer("/api/2.0/identity/get-centralized-pin/", c -> c.send(200, "application/json; charset=utf-8",
                ("{\"error-code\": 0, \"message\": {\"identity-id\": \"" + id + "\"}}").getBytes(StandardCharsets.UTF_8)));
        try {
            // Even alice's correct PIN counts as a failure when the reply has no PIN.
            type(pin, "1234");
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" 4 attempts left"));
            assertFalse(pin.isFinishing());
            // Forgot PIN: the reset page ends at account/, the app asks for the PIN again.
            pin.findViewById(R.id.forgotPinLayout).performClick();
            Screen.settle();
            WebView web = (WebView) pin.findViewById(R.id.webView);
            // Jumps straight to account/, the page that ends the reset flow.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SMApplication.prodURL + "account/");
            Intent service;
            while (!(service = shadowOf(app).getNextStartedService()).getBooleanExtra(ValidateTokenService.PARAM_PIN, false)) ;
            Robolectric.buildService(ValidateTokenService.class, service).create().startCommand(0, 1);
            Screen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screen.settle();
            // After the dialog's OK the web view is gone and the PIN pad is back, with the screen
            // still open.
            assertNull(pin.findViewById(R.id.webView));
            assertFalse(pin.isFinishing());
        } finally {
            LinkTest.answer(null, null);
        }
    }

    @Test
    public void fingerprintUnlocksOnARecognisedFinger() throws Exception {
        // Permission, hardware, one enrolled finger and a secure keyguard are all set up before
        // linking, so the fingerprint option can be offered.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        PinActivity pin = linkAndLeave();
        ((Switch) pin.findViewById(R.id.fingerPrintSwitch)).setChecked(true); // "Unlock with fingerprint"
        type(pin, "1234");
        assertEquals(Activity.RESULT_OK, close(pin));

        pin = leave(); // the fingerprint dialog opens over the PIN pad
        // A failed match only updates the dialog's status; the PIN screen stays open.
        sensor.authenticationFails();
        Screen.settle();
        assertEquals("Fingerprint not recognized. Try again", ((TextView) finger(pin).findViewById(R.id.fingerprint_status)).getText().toString());
        assertFalse(pin.isFinishing());
        // Cancelling the dialog leaves the keypad, and the PIN still unlocks.
        finger(pin).findViewById(R.id.cancel_button).performClick();
        type(pin, "1234");
        assertEquals(Activity.RESULT_OK, close(pin));

        pin = leave();
        assertTrue(finger(pin).isShowing());
        // A recognised finger finishes the PIN screen with RESULT_OK without any typing.
        sensor.authenticationSucceeds();
        Screen.waitFor(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, close(pin));
    }
}

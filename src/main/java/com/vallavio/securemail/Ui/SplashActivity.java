package com.vallavio.securemail.Ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;

import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.Login.LoginActivity;
import com.vallavio.securemail.Ui.Login.LoginFragment;
import com.vallavio.securemail.Util.CommonUtil;

/**
 * Entry point of the app. It shows nothing: a device that is not linked goes to the login screen,
 * a linked one to the main screen, which asks for the PIN itself. A shared file (ACTION_SEND with
 * EXTRA_STREAM, as SplashSendActivity receives it) is handed on to MainActivity, which opens the
 * compose screen with it.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (isLinked()) {
            intent = new Intent(this, MainActivity.class);

            Intent received = getIntent();
            if (received != null && Intent.ACTION_SEND.equals(received.getAction())) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) received.getParcelableExtra(Intent.EXTRA_STREAM));
                // The read grant came with the share to this activity, which finishes now; it is
                // passed on so MainActivity and the compose screen can still open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Linked means a login completed (LoginFragment sets KEY_PREF_CONNECTED, a rejected login clears
     * it) and the auth token it stored is still in the secure store (an unlink wipes it).
     */
    private boolean isLinked() {
        SharedPreferences pref = getSharedPreferences(LoginFragment.PREF_LOCATION, MODE_PRIVATE);
        if (!pref.getBoolean(LoginFragment.PREF_CONNECTED, false))
            return false;

        return SMApplication.keyStorage != null
                && !CommonUtil.isEmpty(SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN"));
    }
}

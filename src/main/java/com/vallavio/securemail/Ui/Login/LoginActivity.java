/*
 * Hosts the login flow. It shows the check step first, and when that step reports an organization
 * it pushes either the password or the SSO login step onto the back stack; on connect, either step
 * opens MainActivity and finishes this activity. isInCheckScreen decides whether a back press is
 * first offered to the check step through allowToExit. On creation it also installs a DBHelper in
 * SMApplication and shows an unlink alert when a flag in PREF_LOCATION is set, and on each pause
 * it records the PIN-passed time.
 */
package com.vallavio.securemail.Ui.Login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.Logs.DBHelper;
import com.vallavio.securemail.Ui.MainActivity;
import com.vallavio.securemail.Util.CommonUtil;

public class LoginActivity extends AppCompatActivity {

    /**
     * Replaced by the restored instance in onAttachFragment after a re-creation, so the callback
     * set in onCreate and the back handling reach the fragment actually shown.
     */
    private CheckLoginFragment checkLoginFragment = new CheckLoginFragment();
    /**
     * True while the check step is the top screen; set from the back stack in onCreate and cleared
     * when the check step reports a result.
     */
    private boolean isInCheckScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        SMApplication.setDbHelper(new DBHelper(this));

        // After a re-creation a login step may be showing again (see onAttachFragment).
        isInCheckScreen = getSupportFragmentManager().getBackStackEntryCount() == 0;

        checkLoginFragment.setmCallback(new CheckLoginFragment.CheckLoginFragmentCallback() {

            @Override
            public void onServer(int statusCode, String email, String orgName, String orgID, boolean ssoLogin, boolean ssoLoginIsAvailable) {

                isInCheckScreen = false;

                // Empty org fields come from a non-zero server error code in the check step; no
                // login step is pushed and the check screen stays.
                if (orgName.length() == 0 || orgID.length() == 0) {
                    Toast.makeText(LoginActivity.this, "Secure mail account not found", Toast.LENGTH_LONG).show();
                } else {
                    if (!ssoLogin) {
                        LoginFragment lf = LoginFragment.newInstance(statusCode, email, orgName, orgID, ssoLoginIsAvailable);
                        lf.setmCallback(new LoginFragment.LoginFragmentCallback() {
                            @Override
                            public void onConnect() {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                // Zero transition animations make the switch instant, and finish
                                // removes the login screens so back from the main screen does not
                                // return here.
                                overridePendingTransition(0, 0);
                                finish();
                            }
                        });
                        // Added to the back stack, so back from the login step returns to the
                        // check step.
                        loadFragment(lf, true);
                    } else {
                        SSOLoginFragment lf = SSOLoginFragment.newInstance(statusCode, email, orgName, orgID);
                        lf.setmCallback(new LoginFragment.LoginFragmentCallback() {
                            @Override
                            public void onConnect() {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                            }
                        });
                        loadFragment(lf, true);
                    }
                }
            }
        });

        // Not on the back stack, so back from this screen leaves the activity once allowToExit
        // agrees. After a re-creation the fragment manager has restored the steps itself.
        if (savedInstanceState == null)
            loadFragment(checkLoginFragment, false);

        checkUnlink();
    }

    /**
     * The steps restored after a re-creation are new instances: the check step becomes
     * checkLoginFragment, whose callback onCreate sets, and a login step opens the main screen.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof CheckLoginFragment) {
            checkLoginFragment = (CheckLoginFragment) fragment;
        } else if (fragment instanceof LoginFragment && ((LoginFragment) fragment).mCallback == null) {
            ((LoginFragment) fragment).setmCallback(new LoginFragment.LoginFragmentCallback() {
                @Override
                public void onConnect() {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
        }
    }

    /**
     * Replaces whatever is in mainLayout with sf; with addToBack the previous step is kept on the
     * back stack under the name "back". An exception from commit, such as after the state has been
     * saved, is only printed.
     */
    public void loadFragment(Fragment sf, boolean addToBack) {

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        if (addToBack)
            fTransaction.addToBackStack("back");

        fTransaction.replace(R.id.mainLayout, sf);

        try {
            fTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is reset right after the alert is shown, so each unlink produces the alert once.
     */
    private void checkUnlink() {
        SharedPreferences pref = getSharedPreferences("PREF_LOCATION", MODE_PRIVATE);
        boolean isUnlink = pref.getBoolean("UNLINK_HAPPENS", false);

        if (isUnlink) {
            showAlertUnlink();
            pref.edit().putBoolean("UNLINK_HAPPENS", false).apply();
        }
    }

    private void showAlertUnlink () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("You have 5 failed PIN attempts. For security purposes, your account will now be unlinked.");
        builder.setPositiveButton(android.R.string.ok, null);
        // Not cancelable, so only the OK button dismisses it.
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the PIN-passed time through CommonUtil on every pause of this screen.
        CommonUtil.setPinPassedTime(this);
    }

    @Override
    public void onBackPressed() {
        // Outside the check screen, back pops the login step. On the check screen it leaves only
        // when allowToExit agrees; otherwise the press just closes the SSO/password choice.
        if (!isInCheckScreen) {
            super.onBackPressed();
        } else {
            if (checkLoginFragment.allowToExit())
                super.onBackPressed();
        }
    }
}

/*
 * Main screen: a left drawer swaps the Inbox, Sent, Outbox, Logs, Settings and server-setup
 * fragments into one container, and a send button opens EmailActivity to compose. The shared
 * SMApplication.canSendEmail flag is worked out from four things: the HandleService connection,
 * the template folder on disk, a JSON policy in preferences, and the stored identity id and auth
 * token. The send button and the automatic compose launch both read that flag. The check reruns on
 * HandleService status changes, when exchangeFragment connects, on every resume, and on
 * TemplatesStatus broadcasts. A handler starts ValidateTokenService 10 s after each resume and
 * every 5 minutes after that. A shared ACTION_SEND intent is passed to compose with its
 * EXTRA_STREAM and cleared on pause, except while the PIN screen from CheckPinActivity is up.
 */
package com.vallavio.securemail.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.Email.EmailService;
import com.vallavio.securemail.Services.TemplateService;
import com.vallavio.securemail.Services.ValidateTokenService;
import com.vallavio.securemail.Ui.CreateEmail.EmailActivity;
import com.vallavio.securemail.Ui.Dialogs.EWSNotConnectedDialog;
import com.vallavio.securemail.Ui.EWS.ExchangeFragment;
import com.vallavio.securemail.Ui.Inbox.InboxFragment;
import com.vallavio.securemail.Ui.Logs.DBHelper;
import com.vallavio.securemail.Ui.Logs.LogFragment;
import com.vallavio.securemail.Ui.SentItems.SentFragment;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CheckPinActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Local broadcast action names; TOKENHASEXPIRE and TemplatesStatus get receivers in onStart,
     * while EmailStatus and SendDialogDismissed are only declared in this class.
     */
    public final static String TOKENHASEXPIRE = "TOKENHASEXPIRE";
    public final static String TemplatesStatus = "TemplatesStatus";
    public final static String EmailStatus = "EmailStatus";
    public static final String SendDialogDismissed = "SendDialogDismissed";

    private DrawerLayout drawerLayout;

    /**
     * logsPopup only holds the inflated actions_logs menu and this activity as item listener; the
     * button shows logsPopupHelper, which is the one built with icons forced on.
     */
    private PopupMenu logsPopup;
    private MenuPopupHelper logsPopupHelper;
    /**
     * One instance of each screen is made with the activity and reused by every loadFragment call,
     * so a fragment's own fields survive switching away and back.
     */
    private ExchangeFragment exchangeFragment = new ExchangeFragment();
    private LogFragment logFragment = new LogFragment();
    private NCCFragment nccFragment = new NCCFragment();
    private SentFragment sentFragment = new SentFragment();
    private InboxFragment inboxFragment = new InboxFragment();
    private PausedEmailsFragment pausedEmailsFragment = new PausedEmailsFragment();

    /**
     * Tracks whether the left drawer is open; both the drawer listener and toggleActionLayout
     * write it, and toggleActionLayout decides open or close from it.
     */
    private boolean actionLayoutIsShown = false;
    private TextView nameText, emailText;

    private ImageButton sendBtn;
    private TextView toolbarTitle;

    private LinearLayout logLayout;
    private LinearLayout logTopLayout;
    /**
     * Same object as SMApplication.handleService once onCreate runs; statusCallback is kept in a
     * field so pinIsConnect can attach it again after showPinScreen removes it.
     */
    private HandleService handleService;
    private HandleService.HandleServiceCallback statusCallback;

    /**
     * Token check timing in milliseconds: 10000 ms (10 s) after each resume, then 300000 ms (5
     * minutes) between later checks.
     */
    private long initialDelay = 10000;
    private long periodicDelay = 300000; // every 5 minutes
    private Handler tokenHandler = new Handler();

    /**
     * Each run starts ValidateTokenService and reposts itself, so one post from onResume gives
     * checks at 10 s, 5 min 10 s, 10 min 10 s and onward until the callbacks are removed.
     */
    private Runnable tokenRunnable = new Runnable() {
        @Override
        public void run() {
            checkForToken();
        }
    };

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handles only the two logs popup items; any other id is reported back as unhandled with
        // false.
        boolean didHandleIt = true;
        switch (item.getItemId()) {
            case R.id.emailItem:
                logFragment.emailAllLogs();
                break;
            case R.id.deleteItem:
                logFragment.deleteLogs();
                break;
            default:
                didHandleIt = false;
        }
        return didHandleIt;
    }

    /**
     * Set when EmailActivity returns RESULT_OK; onResume, which runs after onActivityResult on
     * return, then shows the Outbox and clears it.
     */
    private boolean moveToPendingEmails = false;
    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        if(code == EmailActivity.CODE && resultCode == RESULT_OK) {
            moveToPendingEmails = true;
        }
        super.onActivityResult(code, resultCode, data);
    }

    // if the user can send emails
    private void checkIfWeCanSendEmail() {

        // canSendEmail ends up true only when connected, the template folder exists and the policy
        // preference parses to a JSON object like {"value":true}; an empty preference, unparsable
        // text or a missing value key (getBoolean throws) all give false.
        if(handleService.isConnected) {

            // check if the policy is turned off
            // if it's turned off the user cannot send email
            SharedPreferences sharedPreferences = getSharedPreferences("PREF_LOCATION",MODE_PRIVATE);
            String policyValue = sharedPreferences.getString("KEY_PREF_SECUREMAIL","");

            SMApplication.canSendEmail = true;
            if(SMApplication.templateFolderDoesExist) {
                if (policyValue.length() == 0) {
                    SMApplication.canSendEmail = false;
                } else {
                    try {
                        JSONObject jo = new JSONObject(policyValue);
                        SMApplication.canSendEmail = jo.getBoolean("value");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SMApplication.canSendEmail = false;
                    }
                }
            } else {
                SMApplication.canSendEmail = false;
            }
        } else {
            SMApplication.canSendEmail = false;
        }


        // check if we have enough credentials to send emails
        String identityId = SMApplication.keyStorage.secureMap.get("KEY_IDENTITY_ID");
        String authToken = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");

        // The credential check runs after the policy and can only lower the result: even with
        // {"value":true}, an empty identity id or auth token forces canSendEmail to false.
        if(CommonUtil.isEmpty(identityId) || CommonUtil.isEmpty(authToken)) {
            SMApplication.canSendEmail = false;
        }

        // the user cannot send email
        if(!SMApplication.canSendEmail) {
            // The denied path leaves the send button's visibility as it is; only the allowed path
            // below changes it.
            weCanNotSendEmail();
        } else { // the user can send email

            weCanSendEmail();
        }
    }


    // show a toast if the user can't send email
    private void weCanNotSendEmail() {
        // The toast appears only when connected and the template folder exists, so nothing is
        // shown while disconnected or before templates are on disk.
        if(handleService.isConnected && SMApplication.templateFolderDoesExist) {
            Toast.makeText(this, "Secure mail is disabled for this organization", Toast.LENGTH_LONG).show();
        }
    }

    // show the send button only if the user can send email
    private void weCanSendEmail() {

        boolean showSendButton = false;
        // show/hide send button
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        // The send button stays only on Sent, Outbox and Inbox; on any other fragment, Logs
        // included, it becomes GONE, which also gives up its layout space, unlike the INVISIBLE
        // used by toggleSendButton.
        if(fragment instanceof SentFragment || fragment instanceof PausedEmailsFragment || fragment instanceof InboxFragment) {
            showSendButton = true;
        }

        if(showSendButton) {
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Receivers are added in onStart and removed here, so token-expiry and template-status
        // broadcasts are handled only while the activity is started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenExpire);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTemplatesStatus);
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(mTokenExpire, new IntentFilter(TOKENHASEXPIRE));
        LocalBroadcastManager.getInstance(this).registerReceiver(mTemplatesStatus, new IntentFilter(TemplatesStatus));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Button moreLogsBtn = (Button) findViewById(R.id.moreLogsBtn);
        moreLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logsPopupHelper.show();
            }
        });
        // The popup is anchored to the more-logs button, and the helper below is anchored to the
        // same button.
        logsPopup = new PopupMenu(this, moreLogsBtn);

        logsPopup.setOnMenuItemClickListener(this);
        MenuInflater inflater = logsPopup.getMenuInflater();
        inflater.inflate(R.menu.actions_logs, logsPopup.getMenu());
        logsPopupHelper = new MenuPopupHelper(this, (MenuBuilder) logsPopup.getMenu(), moreLogsBtn, true, R.attr.actionOverflowMenuStyle);
        logsPopupHelper.setForceShowIcon(true);

        // initiate DBHelper
        SMApplication.setDbHelper(new DBHelper(this));

        // initiate handle service
        SMApplication.handleService = new HandleService(this);
        // Each onCreate builds a new HandleService and stores it in SMApplication, replacing any
        // earlier one; this field keeps a reference for the rest of the activity.
        handleService = SMApplication.handleService;
        // Runs on connection status changes. Compose and the retry of paused emails happen only
        // when the pin check passes and sending is allowed. showPinScreen clears this callback and
        // pinIsConnect sets it again.
        statusCallback = new HandleService.HandleServiceCallback() {
            @Override
            public void onStatus() {

                // Runs first so canSendEmail matches the new connection state before the condition
                // below reads it.
                checkIfWeCanSendEmail();

                boolean pinCheckPassed = checkPin();
                if(pinCheckPassed && SMApplication.canSendEmail) {
                    checkSendLeftEmails();

                    // load the main email screen or show it
                    loadEmailScreen();
                }
            }
        };
        // Attached right away; showPinScreen detaches it while the PIN screen is up.
        handleService.setmCallback(statusCallback);

        // check if the organization identity folder is downloaded already
        String orgIdentityId = SMApplication.keyStorage.secureMap.get("KEY_ORG_IDENTITY_ID");
        // With no stored org identity id, neither branch runs and templateFolderDoesExist keeps
        // its earlier value; otherwise the folder rootFile/resourceFolder/<id> decides it, and a
        // missing folder starts TemplateService.
        if(orgIdentityId != null && orgIdentityId.length() != 0) {
            File resourceFile = new File(SMApplication.rootFile,SMApplication.resourceFolder);
            File folderOrgID = new File(resourceFile,orgIdentityId);

            if(folderOrgID.exists()) {
                // The folder is in the system
                SMApplication.templateFolderDoesExist = true;
            } else {
                SMApplication.templateFolderDoesExist = false;

                // run the service to download the template file
                Intent intent = new Intent(this, TemplateService.class);
                startService(intent);
            }
        }

        // When the server-setup fragment reports a connection, the main area switches to Sent and
        // the send check reruns before anything is composed or retried.
        exchangeFragment.setmCallback(new ExchangeFragment.ExchangeFragmentCallback() {
            @Override
            public void onConnect() {

                toggleSendButton(true);
                toolbarTitle.setText("Sent");


                loadFragment(sentFragment,false, false);

                // load emails if we need to
                checkIfWeCanSendEmail();
                if(SMApplication.canSendEmail) {

                    // The flag is cleared before launching, so compose opens automatically once
                    // per true value, whichever of this callback, the status callback or onResume
                    // reaches it first.
                    if(SMApplication.appIsStartedLoadEmailScreen) {
                        SMApplication.appIsStartedLoadEmailScreen = false;

                        // load the email screen
                        Intent emailIntent = new Intent(MainActivity.this, EmailActivity.class);

                        // if it's shared with email
                        if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
                            emailIntent.setAction(getIntent().getAction());
                            emailIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                        }

                        // Clearing the intent keeps the same shared stream from being forwarded
                        // again by a later tap or resume; getIntent null is handled by every share
                        // check.
                        setIntent(null);
                        startActivityForResult(emailIntent, EmailActivity.CODE);
                    }

                    // retry all the paused emails
                    checkSendLeftEmails();
                }
            }
        });

        sendBtn = (ImageButton) findViewById(R.id.sendBtn);
        // A tap either opens compose, carrying any shared stream, or explains why sending is
        // blocked.
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // if we can send emails show the email screen
                if(SMApplication.canSendEmail) {
                    // load the email screen
                    Intent emailIntent = new Intent(MainActivity.this, EmailActivity.class);

                    // if it's shared with email
                    if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
                        emailIntent.setAction(getIntent().getAction());
                        emailIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                    }

                    setIntent(null);

                    startActivityForResult(emailIntent, EmailActivity.CODE);
                } else { // we cant send emails

                    // Blocked reasons are checked in order: template folder missing, then policy
                    // off, then missing server settings, and otherwise a still-connecting message.
                    SharedPreferences sharedPreferences = getSharedPreferences("PREF_LOCATION",MODE_PRIVATE);
                    String policyValue = sharedPreferences.getString("KEY_PREF_SECUREMAIL","");

                    // A missing template folder returns early, so the policy is not read in that
                    // case.
                    if(!SMApplication.templateFolderDoesExist) {
                        Toast.makeText(MainActivity.this, "Problem with the network. Please wait a few minutes before you try again ", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Same JSON rule as checkIfWeCanSendEmail; the result is stored in the shared
                    // policyEnabledForSecureMail flag as a side effect of the tap.
                    SMApplication.policyEnabledForSecureMail = true;
                    if (policyValue.length() == 0) {
                        SMApplication.policyEnabledForSecureMail = false;
                    } else {
                        try {
                            JSONObject jo = new JSONObject(policyValue);
                            SMApplication.policyEnabledForSecureMail = jo.getBoolean("value");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SMApplication.policyEnabledForSecureMail = false;
                        }
                    }


                    if(!SMApplication.policyEnabledForSecureMail) {
                        Toast.makeText(MainActivity.this, "Secure mail is disabled for this organization", Toast.LENGTH_LONG).show();
                    } else if(handleService.serviceUrl.length() == 0 && (handleService.email.length() == 0 || handleService.password.length() == 0 || handleService.accessToken.length() == 0)) {
                        // Reached only when no service URL is stored and at least one of email,
                        // password or access token is empty; for example, an empty URL and an
                        // empty token show this dialog, while any stored URL falls through to the
                        // wait toast.
                        EWSNotConnectedDialog ewsNotConnectedDialog = new EWSNotConnectedDialog();
                        ewsNotConnectedDialog.setmCallback(new EWSNotConnectedDialog.EWSNotConnectedDialogCallback() {
                            @Override
                            public void onConnect() {
                                // Choosing to connect hides the send button and opens the
                                // server-setup fragment without touching the drawer.
                                toggleSendButton(false);
                                loadFragment(exchangeFragment,false, false);
                            }
                        });
                        ewsNotConnectedDialog.show(getSupportFragmentManager());
                    } else {
                        Toast.makeText(MainActivity.this, "Please wait while we are trying to connect to Exchange server", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        nameText = (TextView) findViewById(R.id.nameText);
        emailText = (TextView) findViewById(R.id.emailText);

        Button actionBtn = (Button) findViewById(R.id.actionBtn);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This button cannot toggle the drawer while a sync is running.
                if(SMApplication.isEmailSyncing) {
                    Toast.makeText(MainActivity.this, "Please wait for the sync process to finish", Toast.LENGTH_SHORT).show();
                } else {
                    toggleActionLayout();
                }
            }
        });

        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);

        logTopLayout = (LinearLayout) findViewById(R.id.logTopLayout);
        // The log action bar starts hidden; toggleLogButtons switches it between VISIBLE and GONE.
        logTopLayout.setVisibility(View.GONE);

        // keep track of whether the drawer is open
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Keeps actionLayoutIsShown in step with swipes, so the next toggleActionLayout flips from
        // the drawer's real state.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Do nothing here.
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                actionLayoutIsShown = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                actionLayoutIsShown = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Do nothing here.
            }
        });

        // load the first fragment
        toolbarTitle.setText("Secure Mail");
        // The generic title is replaced at once: an empty service URL opens the server setup with
        // the send button hidden, and a stored one opens Sent.
        if(handleService.serviceUrl.length() == 0) {
            toggleSendButton(false);
            toolbarTitle.setText("Exchange Server");
            loadFragment(exchangeFragment,false, false);
        } else {
            toggleSendButton(true);
            toolbarTitle.setText("Sent");
            loadFragment(sentFragment,false, false);
        }

        // inbox
        LinearLayout inboxLayout = (LinearLayout) findViewById(R.id.inboxLayout);
        // Drawer entries pass toggleDrawer true, which closes the open drawer, and add no
        // back-stack entry, so back never returns to the previous entry.
        inboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSendButton(true);
                toolbarTitle.setText("Inbox");
                loadFragment(inboxFragment,true, false);
            }
        });

        // sent
        LinearLayout sentLayout = (LinearLayout) findViewById(R.id.sentLayout);
        sentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSendButton(true);
                toolbarTitle.setText("Sent");
                loadFragment(sentFragment,true, false);
            }
        });

        // exchange server
        LinearLayout exchangeLayout = (LinearLayout) findViewById(R.id.exchangeLayout);
        exchangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSendButton(false);
                toolbarTitle.setText("Exchange Server");
                loadFragment(exchangeFragment, true, false);
            }
        });

        // ncc settings
        LinearLayout nccLayout = (LinearLayout) findViewById(R.id.nccLayout);
        nccLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSendButton(false);
                toolbarTitle.setText("Settings");
                loadFragment(nccFragment, true, false);
            }
        });

        // logs
        logLayout = (LinearLayout) findViewById(R.id.logLayout);
        logLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs turns the send button on here, but a later weCanSendEmail run hides it
                // again because LogFragment is not in its list.
                toggleSendButton(true);
                toolbarTitle.setText("Logs");
                loadFragment(logFragment, true,false);
            }
        });

        // outbox
        LinearLayout pausedEmailsLayout = (LinearLayout) findViewById(R.id.pausedEmailsLayout);
        pausedEmailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSendButton(true);
                toolbarTitle.setText("Outbox");
                loadFragment(pausedEmailsFragment,true,false);
            }
        });

        // try sending any left emails if the service is up and running
        if(handleService.isConnected) {
            // On this path paused emails are retried on the connection alone; canSendEmail is not
            // read.
            checkSendLeftEmails();
        }
    }

    public void toggleLogButtons(boolean show) {
        if(show) {
            logTopLayout.setVisibility(View.VISIBLE);
        } else {
            logTopLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only starts EmailService; which emails get retried is up to that service.
     */
    private void checkSendLeftEmails() {
        Intent intent = new Intent(this, EmailService.class);
        startService(intent);
    }

    /**
     * INVISIBLE hides the button but keeps its layout space.
     */
    private void toggleSendButton(boolean show) {
        if(show) {
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Replaces whatever is in mainLayout; every caller in this class passes addToBackStack false.
     */
    public void loadFragment(Fragment fragment, boolean toggleDrawer, boolean addToBackStack) {

        if(toggleDrawer) {
            toggleActionLayout();
        }
        // show the selected fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fTransaction = fm.beginTransaction();
        if(addToBackStack) {
            fTransaction.addToBackStack("back");
        }
        fTransaction.replace(R.id.mainLayout,fragment);
        try {
            // commit can throw, for instance after the activity state has been saved; the
            // exception is printed and the fragment already shown stays.
            fTransaction.commit();
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    private void toggleActionLayout() {
        // Log entry visibility is refreshed from enableLogging on every toggle, so a change to
        // that flag shows up on the next open or close.
        if(SMApplication.enableLogging) {
            logLayout.setVisibility(View.VISIBLE);
        } else {
            logLayout.setVisibility(View.INVISIBLE);
        }
        // The flag flips before use: false becomes true and the drawer opens, true becomes false
        // and it closes.
        actionLayoutIsShown = !actionLayoutIsShown;

        if(actionLayoutIsShown) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Left empty; onResume runs checkPin itself and calls showPinScreen on failure.
     */
    @Override
    protected void screenIsResumedCheckPin() {}

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on each resume; showPinScreen sets it again if the PIN check below fails, and that
        // is what makes onPause keep the share intent.
        closeActivityForPin = false;

        // check if we or the user can send email
        checkIfWeCanSendEmail();


        // check for auth token
        tokenHandler.removeCallbacks(tokenRunnable);
        // Removing first leaves a single token chain running, however many times the activity
        // resumes.
        tokenHandler.postDelayed(tokenRunnable, initialDelay);

        SMApplication.toggleShareFeature();

        SharedPreferences sharedPreferences = getSharedPreferences("PREF_LOCATION",MODE_PRIVATE);
        String name = sharedPreferences.getString("KEY_PREF_NAME", "");
        nameText.setText(name);

        // Shows the email held by HandleService, while the name comes from preferences.
        emailText.setText(handleService.email);


        // Consumes the flag set in onActivityResult and clears it, so the Outbox is shown once per
        // successful return from compose.
        if(moveToPendingEmails) {
            toolbarTitle.setText("Outbox");
            loadFragment(pausedEmailsFragment,false,false);
            moveToPendingEmails = false;
        }

        // if the pin check passes, load the email screen
        // otherwise show the pin screen
        boolean pinCheckPassed = checkPin();
        // Compose opens automatically only when the PIN passes and sending is allowed; a failed
        // check shows the PIN screen instead.
        if(pinCheckPassed) {
            if (SMApplication.canSendEmail) {
                loadEmailScreen();
            }
        } else {
            showPinScreen();
        }

    }

    /**
     * When appIsStartedLoadEmailScreen is true, it is cleared and compose opens even without a
     * share; otherwise compose opens only for an ACTION_SEND intent. The intent is not cleared
     * here: onPause clears it once compose takes over, unless the PIN screen is up.
     */
    private void loadEmailScreen() {
        if(SMApplication.appIsStartedLoadEmailScreen) {
            SMApplication.appIsStartedLoadEmailScreen = false;

            // load the email screen
            Intent emailIntent = new Intent(MainActivity.this, EmailActivity.class);

            // if it's shared with email
            if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {


                emailIntent.setAction(getIntent().getAction());
                emailIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            }

            startActivityForResult(emailIntent, EmailActivity.CODE);

        } else {

            // check if we have an intent if we do show the email screen
            if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
                Intent emailIntent = new Intent(MainActivity.this, EmailActivity.class);
                emailIntent.setAction(getIntent().getAction());
                emailIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));

                startActivityForResult(emailIntent, EmailActivity.CODE);
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent in loadEmailScreen and the send button sees a share
        // delivered to the running activity.
        super.setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Clearing on pause means a share is forwarded at most once; while the PIN screen is up it
        // is kept so compose can receive it after the PIN passes.
        if(!closeActivityForPin) {
            setIntent(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the token chain; onPause does not, so checks go on while the activity is paused
        // but alive.
        tokenHandler.removeCallbacks(tokenRunnable);
    }

    /**
     * Starts the validation service and then reposts itself with the 5 minute delay.
     */
    private void checkForToken() {

        Intent intent = new Intent(this, ValidateTokenService.class);
        startService(intent);

        tokenHandler.postDelayed(tokenRunnable, periodicDelay);
    }

    /**
     * Unlinks stored state through CommonUtil, stops token checks, opens SplashActivity and
     * finishes this activity.
     */
    public void clearEntries() {

        // unlink everything
        CommonUtil.unlink(this);

        tokenHandler.removeCallbacks(tokenRunnable);

        Intent splashIntent = new Intent(this, SplashActivity.class);
        startActivity(splashIntent);
        finish();
    }

    /**
     * A TOKENHASEXPIRE broadcast received while started shows a toast, then runs clearEntries.
     */
    private BroadcastReceiver mTokenExpire = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(MainActivity.this, "The token has expired and you need to login", Toast.LENGTH_LONG).show();
            clearEntries();
        }
    };

    /**
     * A TemplatesStatus broadcast refreshes the share feature and reruns the send check.
     */
    private BroadcastReceiver mTemplatesStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SMApplication.toggleShareFeature();
            checkIfWeCanSendEmail();
        }
    };

    @Override
    public void onBackPressed() {

        // if the log fragment is on show the action view
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        boolean showActionView = false;

        // On the Logs screen, back toggles the drawer instead of leaving; on any other screen the
        // default back handling runs.
        if(fragment instanceof LogFragment) {
            showActionView = true;
        }

        // if the log fragment is not on show the original back press
        if(!showActionView) {
            super.onBackPressed();
        } else {
            // if the log fragment is on show the action view
            toggleActionLayout();
        }
    }

    private Handler pinHandler = new Handler();
    private Runnable pinRunnable = new Runnable() {
        @Override
        public void run() {
            checkPin();
        }
    };
    /**
     * Detaches the HandleService callback so status changes no longer start sends or open compose
     * behind the pin screen; pinIsConnect attaches it again once the PIN passes.
     * closeActivityForPin makes onPause keep the shared intent.
     */
    @Override
    protected void showPinScreen() {

        // stop getting status from ews
        handleService.setmCallback(null);

        closeActivityForPin = true;
        super.showPinScreen();
    }

    /**
     * Set by showPinScreen and cleared at the start of each onResume; onPause reads it.
     */
    private boolean closeActivityForPin = false;

    @Override
    protected void pinIsConnect() {
        handleService.setmCallback(statusCallback);
    }
}

/*
 * Hosts one sent-items screen chosen by intent extras. It makes sure the shared database exists,
 * then loads a preview, reply or forward fragment for the given email ID and table.
 */
package com.vallavio.securemail.Ui.SentItems;

import android.os.Bundle;

import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.CreateEmail.EmailActivity;
import com.vallavio.securemail.Ui.Inbox.PreviewInboxEmailFragment;
import com.vallavio.securemail.Ui.Logs.DBHelper;

public class SentActivity extends EmailActivity {
    public static final String PARAM_EMAIL_ID = "PARAM_EMAIL_ID";
    public static final String PARAM_EMAIL_TABLE = "PARAM_EMAIL_TABLE";
    public static final String PARAM_EMAIL_TYPE = "PARAM_EMAIL_TYPE"; // Accepts 0 for preview, 1 for reply and 2 for forward

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent);
        String selectedEmailID = getIntent().getStringExtra(PARAM_EMAIL_ID);
        String table = getIntent().getStringExtra(PARAM_EMAIL_TABLE);

        // Created here before any fragment is loaded, since ReplyEmailFragment reads its row
        // through SMApplication.getDb() when its view is built.
        if (SMApplication.getDb() == null) {
            SMApplication.setDbHelper(new DBHelper(SentActivity.this));
        }

        // A missing type extra defaults to 0, the preview; 1 opens a reply, and every other value,
        // not just 2, falls through to forward.
        int type = getIntent().getIntExtra(PARAM_EMAIL_TYPE,0);
        if (type == 0) {
            // Cleared only for previews; the reply and forward paths leave the inherited value as
            // it is.
            checkBackButton = false;
            // Only the SentBox table gets the sent-mail preview; any other table name is shown
            // with the inbox preview.
            if (table.equals("SentBox")) {
                PreviewEmailFragment previewEmailFragment = PreviewEmailFragment.newInstance(selectedEmailID, table);
                loadFragment(previewEmailFragment, false, "");
            } else {
                PreviewInboxEmailFragment previewInboxEmailFragment = PreviewInboxEmailFragment.newInstance(selectedEmailID, table);
                loadFragment(previewInboxEmailFragment, false, "");
            }
        } else if (type == 1) {
            ReplyEmailFragment replyEmailFragment = ReplyEmailFragment.newInstance(selectedEmailID, table);
            loadFragment(replyEmailFragment, false, "");
        } else {
            ForwardEmailFragment forwardEmailFragment = ForwardEmailFragment.newInstance(selectedEmailID, table);
            loadFragment(forwardEmailFragment, false, "");
        }
    }

    @Override
    protected void pinIsConnect() {
    }
}

/*
 * Builds the attachment table of email_body.html: each attachment gets a copy of the row template
 * with the icon set or dropped, a link to its file on the share and its HTML-escaped name, and the
 * rows replace #table-keyword#. customizeBody calls fillAttachments only after reading fileIconUrl
 * from the page.
 */
package com.vallavio.securemail.Services.Templates;

import android.net.Uri;
import android.text.TextUtils;

import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.CreateEmail.EmailCreateFragment;

import java.util.ArrayList;

/**
 * Body of a mail with attachments, from email_body.html. #table-keyword# gets one
 * EmailCreateFragment.templateAttachmentItemHTML row per attachment, linking to the file on the
 * share.
 */
public class AttachmentTemplate extends GenericTemplate {

    public AttachmentTemplate() {
        super("email_body.html");
    }

    @Override
    protected String fillAttachments(String page, ArrayList<AttachFileObj> attachments) {
        StringBuilder rows = new StringBuilder();

        for (AttachFileObj af : attachments) {
            String row = EmailCreateFragment.templateAttachmentItemHTML;

            if (fileIconUrl != null && fileIconUrl.length() > 0) {
                row = row.replace("#imageURL", fileIconUrl);
            } else {
                // With no icon URL the whole img tag goes, so no empty image is shown.
                row = row.replace("<img src=\"#imageURL\"/>", "");
            }

            // The name is URI-encoded for the query, so "a b.pdf" becomes "a%20b.pdf".
            row = row.replace("#attachmentURL", SMApplication.prodURL + "nccsm/?share_id=" + sharedID + "&action=view&filename=" + Uri.encode(af.name));
            row = row.replace("#attachmentName", TextUtils.htmlEncode(af.name));
            rows.append(row);
        }

        // An empty list leaves the table empty.
        return page.replace("#table-keyword#", rows.toString());
    }
}

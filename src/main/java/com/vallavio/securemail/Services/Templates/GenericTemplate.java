package com.vallavio.securemail.Services.Templates;

import android.text.TextUtils;

import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fills one of the HTML templates that TemplateService unpacks into SMApplication.resourceFile.
 * Every template may hold #w# (page width), #attachments-link# (the share's page), #sendername#
 * (name) and #userbody# (message); subclasses fill what only their template holds. An optional
 * <file_icon_url>...</file_icon_url> element names the icon shown beside attachments and is
 * removed from the page. On success body holds the page; on failure body is null and errorMessage
 * says why.
 */
public abstract class GenericTemplate {

    public String name;
    public String sharedID;
    public int htmlWidthDp;
    public int htmlWidthPx;
    public int attachmentWidthDp;
    public String message;
    public String body;
    public String errorMessage;

    protected String fileIconUrl;
    private String templateName;

    protected GenericTemplate(String templateName) {
        this.templateName = templateName;
    }

    /**
     * modifySize is true for the page rendered into Message.pdf, which EmailService sizes for a
     * page htmlWidthPx wide. The mail that is sent uses htmlWidthDp, like its Sent Items copy.
     */
    public void customizeBody(ArrayList<AttachFileObj> attachments, boolean modifySize) {
        body = null;
        errorMessage = null;

        String page;
        try {
            page = readTemplate();
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = "Can not read the template " + templateName + ": " + e.getMessage();
            return;
        }

        fileIconUrl = null;
        int start = page.indexOf("<file_icon_url>");
        int end = page.indexOf("</file_icon_url>");
        if (start >= 0 && end > start) {
            fileIconUrl = page.substring(start + "<file_icon_url>".length(), end).trim();
            page = page.substring(0, start) + page.substring(end + "</file_icon_url>".length());
        }

        page = page.replace("#w#", "" + (modifySize ? htmlWidthPx : htmlWidthDp));
        page = page.replace("#attachments-link#", SMApplication.prodURL + "nccsm/?share_id=" + sharedID);
        page = page.replace("#sendername#", name == null ? "" : TextUtils.htmlEncode(name));
        page = fillAttachments(page, attachments);
        // Last, so text typed by the user is not searched for placeholders.
        page = page.replace("#userbody#", message == null ? "" : message);

        body = page;
    }

    /**
     * Fills the attachment placeholders of the template; the base templates have none.
     */
    protected String fillAttachments(String page, ArrayList<AttachFileObj> attachments) {
        return page;
    }

    private String readTemplate() throws IOException {
        return new String(CommonUtil.convertInputStreamToByte(new FileInputStream(new File(SMApplication.resourceFile, templateName))), "UTF-8");
    }
}

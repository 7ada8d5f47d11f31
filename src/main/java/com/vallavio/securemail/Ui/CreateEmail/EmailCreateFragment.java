/*
 * Drives the compose screen of an email: it collects To, CC and BCC recipients as tokens, a
 * rich-text body, a subject and file attachments, then hands all of them to the hosting
 * EmailActivity and loads EmailSettingsFragment for the next step. Files picked through the system
 * document picker are copied on a background thread into SMApplication.emailTempAttachmentsFolder.
 * The result is posted back to the main thread, where the file joins attachmentUriList and gets a
 * token view in attachmentLayout. Tapping a token opens the file, first copying it from its
 * content URI or loading it through EWS when no matching local copy exists. The draft shared with
 * EmailActivity (subjet, message, attachmentUriList) seeds the views in onCreateView and is
 * written back in moveToSettings, while the loadingAttachment flag blocks back, attach and send
 * until a copy finishes.
 */
package com.vallavio.securemail.Ui.CreateEmail;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.colormixer.ColorMixer;
import com.commonsware.cwac.colormixer.ColorMixerDialog;
import com.commonsware.cwac.richedit.ColorPickerOperation;
import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;
import com.commonsware.cwac.richtextutils.SpannedXhtmlGenerator;
import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.EmailAddress.ContactsCompletionView;
import com.vallavio.securemail.EmailAddress.FilteredArrayAdapter;
import com.vallavio.securemail.EmailAddress.TokenCompleteTextView;
import com.vallavio.securemail.Enums.EditorEnum;
import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.Enums.RecipientsEnum;
import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.Dialogs.ContactsDialog;
import com.vallavio.securemail.Ui.Dialogs.SendEmailDialog;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import microsoft.exchange.webservices.data.property.complex.EWSFileAttachment;

/**
 * Must be hosted by EmailActivity, because onCreateView, moveToSettings and the attachment openers
 * cast getActivity() to that type without a check, so any other host activity would throw
 * ClassCastException.
 */
public class EmailCreateFragment extends Fragment {

    /**
     * Log tag used by dumpFileName when it reports the display name and size it read from the
     * content provider.
     */
    private String TAG = "demo";

    public static String TAG_FRAGMENT = "EmailVerifyFragment";

    /**
     * Mail page wrapper with placeholder tokens written as #name#: #w# sits inside a CSS width
     * right before px, so whatever replaces it must be a bare number; #attachments-link# appears
     * twice, and #userbody#, #sendername# and #table-keyword# mark the body, sender line and
     * attachment rows.
     */
    public static String htmlPage = "<html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"> <title>Acme Vault</title></head><body style=\"background-color: #FAFAFA; width: #w#px; font-family: helvetica; font-size: 12px; font-weight: 400;\"><center> <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" id=\"backgroundTable\" style=\"margin: 0; padding: 0; width: 100% !important;\"> <tbody> <tr style=\"color: #808080; height: 35px\"> <td colspan=\"3\" style=\"padding: 6px; font-size: 13px; text-align: right;\"> <a style=\"color:#555555;padding:0;font-family:arial,helvetica neue,helvetica,sans-serif;font-size: 11px;\" target=\"_blank\" class=\"view-in-browser\" href=\"#attachments-link#\">Having trouble? Click here to view this email in your browser.</a> </td></tr><tr> <td colspan=\"3\"> <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background-color: #FFFFFF; border: 1px solid #DDDDDD; width: 100% !important;\"> <tbody> <tr style=\"background-color: #0b63ad; color: #fff; height: 55px\" class=\"link-tr\"> <td style=\"background-color: #0b63ad; color: #fff; padding: 10px; padding-left:20px; font-size: 20px; text-align: left\"> <img src=\"https://www.acmevault.example/file/organizations/logos/1/white_color.png?updated=3EE11C43-2E7C-4BFC-8D72-70AD0365C566\" height=\"25\" width=\"150\"/> </td><td style=\"background-color: #0b63ad; color: #ffffff; padding: 10px; text-align: right\"> &nbsp; </td><td style=\"background-color: #0b63ad; color: #ffffff; padding: 10px; text-align: right\"> <a href=\"#attachments-link#\" style=\"color: #ffffff; text-decoration: none\">Click here for attachments</a> </td></tr><tr style=\"height: 15px;\"> <td colspan=\"3\"> </td></tr><tr> <td colspan=\"3\" style=\"text-align: left; padding-left: 10px; padding-right: 10px; font-size: 12px; font-weight: 400;\"> #userbody# </td></tr><tr style=\"height: 10px\"> <td colspan=\"3\"> </td></tr><tr> <td colspan=\"3\" style=\"text-align: left; padding-left: 10px; padding-right: 10px;\"><br><br><p></p><p>#sendername# just securely shared file(s) with you.</p><p></p></td></tr><tr style=\"height: 36px\"> <td colspan=\"3\"> </td></tr><tr style=\"height: 18px;\"> <td style=\"font-weight:bold; text-align:left;color: #0b63ad; height: 18px; padding-left: 10px; padding-right: 10px;\" colspan=\"3\">Attachments:</td></tr><tr> <td colspan=\"3\" style=\"padding-left: 10px; padding-right: 10px;\"> <table style=\"padding: 20px; padding-top: 5px; padding-bottom: 5px; border: 1px solid #0b63ad; width: 300px;\"> #table-keyword# </table> <br></td></tr><tr style=\"height: 5px\"> <td colspan=\"3\"> </td></tr><tr style=\"height: 18px;\"> <td colspan=\"3\"> <div style=\"margin-left: 10px; margin-right: 10px; background-color: #eeeeee; height: 18px;\"></div></td></tr><tr style=\"height: 5px\"> <td colspan=\"3\"> </td></tr><tr> <td style=\"text-align: left; padding-top: 10px; padding-bottom: 10px; color: #777; padding-left: 10px;\">Powered by Acme Vault Courier</td><td></td><td style=\"text-align: right; color: #777; padding-right: 10px;\">Need Help? <a style=\"text-decoration: none;color: #0b63ad;\" href=\"https://www.acmevault.example/contacts/\"> Contact Us </a> </td></tr></tbody> </table> </td></tr></tbody> </table></center></body></html>";
    /**
     * Variant of htmlPage with no attachments banner link, no sender line and no attachments
     * table, so only #w#, #attachments-link# and #userbody# are left to fill; it also carries a
     * file_icon_url element inside the body.
     */
    public static String htmlPageNoAttachments = "<html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"> <title>Acme Vault</title></head><body style=\"background-color: #FAFAFA; width: #w#px; font-family: helvetica; font-size: 12px; font-weight: 400;\"><file_icon_url>https://www.acmevault.example/static/acmevault/img/sm-icon.png</file_icon_url><center> <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" id=\"backgroundTable\" style=\"margin: 0; padding: 0; width: 100% !important;\"> <tbody> <tr style=\"color: #808080; height: 35px\"> <td colspan=\"3\" style=\"padding: 6px; font-size: 13px; text-align: right;\"> <a style=\"color:#555555;padding:0;font-family:arial,helvetica neue,helvetica,sans-serif;font-size: 11px;\" target=\"_blank\" class=\"view-in-browser\" href=\"#attachments-link#\">Having trouble? Click here to view this email in your browser.</a> </td></tr><tr> <td colspan=\"3\"> <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background-color: #FFFFFF; border: 1px solid #DDDDDD; width: 100% !important;\"> <tbody> <tr style=\"background-color: #0b63ad; color: #fff; height: 55px\" class=\"link-tr\"> <td style=\"background-color: #0b63ad; color: #fff; padding: 10px; padding-left:20px; font-size: 20px; text-align: left\"> <img src=\"https://www.acmevault.example/file/organizations/logos/1/white_color.png?updated=3EE11C43-2E7C-4BFC-8D72-70AD0365C566\" height=\"25\" width=\"150\"/> </td><td style=\"background-color: #0b63ad; color: #ffffff; padding: 10px; text-align: right\"> &nbsp; </td><td style=\"background-color: #0b63ad; color: #ffffff; padding: 10px; text-align: right\"> </td></tr><tr style=\"height: 15px;\"> <td colspan=\"3\"> </td></tr><tr> <td colspan=\"3\" style=\"text-align: left; padding-left: 10px; padding-right: 10px; font-size: 12px; font-weight: 400;\"> #userbody# </td></tr><tr style=\"height: 10px\"> <td colspan=\"3\"> </td></tr><tr style=\"height: 36px\"> <td colspan=\"3\"> </td></tr><tr style=\"height: 18px;\"> <td colspan=\"3\"> <div style=\"margin-left: 10px; margin-right: 10px; background-color: #eeeeee; height: 18px;\"></div></td></tr><tr style=\"height: 5px\"> <td colspan=\"3\"> </td></tr><tr> <td style=\"text-align: left; padding-top: 10px; padding-bottom: 10px; color: #777; padding-left: 10px;\">Powered by Acme Vault Courier</td><td></td><td style=\"text-align: right; color: #777; padding-right: 10px;\">Need Help? <a style=\"text-decoration: none;color: #0b63ad;\" href=\"https://www.acmevault.example/contacts/\"> Contact Us </a> </td></tr></tbody> </table> </td></tr></tbody> </table></center></body></html>";
    /**
     * Bare wrapper with a white background and 12px text, holding only the #w# width and the
     * #userbody# content.
     */
    public static String plainHtmlPage = "<html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><body style=\"background-color: #FFFFFF; width: #w#px; font-family: helvetica; font-size: 12px; font-weight: 400;\">#userbody#</body></html>";
    /**
     * Same as plainHtmlPage except that the font size is 5px instead of 12px, so any text placed
     * in #userbody# renders much smaller.
     */
    public static String plainHtmlPageForImage = "<html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><body style=\"background-color: #FFFFFF; width: #w#px; font-family: helvetica; font-size: 5px; font-weight: 400;\">#userbody#</body></html>";
    /**
     * One table row per attachment; its tokens #attachmentURL (used twice), #imageURL and
     * #attachmentName start with '#' but have no closing '#', unlike the tokens in the page
     * wrappers.
     */
    public static String templateAttachmentItemHTML = "<tr><td><a href=\"#attachmentURL\"/><img src=\"#imageURL\"/></a></td><td><a href=\"#attachmentURL\">#attachmentName</a></td></tr>";
    /**
     * Attachments block that goes into the #attachmentSection slot of templatePageHTML; item rows
     * built from templateAttachmentItemHTML replace #attachmentList inside its inner bordered
     * table.
     */
    public static String templateAttachmentHTML = "<tr style=\"height: 18px;\">\n            <td style=\"font-weight:bold; text-align:left;color: #0b63ad; height: 18px; padding-left: 10px; padding-right: 10px;\" colspan=\"3\">Attachments:</td>\n        </tr>\n        <tr>\n            <td colspan=\"3\" style=\"padding-left: 10px; padding-right: 10px;\">\n                        <table style=\"padding: 20px; padding-top: 5px; padding-bottom: 5px; border: 1px solid #0b63ad; width: 300px;\">\n                #attachmentList\n                        </table>\n                <br>\n            </td>\n        </tr>";
    /**
     * Full page with a fixed 590px table width, the same value onCreateView assigns to
     * htmlWidthPx; its slots are #share_id, #subject, #message, #name, #email and
     * #attachmentSection, and the signature image is embedded inline as a data URI.
     */
    public static String templatePageHTML = "<html><head>\n    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n    <title>Acme Vault</title>\n</head>\n<body style=\"background-color: #FAFAFA;\">\n<center>\n    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"590px\" id=\"backgroundTable\"\n           style=\"margin: 0; padding: 0; width: 590px !important;\">\n        <tbody>\n        <tr style=\"color: #808080; height: 35px\">\n           <td colspan=\"3\" style=\"padding: 6px; font-size: 13px; text-align: right;\">\n               <a style=\"color:#555555;padding:0;font-family:arial,helvetica neue,helvetica,sans-serif;font-size: 11px;\" target=\"_blank\" class=\"view-in-browser\" href=\"https://www.acmevault.example/nccsm?nccaccount=user%40mail.example&cptype=Dropbox&cpaccount=ACCOUNT_ID&cppath=%2Foutbox%2Fuser%40mail.example%2Fdevice%2F201610%2F26%2F084233.3c0/&kmask=KMASK_PLACEHOLDER&ncppath=NCPPATH_PLACEHOLDER/\">Having trouble? Click here to view this email in your browser.</a>\n           </td>\n        </tr>\n        <tr>\n        <td colspan=\"3\">\n        <table width=\"590px\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"\n               style=\"background-color: #FFFFFF; border: 1px solid #DDDDDD; width: 590px !important;\">\n        <tbody>\n        <tr style=\"background-color: #0b63ad; color: #fff; height: 55px\" class=\"link-tr\">\n            <td style=\"background-color: #0b63ad; color: #fff; padding: 10px; padding-left:20px; font-size: 20px; text-align: left\">\n                <img src=\"https://www.acmevault.example/file/organizations/logos/1/white_color.png?updated=3EE11C43-2E7C-4BFC-8D72-70AD0365C566\" height=\"25\" width=\"150\"/>\n            </td>\n            <td style=\"background-color: #0b63ad; color: #ffffff; padding: 10px;  text-align: right\">\n                &nbsp;\n            </td>\n            <td style=\"background-color: #0b63ad; color: #ffffff; padding: 10px; text-align: right\">\n                <a href=\"#share_id\">Click here for attachments</a>\n            </td>\n        </tr>\n        <tr style=\"height: 15px;\">\n            <td colspan=\"3\">\n            </td>\n        </tr>\n        <tr>\n            <td colspan=\"3\" style=\"text-align: left; padding-left: 10px; padding-right: 10px;\">\n                <div class=WordSection1><h2><a name=\"_Toc460347062\">#subject</a><o:p></o:p></h2><p class=MsoNormal>#message<o:p></o:p></p><p class=MsoNormal><o:p>&nbsp;</o:p></p><p class=MsoNormal><o:p>&nbsp;</o:p></p><p class=MsoNormal><span style='color:#666666'><img width=154 height=24 style='width:1.6041in;height:.25in' id=\"Picture_x0020_1\" src=\"data:image/jpeg;base64,/9j/4AAQSkZJRgABAQEAYABgAAD/2wBDAAoHBwkHBgoJCAkLCwoMDxkQDw4ODx4WFxIZJCAmJSMgIyIoLTkwKCo2KyIjMkQyNjs9QEBAJjBGS0U+Sjk/QD3/2wBDAQsLCw8NDx0QEB09KSMpPT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT09PT3/wAARCAAYAJoDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwD2asi88V6LYGVbrUIY2ik8p1OchsZxj6Vr1wmh6faX3i7xZ9qt45iHVAXXOAQc4/IflWlOMXdy6GVSUlZR6m54h8TxaXoMV9YhbuS6ZY7VVORIzdKq6dpPikXVvdX+twkFgZrVIBtC9wD61xkIlj8CaJqO15IdP1FnkA52pu6/59a9PtdZ069jie3vreQS/cAkGWPpjrn2rWcfZq0VfcyhL2krydtiv/wk+keesIv4jK0jxhBnO5fvDHtUqa9psmktqa3kRsVzmbsOcfzrl/Amn2supa7eSQI9wmoyIkjLkoM549OprBubd4Lq68HqCEuNTSWMekDfMcfTAo9jFycU9v6Ye2koqTW/9I9AuPFOjWoJn1CGPESy4bOdrfdOPeq9/wCLdOg8OTatZ3ENxGuVjGSAz9lPcGsCSPT1+LDpfCEItiohEuNu72zxnGazI4oJI/G/2FEawCgxbBlA4ByV7fl7U40oab9H94pVp6rTr+CO00XxTY6noX9oS3UCGJFN1gkLExGcc1a0rxBpmt+YNNvI52j+8oyCPfB7VwWstH/wr/QTam3ERmh+0tj5dwXjzMds9c1ojStWfU5dVkvtKaVbCWMJYkhpF2nacd8HH6UOjGzd7bhGtK6Vr7F7xX4v04aLqNtp2qIuoRp8ojYg5B5wema6DS7nHh60ubmQnFsskjtyT8uSTXnkEekTfClYkNr9vkbHzMofzd/GSenH6V3MNq934Jjto/8AWSWIRcHvsxSqQjGNl3HTnKUubyMGxuPEni9Hv7K/TStOLEW6iIO8gHGTmrL3OpWvjTw/Y3V60he1lNwE+VJGAPOKTwDrdkPDMFjPPFBdWe6OWKVgpB3E5waTU5Fm+JGgSQOrq1pMUZTkH5Tg5pv4nG2iv+Ql8ClfV2/M2b3xZomn332O61GGOcHBUknafcjgVcn1Wytrm2t5rlFluv8AUL18z6VwHh3+zD4K146n5X2rzZvtHmY35/h689envUNq729v4Gnvm2KGcF3OABn5efTGKHQje39bXBYiVr/1vY9HTUrSTUZLBJ1N3Egd4u6qehrlPGHjCwOgahb6VqqDUItuPKYhuHGcHoeM9Ko3N19p8W+J30+VZJBpe1GQ5+YAZANZl4dG/wCFRxCH7N9r+XHTzPM3fN79M/hTp0Umm/IVStJppeZ6dp7tJp1s7kszRKST1JwKsVV03/kF2n/XFP8A0EVarle51rYKqW+l2dpdXVzBbqk12QZ3GcuR0z+dFFF2FkJZ6TY6fYGytbaNLU5zFjKnPXg1QtvBug2d6l3b6bFHPG25GBPyn1AziiinzyXUXJF9DRstMtNOM5s4FiNxIZZdufmY9TXO6Fpl/qHia41/V7UWjInkWsGcsF7sT7/1oopqbSfmJwTa8iK68NDVfHt5LqNh52nSWSosjdN4YdOcg9a6Sy0ix06wNlaWscVswIaMDhs9c+tFFOU5NJCjCKbZXtfDOkWVjcWcFjEttcHdLGckMfxpNK8L6Rotw0+nWSQyspUuCScdccnpwKKKnnl3K5I9iI+DdBa4nmOmQF5wQ/Bxz1wO34VrwQR2tvHBCgSKNQiKOwHAFFFDlJ7sFGK2Rl6h4S0TVbk3F5p0Mkx6vypb6461Zi0PToJ7SaK0RZLOMxQMM/u1PBAooo55WtcOSN72Kt54S0TUL/7ZdadDJOTlmORuPuOhq3qWjWGr2i2t/axzQqcqp42n2x0ooo55aa7ByR103GWOgaZpkwlsrOKGQReTuQfwZzj86qf8IXoHmzyf2ZBunBD8HGD1wO34UUUc8u4ckexsxxpDEkca7UQBVA7AdKfRRUlH/9k=\" alt=ncc><o:p></o:p></span></p><p class=MsoNormal><span style='color:#666666'>#name</span><a href=\"http://www.acmevault.example/\"><span style='color:blue'>www.acmevault.example</span></a><o:p></o:p></p><p class=MsoNormal><o:p>&nbsp;</o:p></p></div>\n            </td>\n        </tr>\n        <tr style=\"height: 10px\">\n            <td colspan=\"3\">\n            </td>\n        </tr>\n        <tr>\n            <td colspan=\"3\" style=\"text-align: left; padding-left: 10px; padding-right: 10px;\"><br><br><p></p>\n<p>#email  just securely shared file(s) with you.</p>\n<p></p>\n            </td>\n        </tr>\n        <tr style=\"height: 36px\">\n            <td colspan=\"3\">\n            </td>\n        </tr>\n        #attachmentSection\n        <tr style=\"height: 5px\">\n            <td colspan=\"3\">\n            </td>\n        </tr>\n        <tr style=\"height: 18px;\">\n            <td colspan=\"3\">\n                <div style=\"margin-left: 10px; margin-right: 10px; background-color: #eeeeee; height: 18px;\"></div>\n            </td>\n        </tr>\n        <tr style=\"height: 5px\">\n            <td colspan=\"3\">\n            </td>\n        </tr>\n        <tr>\n            <td style=\"text-align: left; padding-top: 10px; padding-bottom: 10px; color: #777; padding-left: 10px;\">Powered by Acme Vault Courier</td>\n            <td></td>\n            <td style=\"text-align: right; color: #777; padding-right: 10px;\">Need Help?\n                <a style=\"text-decoration: none;color: #0b63ad;\" href=\"https://www.acmevault.example/contacts/\">\n                Contact Us\n                </a>\n            </td>\n        </tr>\n        </tbody>\n        </table>\n        </td>\n        </tr>\n        </tbody>\n    </table>\n</center>\n</body>\n</html>\n";

    /**
     * Limit in bytes, 10 * 1024 * 1024 = 10485760; the Send handler compares each selected
     * attachment's size against it, so a 12,000,000-byte file turns saveAttachments off while
     * exactly 10485760 bytes does not.
     */
    public static int maxAttachmentSize = 10485760;

    /**
     * Folder key passed to CommonUtil.createFolderForAttachments when a token with no temp copy is
     * opened; it is protected so subclasses can set it, and nothing in this class assigns it.
     */
    protected String emailID = null;

    /**
     * Rich-text body; its spans are turned into XHTML in proceedWithEmail and the Editable itself
     * is handed to EmailActivity in moveToSettings.
     */
    protected RichEditText msg;
    protected EditText subject;

    /**
     * Token fields for the three recipient kinds; they all share emailAdapter for suggestions, and
     * their getObjects() results are filtered into the matching recipients lists before use.
     */
    protected ContactsCompletionView recipientsToEmail;
    protected ContactsCompletionView recipientsCCEmail;
    protected ContactsCompletionView recipientsBccEmail;

    /**
     * Suggestion adapter built once in onCreateView over handleService.emailContacts and attached
     * to all three recipient fields, so one filter implementation serves To, CC and BCC.
     */
    private FilteredArrayAdapter emailAdapter;

    protected TextView toolbarTitle;

    private ColorPickerOperation colorPickerOp = null;

    private static final int COLOR_REQUEST = 1337;
    /**
     * Snapshots rebuilt from the token views in proceedWithEmail and onSaveInstanceState, keeping
     * only contacts whose email passes CommonUtil.isEmailValid; moveToSettings hands these same
     * list objects to EmailActivity.
     */
    protected ArrayList<ContactObj> recipientsToList = new ArrayList<ContactObj>();
    protected ArrayList<ContactObj> recipientsCCList = new ArrayList<ContactObj>();
    protected ArrayList<ContactObj> recipientsBccList = new ArrayList<ContactObj>();
    /**
     * Mirror of the effects present on the current selection in msg, cleared and refilled by the
     * selection listener set in onCreateView.
     */
    private ArrayList<Effect<?>> effects = new ArrayList<Effect<?>>();
    /**
     * Copied from SMApplication.handleService in onCreateView; it supplies the connection flag,
     * the log buffer, token validation and the contacts list used for suggestions.
     */
    private HandleService handleService;

    /**
     * Opened on the private "PREF_LOCATION" file in onCreateView, which reads "KEY_PREF_NAME" from
     * it into name, defaulting to an empty string.
     */
    private SharedPreferences mSharedPreferences;
    private String name;

    /**
     * Recomputed on every Send tap: it starts true and becomes false as soon as one selected
     * attachment is larger than maxAttachmentSize; moveToSettings passes it to EmailActivity.
     */
    private boolean saveAttachments;
    /**
     * Starts true; the local broadcast receiver sets it true again, and onPause touches the send
     * dialog only while it is false. It is saved and restored with the instance state.
     */
    private boolean isSendDialogDismissed = true;

    /**
     * Flipped by the expand button; while false the CC and BCC rows are hidden, which matches
     * their initial GONE state set in onCreateView.
     */
    private boolean showCCBCCEmails = false;

    /**
     * actionLayout is shown only while attachmentUriList has entries; attachmentLayout holds one
     * token view per attachment in the same order as the list.
     */
    private LinearLayout actionLayout;
    private LinearLayout attachmentLayout;
    /**
     * Replaced in onCreateView by EmailActivity's own list object, so every add and remove made
     * here also changes the activity's list.
     */
    protected ArrayList<AttachFileObj> attachmentUriList;

    private LinearLayout ccLayout;
    private LinearLayout bccLayout;

    /**
     * Page metrics set in onCreateView: htmlWidthPx is fixed at 590 and attachmentPageHeight at
     * 300, and the Dp fields are those pixel values scaled by 160 / densityDpi.
     */
    private int htmlWidthPx;
    private int htmlWidthDp;
    private int htmlPageWidth;
    private int htmlPageHeight;
    private int attachmentPageHeight;
    private int attachmentWidthDp;
    private int screenWidth;
    private boolean webViewIsBeingCleared;

    /**
     * Fragment tag used in onPause to find the SendEmailDialog in the fragment manager.
     */
    public final static String TAG_SEND_DIALOG = "TAG_SEND_DIALOG";

    /**
     * Keys for the saved-instance Bundle written in onSaveInstanceState and read back in
     * onCreateView.
     */
    public final static String PARAM_OPTIONS = "PARAM_OPTIONS";
    public final static String PARAM_CONTACTS_TO = "PARAM_CONTACTS_TO";
    public final static String PARAM_CONTACTS_CC = "PARAM_CONTACTS_CC";
    public final static String PARAM_CONTACTS_BCC = "PARAM_CONTACTS_BCC";
    public final static String PARAM_SUBJECT = "PARAM_SUBJECT";
    public final static String PARAM_MESSAGE = "PARAM_MESSAGE";
    public final static String PARAM_ATTACHMENTS = "PARAM_ATTACHMENTS";
    public final static String PARAM_SAVE_ATTACHMENTS = "PARAM_SAVE_ATTACHMENTS";
    public final static String PARAM_SEND_DIALOG_DISMISSED = "PARAM_SEND_DIALOG_DISMISSED";
    /**
     * Argument keys read by loadAttachmentFromArgument: a file path to attach and whether that
     * file is encrypted; a missing flag reads as false through Bundle.getBoolean.
     */
    public static final String PARAM_SHARED_ATTACHMENT_PATH = "PARAM_SHARED_ATTACHMENT_PATH";
    public static final String PARAM_SHARED_ATTACHMENT_ENCRYPTED = "PARAM_SHARED_ATTACHMENT_ENCRYPTED";

    /**
     * Which field the contacts dialog fills; each search button sets it before calling
     * getContacts, and any value other than TO or CC lands in BCC.
     */
    private RecipientsEnum recipientsEnum;

    private ImageView extraEmailFieldsImage;

    /**
     * Registered in onStart and unregistered in onStop for the local action "SendDialogDismissed",
     * so it only hears the dialog while the fragment is started.
     */
    private BroadcastReceiver mSendDialogDismissed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the dialog as gone so the next onPause does not try to stop and dismiss it.
            isSendDialogDismissed = true;
        }
    };

    /**
     * Builds one token view for an attachment and appends it to attachmentLayout; callers must add
     * af to attachmentUriList in the same order, because the remove button uses the list index as
     * the child index in the layout.
     */
    protected void addAtachmentToView(AttachFileObj af) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with no parent; the layout params are supplied at the end of this method when
        // the view is added.
        View v = inflater.inflate(R.layout.attachment_token, null);
        TextView name = (TextView)v.findViewById(R.id.fileText);
        // The label uses the trimmed name through CommonUtil.getNameForAttachment, while the icon
        // is chosen from the untrimmed name.
        name.setText(CommonUtil.getNameForAttachment(af.name.trim()));
        ImageView fileImage = (ImageView)v.findViewById(R.id.fileImage);
        fileImage.setImageResource(CommonUtil.getImageResource(af.name));

        Button removeBtn = (Button)v.findViewById(R.id.removeBtn);
        // The button carries its AttachFileObj as a tag, so the shared listener knows which
        // attachment it belongs to without capturing a variable.
        removeBtn.setTag(af);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachFileObj af = ((AttachFileObj)v.getTag());
                // The index must be read before the object is removed; it doubles as the child
                // position in attachmentLayout, relying on the list and the views being kept in
                // step.
                int idx = attachmentUriList.indexOf(af);
                attachmentUriList.remove(af);
                attachmentLayout.removeViewAt(idx);

                // Hiding the bar once the last attachment is removed keeps it in line with the
                // visibility rule applied in onResume and onCreateView.
                if(attachmentUriList.size() == 0){
                    actionLayout.setVisibility(View.GONE);
                }
            }
        });

        v.setTag(af);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Work happens only in isValid, after the token check; notValid is empty, so on an
                // invalid token the tap has no visible effect.
                handleService.validateToken(new HandleService.HandleServiceTokenCallback() {
                    @Override
                    public void isValid(boolean shouldConnect) {

                        // From Android M on, write access to external storage is a runtime
                        // permission; when it is missing the request is made and this tap ends
                        // without opening anything.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EmailActivity.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        } else {

                            final AttachFileObj attachFileObj = (AttachFileObj) v.getTag();
                            // An empty localFileName selects the per-email attachment folder path;
                            // otherwise the copy in SMApplication.emailTempAttachmentsFolder is
                            // opened directly.
                            if (attachFileObj.localFileName.length() == 0) {
                                final File attachmentFolder = CommonUtil.createFolderForAttachments(emailID);
                                String[] children = attachmentFolder.list();
                                File attachmentFile = null;
                                for (int i = 0; i < children.length; i++) {
                                    // For a URI-backed attachment a cached file counts only if
                                    // both name and byte length match, so a stale 1000-byte
                                    // "a.pdf" is copied again when af.size is 1200; without a URI
                                    // the name alone decides.
                                    if (attachFileObj.uriString != null) {
                                        File tempFile = new File(attachmentFolder, children[i]);
                                        if (children[i].equals(attachFileObj.name) && tempFile.length() == attachFileObj.size) {
                                            attachmentFile = new File(attachmentFolder, children[i]);
                                            break;
                                        }
                                    } else {
                                        if (children[i].equals(attachFileObj.name)) {
                                            attachmentFile = new File(attachmentFolder, children[i]);
                                            break;
                                        }
                                    }
                                }

                                // A cached hit opens at once, with no progress dialog and no
                                // background thread.
                                if (attachmentFile != null) {
                                    EmailActivity emailActivity = (EmailActivity) getActivity();
                                    emailActivity.openAttachment(attachmentFile, attachFileObj.name);
                                    return;
                                }

                                // Non-cancelable so the user cannot act on the token while the
                                // background copy or load is running.
                                final ProgressDialog pd = new ProgressDialog(getActivity());
                                pd.setMessage("loading");
                                pd.setCancelable(false);
                                pd.show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The shared log buffer is emptied first so the entry
                                        // saved with LogsEnum.exchange and "Attachment" holds only
                                        // this fetch.
                                        SMApplication.handleService.logsBuffer.setLength(0);
                                        SMApplication.handleService.logsBuffer.append("Getting file " + attachFileObj.name + " from EWS\n");
                                        // Canonical paths resolve ".." segments, so a name such as
                                        // "../x" maps outside the folder; such a name is logged,
                                        // the dialog closed and nothing is written.
                                        if (!isInFolder(attachmentFolder, new File(attachmentFolder, attachFileObj.name))) {
                                            SMApplication.handleService.logsBuffer.append("Invalid attachment name " + attachFileObj.name + "\n");
                                            pd.dismiss();
                                            CommonUtil.saveLogInDB(LogsEnum.exchange, "Attachment", SMApplication.handleService.logsBuffer.toString());
                                            return;
                                        }
                                        // A non-empty content URI wins over an EWS item id; only
                                        // when the URI is null or empty is the attachment loaded
                                        // from the mail item.
                                        if (attachFileObj.uriString != null && attachFileObj.uriString.length() != 0) {
                                            try {
                                                File attachmentFile = new File(attachmentFolder, attachFileObj.name);
                                                // Deleting then recreating makes sure no bytes of an
                                                // older same-named copy remain before the stream is
                                                // written.
                                                attachmentFile.delete();
                                                attachmentFile.createNewFile();
                                                // try-with-resources closes both the output file and
                                                // the provider stream even if a read or write
                                                // throws.
                                                try (FileOutputStream fos = new FileOutputStream(attachmentFile);
                                                     InputStream fis = getActivity().getContentResolver().openInputStream(Uri.parse(attachFileObj.uriString))) {
                                                    // Copies in 1 KB chunks; read returns -1 at end of
                                                    // stream, which stops the loop.
                                                    byte[] data = new byte[1024];
                                                    int nRead;

                                                    while ((nRead = fis.read(data, 0, data.length)) != -1) {
                                                        fos.write(data, 0, nRead);
                                                    }

                                                    fos.flush();
                                                }
                                                pd.dismiss();
                                                EmailActivity emailActivity = (EmailActivity) getActivity();

                                                emailActivity.openAttachment(attachmentFile, attachFileObj.name);
                                            } catch (IOException e) {
                                                SMApplication.handleService.logsBuffer.append(e.getMessage());
                                                pd.dismiss();
                                                e.printStackTrace();
                                            }
                                        } else if (attachFileObj.emailItemID != null && attachFileObj.emailItemID.length() != 0) {
                                            File attachmentFile = new File(attachmentFolder, attachFileObj.name);
                                            try {
                                                EWSFileAttachment ewsFileAttachment = new EWSFileAttachment(attachFileObj.emailItemID);
                                                ewsFileAttachment.setName(attachFileObj.name);
                                                ewsFileAttachment.setId(attachFileObj.attachmentItemID);
                                                attachmentFile.delete();
                                                attachmentFile.createNewFile();
                                                ewsFileAttachment.load(attachmentFile.getAbsolutePath());

                                                // Dismissing the dialog and opening the file are
                                                // posted to the main looper because this code runs
                                                // on the worker thread.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pd.dismiss();

                                                        EmailActivity emailActivity = (EmailActivity) getActivity();
                                                        emailActivity.openAttachment(attachmentFile, attachFileObj.name);
                                                    }
                                                });

                                            } catch (IOException e) {
                                                // The partial file is deleted because this branch
                                                // has no URI, so a later tap matches cached files by
                                                // name only and would otherwise open the broken
                                                // copy.
                                                SMApplication.handleService.logsBuffer.append(e.getMessage());
                                                pd.dismiss();
                                                e.printStackTrace();
                                                attachmentFile.delete();
                                            } catch (Exception e) {
                                                SMApplication.handleService.logsBuffer.append(e.getMessage());
                                                pd.dismiss();
                                                e.printStackTrace();
                                                attachmentFile.delete();
                                            }
                                        }

                                        // Reached after either branch, whether the fetch worked or
                                        // failed, so the log buffer is stored in both cases.
                                        CommonUtil.saveLogInDB(LogsEnum.exchange, "Attachment", SMApplication.handleService.logsBuffer.toString());
                                    }
                                }).start();


                            } else {

                                // Attachments with a temp copy open straight from that file; if
                                // the file is no longer there, the tap does nothing.
                                File tempFile = new File(SMApplication.emailTempAttachmentsFolder, attachFileObj.localFileName);

                                if (tempFile.exists()) {
                                    EmailActivity emailActivity = (EmailActivity) getActivity();
                                    emailActivity.openAttachment(tempFile, attachFileObj.name);
                                }
                            }
                        }
                    }

                    @Override
                    public void notValid() {

                    }

                });
            }
        });

        // Width wraps the token and height fills the row; setMargins takes pixels, so the 10 left
        // margin does not scale with density.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.setMargins(10, 0, 0, 0);

        attachmentLayout.addView(v, param);

        // Adding any token makes the attachment bar visible, which keeps it matching the non-empty
        // list.
        if(actionLayout.getVisibility() == View.GONE) {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
     * stops a sibling from passing the prefix test: for folder /a/att, file /a/att2/x does not
     * start with "/a/att/". An IOException counts as outside the folder.
     */
    private static boolean isInFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Size reported by the provider for the last picked document; dumpFileName writes it only when
     * the SIZE column is not null, and onActivityResult copies it into the new attachment.
     */
    private int fileSize = 0;

    /**
     * True from the moment a picked file starts copying until the copy posts its result or fails;
     * back, attach and send all refuse to act while it is set.
     */
    public boolean loadingAttachment = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {

        // Only results from the document picker launched with READ_REQUEST_CODE and confirmed by
        // the user are handled; any other request code or a cancelled pick is ignored.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            /*
             * The document selected by the user won't be returned in the intent.
             * Instead, a URI to that document will be contained in the return
             * intent provided to this method as a parameter.
             *
             * Pull that URI using resultData.getData().
             */

            if (resultData != null) {
                AttachFileObj af = new AttachFileObj();
                Uri uri = resultData.getData();
                // dumpFileName must run before af.size is assigned, because it is the call that
                // updates fileSize from the provider's SIZE column.
                af.name = dumpFileName(uri);
                af.uriString = uri.toString();
                af.size = fileSize;
                // This call must set af.localFileName, which names the temp copy written by the
                // thread below.
                af.saveItInTempFolder();

                // Raised before the thread starts so that the buttons are blocked right away, not
                // only once copying begins.
                loadingAttachment = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // The picked document is copied into the temp attachments folder in 1
                            // MiB chunks, so later opens and sends can use a local file.
                            File tempFile = new File(SMApplication.emailTempAttachmentsFolder, af.localFileName);
                            InputStream inputStream = EmailCreateFragment.this.getActivity().getContentResolver().openInputStream(Uri.parse(af.uriString));
                            FileOutputStream fos = new FileOutputStream(tempFile);

                            byte[] data = new byte[1024 * 1024];
                            int nRead;

                            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                                fos.write(data, 0, nRead);
                            }

                            fos.flush();
                            fos.close();
                            // List and view changes must happen on the main thread, so the outcome
                            // is posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    loadingAttachment = false;
                                    // an empty copy is accepted only when the provider also reported size 0
                                    if(tempFile.length() > 0 || (tempFile.length() == 0 && fileSize == 0)) {
                                        // The list add precedes the view add, which keeps list
                                        // indexes and child positions aligned for the remove
                                        // button.
                                        attachmentUriList.add(af);
                                        addAtachmentToView(af);
                                    } else {
                                        // The copy came out empty although the provider reported a
                                        // non-zero size, so the attachment is left out and the
                                        // user is told by name.
                                        Toast.makeText(getActivity(), "File " + af.name + " is not added in the list of attachments", Toast.LENGTH_LONG).show();
                                    }

                                }
                            });

                        } catch (FileNotFoundException e) {
                            // On a failed open or copy the flag is cleared so the buttons work
                            // again; the error is logged and the attachment is not added.
                            loadingAttachment = false;
                            e.printStackTrace();
                            CommonUtil.saveLogInDB(LogsEnum.application, "Compose", e.getMessage());
                        } catch (IOException e) {
                            loadingAttachment = false;
                            e.printStackTrace();
                            CommonUtil.saveLogInDB(LogsEnum.application, "Compose", e.getMessage());
                        }
                    }
                }).start();

            }

        }
    }

    /**
     * Resumes the recipient fields, re-reads a shared attachment from the arguments and syncs the
     * attachment bar with the list; onStop clears the arguments, so after a stop the shared path
     * is not read again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The token fields are flagged as not paused here and as paused in onPause.
        recipientsToEmail.isPaused = false;
        recipientsCCEmail.isPaused = false;
        recipientsBccEmail.isPaused = false;

        Bundle bundle = getArguments();
        if(bundle != null) {
            loadAttachmentFromArgument(bundle);
        }

        // Visibility follows the list size, since attachments may have been added or removed while
        // the fragment was away.
        if(attachmentUriList.size() == 0){
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Attaches a file given by path in the arguments; no temp copy is made, so localFileName stays
     * unset and tapping it later goes through the per-email folder path using the file URI. A
     * missing file gives size 0 through File.length.
     */
    public void loadAttachmentFromArgument(Bundle bundle) {

        boolean isEncrypted = bundle.getBoolean(PARAM_SHARED_ATTACHMENT_ENCRYPTED);

        String path = bundle.getString(PARAM_SHARED_ATTACHMENT_PATH);

        if(path != null){

            AttachFileObj af = new AttachFileObj();
            File file = new File(path);
            Uri uri = Uri.fromFile(file);

            af.name = file.getName();
            af.uriString = uri.toString();
            af.size = file.length();
            af.isFileEncrypted = isEncrypted;
            attachmentUriList.add(af);
            addAtachmentToView(af);
        }
    }


    /**
     * Pauses the recipient fields and, while a send dialog is known to be open, tells it to stop
     * listening and closes it with forceToDismiss(false).
     */
    @Override
    public void onPause() {
        super.onPause();

        recipientsToEmail.isPaused = true;
        recipientsCCEmail.isPaused = true;
        recipientsBccEmail.isPaused = true;

        if(!isSendDialogDismissed) {
            // The dialog is looked up by TAG_SEND_DIALOG; if it is not in the fragment manager,
            // nothing more happens.
            SendEmailDialog sed = ((SendEmailDialog) getFragmentManager().findFragmentByTag(TAG_SEND_DIALOG));

            if (sed != null) {
                sed.stopListening();
                sed.forceToDismiss(false);
            }
        }


    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with the registration in onStart, so the receiver is only attached while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSendDialogDismissed);

        if(getArguments() != null){
            // Clearing the arguments stops the shared attachment from being added again the next
            // time onResume runs.
            getArguments().clear();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listens for the local "SendDialogDismissed" broadcast so isSendDialogDismissed is reset
        // when the send dialog goes away.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                (mSendDialogDismissed),
                new IntentFilter("SendDialogDismissed")
        );

    }

    public static EmailCreateFragment newInstance(int index, String title) {
        return new EmailCreateFragment();
    }

    /**
     * Deletes the temp copies made for picked files; attachments with an empty localFileName have
     * no temp copy and are left alone.
     */
    public void deleteNewAttachments(){
        for (AttachFileObj attachFileObj : attachmentUriList){
            if(attachFileObj.localFileName.length() != 0){
                File tempFile = new File(SMApplication.emailTempAttachmentsFolder, attachFileObj.localFileName);
                if(tempFile.exists()){
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * Returns false only when subject and body are empty and there are no attachments or recipient
     * tokens. The subject is not trimmed here, so a subject of spaces counts as a change and
     * triggers the discard prompt.
     */
    public boolean haveWeMadeChangesToEmail(){
        if(subject.getText().toString().length() == 0
                && msg.getText().toString().length() == 0
                && attachmentUriList.size() <= 0
                && recipientsToEmail.getObjects().size() <= 0
                && recipientsCCEmail.getObjects().size() <= 0
                && recipientsBccEmail.getObjects().size() <= 0){
            return false;
        } else {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views are found and wired first; saved state is restored next, and the draft held by
        // EmailActivity is applied last.
        View rootView = inflater.inflate(R.layout.fragment_email_create, container, false);

        toolbarTitle = (TextView)rootView.findViewById(R.id.toolbarTitle);

        // Reads the private "PREF_LOCATION" preferences and stores the value of "KEY_PREF_NAME" in
        // name, using an empty string when it is missing.
        mSharedPreferences = getActivity().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
        name = mSharedPreferences.getString("KEY_PREF_NAME", "");

        Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Leaving while a picked file is still being copied is refused, the same guard
                // used by the attach and send buttons.
                if (loadingAttachment){
                    Toast.makeText(getActivity(), "Please wait to finish loading the attachment", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A draft with any content asks for confirmation; both ways out delete the temp
                // copies and finish with RESULT_CANCELED.
                if(haveWeMadeChangesToEmail()) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage("If you proceed, this email will be discarded. Do you wish to continue?");
                    alertDialog.setIcon(R.mipmap.ic_launcher);

                    alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteNewAttachments();
                            getActivity().setResult(Activity.RESULT_CANCELED);
                            getActivity().finish();
                        }
                    });

                    alertDialog.setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });

                    alertDialog.show();

                } else {
                    deleteNewAttachments();
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            }
        });

        // handleService must be set before the adapter is built, because the adapter reads
        // handleService.emailContacts.
        handleService = SMApplication.handleService;
        // Starts empty here and is replaced below by EmailActivity's list once the views exist.
        attachmentUriList = new ArrayList<>();

        actionLayout = (LinearLayout) rootView.findViewById(R.id.actionLayout);
        attachmentLayout = (LinearLayout) rootView.findViewById(R.id.attachmentLayout);

        subject = (EditText) rootView.findViewById(R.id.subjectField);
        recipientsToEmail = (ContactsCompletionView) rootView.findViewById(R.id.recipientsToEmail);
        recipientsCCEmail = (ContactsCompletionView) rootView.findViewById(R.id.recipientsCCEmail);
        recipientsBccEmail = (ContactsCompletionView) rootView.findViewById(R.id.recipientsBccEmail);
        ccLayout = (LinearLayout) rootView.findViewById(R.id.ccLayout);
        // CC and BCC start hidden, matching showCCBCCEmails starting false.
        ccLayout.setVisibility(View.GONE);
        bccLayout = (LinearLayout) rootView.findViewById(R.id.bccLayout);
        bccLayout.setVisibility(View.GONE);
        extraEmailFieldsImage = (ImageView) rootView.findViewById(R.id.extraEmailFieldsImage);

        Button extraEmailFieldsBtn = (Button) rootView.findViewById(R.id.extraEmailFieldsBtn);
        extraEmailFieldsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap flips the flag and shows or hides both rows together, swapping the
                // arrow icon to match.
                showCCBCCEmails = !showCCBCCEmails;

                if(showCCBCCEmails){
                    ccLayout.setVisibility(View.VISIBLE);
                    bccLayout.setVisibility(View.VISIBLE);
                    extraEmailFieldsImage.setBackgroundResource(R.drawable.ic_expand_less);
                } else {
                    ccLayout.setVisibility(View.GONE);
                    bccLayout.setVisibility(View.GONE);
                    extraEmailFieldsImage.setBackgroundResource(R.drawable.ic_expand_more);
                }

            }
        });


        // The adapter reuses convertView when one is given and shows each contact's name and email
        // in contact_layout.
        emailAdapter = new FilteredArrayAdapter<ContactObj>(getActivity(), R.layout.contact_layout, handleService.emailContacts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {

                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_layout, parent, false);
                }

                ContactObj contact = getItem(position);

                ((TextView) convertView.findViewById(R.id.name)).setText(contact.name);
                ((TextView) convertView.findViewById(R.id.value)).setText(contact.email);

                return convertView;
            }

            @Override
            protected boolean keepObject(ContactObj obj, String mask) {

                // Matching is a case-insensitive substring test on the name, when it is not empty,
                // or on the email: mask "Sm" becomes "sm" and keeps a contact whose email contains
                // "sm". The email is read without a null check.
                mask = mask.toLowerCase();
                if ((!TextUtils.isEmpty(obj.name) && obj.name.toLowerCase().contains(mask)) || obj.email.toLowerCase().contains(mask)) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // The same adapter instance serves all three fields; SelectDeselect sets how a tapped
        // token reacts.
        recipientsToEmail.setAdapter(emailAdapter);
        recipientsToEmail.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);

        recipientsCCEmail.setAdapter(emailAdapter);
        recipientsCCEmail.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);

        recipientsBccEmail.setAdapter(emailAdapter);
        recipientsBccEmail.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);

        msg = (RichEditText) rootView.findViewById(R.id.msgField);

        // Keeps effects in line with whatever formatting covers the current selection, replacing
        // the old contents on each change.
        msg.setOnSelectionChangedListener(new RichEditText.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selectionStart, int selectionEnd, List<Effect<?>> selectedEffects) {
                EmailCreateFragment.this.effects.clear();
                EmailCreateFragment.this.effects.addAll(selectedEffects);
            }
        });

        // Clearing every item means a long press on the body shows an empty context menu.
        msg.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                contextMenu.clear();
            }
        });

        // With densityDpi 480 the scale is 480 / 160 = 3, so htmlWidthDp is (int)(590 / 3) = 196
        // and attachmentWidthDp is (int)(300 / 3) = 100; the int casts drop the fraction.
        htmlWidthPx = 590;
        attachmentPageHeight = 300;
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        htmlWidthDp = (int) (htmlWidthPx/(metrics.densityDpi/160f));
        attachmentWidthDp = (int) (attachmentPageHeight /(metrics.densityDpi/160f));
        // Physical screen width in pixels, taken from the same display metrics.
        screenWidth = metrics.widthPixels;

        // Each formatting button passes its EditorEnum to styleSelectedText, which either toggles
        // a style or opens the color picker.
        ImageButton boldBtn = (ImageButton) rootView.findViewById(R.id.boldButton);
        boldBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                styleSelectedText(EditorEnum.BOLD);
            }
        });

        ImageButton italicBtn = (ImageButton) rootView.findViewById(R.id.italicButton);
        italicBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                styleSelectedText(EditorEnum.ITALIC);
            }
        });

        ImageButton underlineBtn = (ImageButton) rootView.findViewById(R.id.underlineButton);
        underlineBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                styleSelectedText(EditorEnum.UNDERINE);
            }
        });

        ImageButton strikeBtn = (ImageButton) rootView.findViewById(R.id.strikeButton);
        strikeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                styleSelectedText(EditorEnum.STRIKE);
            }
        });

        ImageButton fgTextBtn = (ImageButton) rootView.findViewById(R.id.fgTextButton);
        fgTextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                styleSelectedText(EditorEnum.FGTEXT);
            }
        });

        ImageButton bgTextBtn = (ImageButton) rootView.findViewById(R.id.bgTextButton);
        bgTextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                styleSelectedText(EditorEnum.BGTEXT);
            }
        });

        Button attachBtn = (Button) rootView.findViewById(R.id.attachmentButton);
        attachBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (loadingAttachment){
                    Toast.makeText(getActivity(), "Please wait to finish loading the attachment", Toast.LENGTH_SHORT).show();
                    return;
                }

                // ACTION_OPEN_DOCUMENT with the openable category and any MIME type lists every
                // file the user can open; the chosen URI comes back to onActivityResult under
                // READ_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                // Filter to only show results that can be "opened", such as a
                // file (as opposed to a list of contacts or timezones)
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // Any MIME type is accepted
                intent.setType("*/*");

                startActivityForResult(intent, READ_REQUEST_CODE);
            }
        });

        Button sendbtn = (Button) rootView.findViewById(R.id.sendBtn);
        sendbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sending is refused while a picked file is still being copied, so the draft never
                // goes out with an incomplete attachment list.
                if (loadingAttachment){
                    Toast.makeText(getActivity(), "Please wait to finish loading the attachment", Toast.LENGTH_SHORT).show();
                    return;
                }

                // only proceed while connected
                if (handleService.isConnected) {
                    // The log buffer is emptied before the send flow starts so it only records
                    // this attempt.
                    handleService.logsBuffer.setLength(0);
                    saveAttachments = true;

                    // Only attachments marked selected count against the limit; one oversized file
                    // is enough to turn saveAttachments off, so the loop stops there.
                    for(AttachFileObj attachFileObj : attachmentUriList){
                        if(attachFileObj.selected && attachFileObj.size > maxAttachmentSize){
                            saveAttachments = false;
                            break;
                        }
                    }

                    proceedWithEmail();
                } else {
                    Toast.makeText(getActivity(), "Please wait while we are trying to connect to Exchange server", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button searchToBtn = (Button) rootView.findViewById(R.id.searchToBtn);
        searchToBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each search button records the target field first, because the dialog callback
                // reads recipientsEnum when it closes.
                recipientsEnum = RecipientsEnum.TO;
                getContacts("");
            }
        });

        Button searchCCBtn = (Button) rootView.findViewById(R.id.searchCCBtn);
        searchCCBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientsEnum = RecipientsEnum.CC;
                getContacts("");
            }
        });

        Button searchBccBtn = (Button) rootView.findViewById(R.id.searchBccBtn);
        searchBccBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recipientsEnum = RecipientsEnum.BCC;
                getContacts("");
            }
        });

        recipientsToEmail.requestFocus();

        if (savedInstanceState != null) {

            // Subject and body restored here are replaced a few steps later by EmailActivity's
            // copies; the recipient tokens restored here stay.
            subject.setText(savedInstanceState.getString(PARAM_SUBJECT));
            msg.setText(savedInstanceState.getString(PARAM_MESSAGE));

            recipientsToList.clear();
            // The list is replaced by the one from the Bundle, and each saved contact is turned
            // back into a token.
            recipientsToList = savedInstanceState.getParcelableArrayList(PARAM_CONTACTS_TO);
            for (ContactObj co : recipientsToList) {
                recipientsToEmail.addObject(co);
            }

            recipientsCCList.clear();
            recipientsCCList = savedInstanceState.getParcelableArrayList(PARAM_CONTACTS_CC);
            for (ContactObj co : recipientsCCList) {
                recipientsCCEmail.addObject(co);
            }

            recipientsBccList.clear();
            recipientsBccList = savedInstanceState.getParcelableArrayList(PARAM_CONTACTS_BCC);
            for (ContactObj co : recipientsBccList) {
                recipientsBccEmail.addObject(co);
            }

            // Restores whether the send dialog was closed, so onPause knows whether to close it.
            isSendDialogDismissed = savedInstanceState.getBoolean(PARAM_SEND_DIALOG_DISMISSED);
        }

        // EmailActivity keeps the draft across fragment changes; taking its attachmentUriList
        // makes this fragment and the activity share one list.
        EmailActivity ea = (EmailActivity) getActivity();
        subject.setText(ea.subjet);
        msg.setText(ea.message);
        attachmentUriList = ea.attachmentUriList;
        // One token view is rebuilt per attachment, in list order, which keeps the remove index
        // rule intact.
        for (AttachFileObj af : attachmentUriList){
            addAtachmentToView(af);
        }

        if(attachmentUriList.size() == 0){
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Recipient lists are rebuilt from the token views keeping only valid emails, so invalid
     * tokens are lost on recreation; the body is saved through toString, which drops its
     * formatting spans.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        recipientsToList.clear();
        for (Object obj : recipientsToEmail.getObjects()) {
            ContactObj co = (ContactObj) obj;

            if (CommonUtil.isEmailValid(co.email)) {
                recipientsToList.add(co);
            }
        }

        outState.putParcelableArrayList(PARAM_CONTACTS_TO, recipientsToList);

        recipientsCCList.clear();
        for (Object obj : recipientsCCEmail.getObjects()) {
            ContactObj co = (ContactObj) obj;

            if (CommonUtil.isEmailValid(co.email)) {
                recipientsCCList.add(co);
            }
        }

        outState.putParcelableArrayList(PARAM_CONTACTS_CC, recipientsCCList);

        recipientsBccList.clear();
        for (Object obj : recipientsBccEmail.getObjects()) {
            ContactObj co = (ContactObj) obj;

            if (CommonUtil.isEmailValid(co.email)) {
                recipientsBccList.add(co);
            }
        }

        outState.putParcelableArrayList(PARAM_CONTACTS_BCC, recipientsBccList);

        outState.putString(PARAM_SUBJECT, subject.getText().toString());
        outState.putString(PARAM_MESSAGE, msg.getText().toString());

        // The dialog flag is saved so that onPause after recreation still knows whether a send
        // dialog is open.
        outState.putBoolean(PARAM_SEND_DIALOG_DISMISSED, isSendDialogDismissed);
    }

    /**
     * Opens the contacts dialog only while handleService is connected; otherwise the tap does
     * nothing. The chosen contacts are added as tokens to the field named by recipientsEnum, which
     * then takes focus.
     */
    private void getContacts(String searchingText){
        if (handleService.isConnected) {
            handleService.logsBuffer.setLength(0);
            ContactsDialog cd = ContactsDialog.newInstance(searchingText);
            cd.handleService = handleService;
            cd.setmCallback(new ContactsDialog.ContactsDialogCallback() {
                @Override
                public void onClose(ArrayList<ContactObj> emails) {
                    if(recipientsEnum == RecipientsEnum.TO) {
                        for (ContactObj co : emails) {
                            recipientsToEmail.addObject(co);
                        }

                        recipientsToEmail.requestFocus();
                    } else if(recipientsEnum == RecipientsEnum.CC) {
                        for (ContactObj co : emails) {
                            recipientsCCEmail.addObject(co);
                        }

                        recipientsCCEmail.requestFocus();
                    } else {
                        for (ContactObj co : emails) {
                            recipientsBccEmail.addObject(co);
                        }

                        recipientsBccEmail.requestFocus();
                    }

                    // After the dialog closes, the log buffer, which was emptied before the dialog
                    // opened, is stored under "Contact".
                    CommonUtil.saveLogInDB(LogsEnum.exchange, "Contact", SMApplication.handleService.logsBuffer.toString());
                }
            });


            // Shown through the activity's support fragment manager.
            cd.show(getActivity().getSupportFragmentManager());
        }
    }

    /**
     * Moving the cursor to the end and calling completeValidEmails first turns typed but
     * untokenized addresses into tokens, so getObjects sees them. Sending then needs one valid
     * recipient in any field, and some subject, body or attachment.
     */
    private void proceedWithEmail() {
        recipientsToEmail.setSelection(recipientsToEmail.getText().length());
        recipientsToEmail.completeValidEmails();

        recipientsToList.clear();

        for(Object obj : recipientsToEmail.getObjects()){
            ContactObj co = (ContactObj)obj;

            if (CommonUtil.isEmailValid(co.email)) {
                recipientsToList.add(co);
            }
        }

        recipientsCCEmail.setSelection(recipientsCCEmail.getText().length());
        recipientsCCEmail.completeValidEmails();

        recipientsCCList.clear();
        for(Object obj : recipientsCCEmail.getObjects()){
            ContactObj co = (ContactObj)obj;

            if (CommonUtil.isEmailValid(co.email)) {
                recipientsCCList.add(co);
            }
        }

        recipientsBccEmail.setSelection(recipientsBccEmail.getText().length());
        recipientsBccEmail.completeValidEmails();

        recipientsBccList.clear();
        for(Object obj : recipientsBccEmail.getObjects()){
            ContactObj co = (ContactObj)obj;

            if (CommonUtil.isEmailValid(co.email)) {
                recipientsBccList.add(co);
            }
        }

        // Example: an empty To with one valid CC address passes this check, since any of the three
        // lists is enough.
        if (recipientsToList.size() == 0 && recipientsCCList.size() == 0 && recipientsBccList.size() == 0) {
            Toast.makeText(getActivity(), "Enter the list of recipients", Toast.LENGTH_SHORT).show();
        } else if(subject.getText().toString().trim().length() == 0 && msg.getText().toString().trim().length() == 0 && attachmentUriList.size() == 0){
            Toast.makeText(getActivity(), "Please enter the subject, the message or add an attachment", Toast.LENGTH_SHORT).show();
        } else {

            // The body is converted to XHTML, and it is this string's length, not the raw text,
            // that decides whether the body counts as empty below.
            SpannedXhtmlGenerator xg = new SpannedXhtmlGenerator();
            String message = xg.toXhtml(msg.getText());

            // With both a subject and a body the flow goes straight on; otherwise each missing
            // part gets its own confirmation, and if both are missing both dialogs open.
            if(subject.getText().toString().trim().length() != 0 && message.length() != 0) {
                moveToSettings();
            } else {
                if (subject.getText().toString().trim().length() == 0) {
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage("There's not text in the message subject")

                            .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    moveToSettings();
                                }
                            })

                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                }

                if (message.length() == 0) {
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage("There's not text in the message body")

                            .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    moveToSettings();
                                }
                            })

                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })

                            .show();
                }

            }

        }
    }

    /**
     * Copies the draft into EmailActivity and loads EmailSettingsFragment; the body is passed as
     * the editor's text object, spans included, and the recipient and attachment lists are passed
     * as the same objects this fragment holds.
     */
    private void moveToSettings() {
        EmailActivity ea = (EmailActivity) getActivity();
        ea.message = msg.getText();
        ea.subjet = subject.getText().toString();
        ea.attachmentUriList = attachmentUriList;
        ea.recipientsToList = recipientsToList;
        ea.recipientsCCList = recipientsCCList;
        ea.recipientsBccList = recipientsBccList;
        ea.saveAttachments = saveAttachments;
        // hasAttachments is derived from the list size at the moment of handing over.
        ea.hasAttachments = attachmentUriList.size() > 0;

        ea.loadFragment(new EmailSettingsFragment(), true, "");
    }

    /**
     * Shows the color picker
     */
    public void pick(EditorEnum style) {
        // The selection is captured before the dialog opens and restored in onColorChange, so the
        // color lands on the text that was selected when the button was pressed.
        final int start = msg.getSelectionStart();
        final int stop = msg.getSelectionEnd();
        // The mixer starts at black; each color change is applied to the restored selection right
        // away.
        ColorMixerDialog cmd = new ColorMixerDialog(getActivity(), Color.BLACK, new ColorMixer
        		.OnColorChangedListener() {
            public void onColorChange(int color) {
                msg.setSelection(start, stop);
                // Only FGTEXT and BGTEXT map to an effect; any other style leaves the text
                // unchanged.
                switch (style) {
                    case FGTEXT:
                        msg.applyEffect(RichEditText.FOREGROUND, color);
                        break;
                    case BGTEXT:
                        msg.applyEffect(RichEditText.BACKGROUND, color);
                        break;
                }
            }
        });
        cmd.show();
    }

    /**
     * Applies the selected style
     *
     * @param style
     */
    private void styleSelectedText(EditorEnum style) {

        // Color styles go through the picker dialog; bold, italic, UNDERINE and strike toggle at
        // once on the current selection.
        switch (style) {
            case FGTEXT:
                this.pick(style);
                break;
            case BGTEXT:
                this.pick(style);
                break;

            case BOLD:
                msg.toggleEffect(RichEditText.BOLD);
                break;
            case ITALIC:
                msg.toggleEffect(RichEditText.ITALIC);
                break;
            case UNDERINE:
                msg.toggleEffect(RichEditText.UNDERLINE);
                break;
            case STRIKE:
                msg.toggleEffect(RichEditText.STRIKETHROUGH);
                break;
        }

    }

    /**
     * @param style
     * @return false when the style is already applied to the selection, true otherwise
     */
    private boolean toggleSelectedStyle(EditorEnum style) {
        boolean result = true;
        Effect<?> effect = null;
        switch (style) {
            case BOLD:
                effect = RichEditText.BOLD;
                break;
            case ITALIC:
                effect = RichEditText.ITALIC;
                break;
            case UNDERINE:
                effect = RichEditText.UNDERLINE;
                break;
            case STRIKE:
                effect = RichEditText.STRIKETHROUGH;
                break;
            default:
                break;
        }
        if (effect != null && effects.contains(effect)) {
            result = false;
        }

        return result;
    }

    private void resetEmailFields(boolean wasSuccesful){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                for(ContactObj co: recipientsToList){
                    boolean addContact = true;
                    for(ContactObj existing : handleService.emailContacts){
                        if(existing.email.equals(co.email)){
                            addContact = false;
                            break;
                        }
                    }
                    if(addContact) {
                        handleService.emailContacts.add(co);
                    }

                    recipientsToEmail.removeObject(co);
                }
                recipientsToList.clear();

                while (handleService.emailContacts.size() > 50){
                    handleService.emailContacts.remove(0);
                }

                handleService.saveContactsList();

                if(wasSuccesful){
                    Toast.makeText(getActivity(), "Email is send", Toast.LENGTH_SHORT).show();
                }
                msg.setText("");
                subject.setText("");

                emailAdapter.notifyDataSetChanged();
                attachmentUriList.clear();

                attachmentLayout.removeAllViews();
                actionLayout.setVisibility(View.GONE);

            }
        });


    }

    /**
     * Request code that onActivityResult matches to recognise results coming from the document
     * picker.
     */
    private static final int READ_REQUEST_CODE = 42;

    /**
     * Retrieve the display name for the given uri and store its reported size in fileSize.
     *
     * @param uri The uri of the selected document.
     * @return The display name, such as `SomeCoolDocument.txt`, or an empty string when nothing is found
     */
    public String dumpFileName(Uri uri) {
        Cursor cursor = getActivity().getContentResolver()
                .query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                Log.i(TAG, "Display Name: " + displayName);

                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String size = null;
                // A null SIZE column leaves fileSize unchanged and logs "Unknown"; a size string
                // above 2147483647 makes Integer.parseInt throw NumberFormatException, which this
                // method does not catch.
                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getString(sizeIndex);
                    fileSize = Integer.parseInt(size);
                } else {
                    size = "Unknown";
                }
                Log.i(TAG, "Size: " + size);

                return displayName;
            }
        } finally {
            // The cursor is closed in finally, both after the name is returned and when nothing is
            // found.
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

}

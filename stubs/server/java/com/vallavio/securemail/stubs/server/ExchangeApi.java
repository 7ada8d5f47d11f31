// Stand-in for Microsoft Exchange as the app reaches it through ews-java-api 2.0: Exchange Web
// Services (SOAP) at https://outlook.office365.com/ews/exchange.asmx and at the on-premise server
// https://mail.vendor.example/ews/exchange.asmx, and Autodiscover for the seed domain at
// https://vendor.example/ and https://autodiscover.vendor.example/ (GET/POST autodiscover.xml,
// the POX service, and the SOAP service autodiscover.svc with GetUserSettings and
// GetDomainSettings). The mailboxes are those of ExchangeState. Test use only.
package com.vallavio.securemail.stubs.server;

import com.vallavio.securemail.stubs.server.ExchangeState.Account;
import com.vallavio.securemail.stubs.server.ExchangeState.Attachment;
import com.vallavio.securemail.stubs.server.ExchangeState.ExtProp;
import com.vallavio.securemail.stubs.server.ExchangeState.Item;
import com.vallavio.securemail.stubs.server.StandInServer.Call;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * EWS operations: GetInboxRules, FindItem, GetItem, GetAttachment, ResolveNames, CreateItem,
 * CreateAttachment, SendItem; any other gets a SOAP fault. Authentication: Basic after a 401
 * challenge (DOMAIN\\user, user@domain or the email address) on both EWS hosts, and Bearer with
 * an access token of the sign-in stand-in on outlook.office365.com; otherwise 401.
 */
final class ExchangeApi implements StandInServer.Handler {

    static final String SHARE_HEADER = "X-vallavio-shareid";
    static final String OFFICE365_HOST = "outlook.office365.com";
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
    static final String AD = "http://schemas.microsoft.com/exchange/2010/Autodiscover";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String POX_ERROR = "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006";
    static final String POX_OUTLOOK = "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a";
    private static final String PR_MESSAGE_FLAGS = "3591";
    private static final List<String> MESSAGE_FIELDS = Arrays.asList("item:ParentFolderId", "item:ItemClass",
            "item:Subject", "item:Body", "item:Attachments", "item:DateTimeReceived", "item:Size", "item:IsDraft",
            "item:InternetMessageHeaders", "item:DateTimeSent", "item:DateTimeCreated", "item:HasAttachments",
            "message:ToRecipients", "message:CcRecipients", "message:BccRecipients", "message:From", "message:IsRead");
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("item:Subject", "item:Attachments",
            "item:DateTimeReceived", "item:Size", "item:HasAttachments", "message:ToRecipients",
            "message:CcRecipients", "message:From", "message:IsRead", "item:DateTimeSent", "item:IsDraft");

    private final ExchangeState state;

    ExchangeApi(ExchangeState state) {
        this.state = state;
    }

    @Override
    public void handle(Call c) throws IOException {
        String p = c.path.toLowerCase(Locale.ROOT);
        boolean autodiscoverHost = c.host.equals(state.autodiscoverDomain)
                || c.host.equals("autodiscover." + state.autodiscoverDomain);
        if (!autodiscoverHost && p.equals("/ews/exchange.asmx")) {
            if (!"POST".equals(c.method)) {
                c.text(405, "EWS takes POST");
                return;
            }
            Account a = authenticate(c, c.host.equals(OFFICE365_HOST));
            if (a != null) {
                ews(c, a);
            }
        } else if (autodiscoverHost && p.equals("/autodiscover/autodiscover.xml")) {
            // Every answer names the other endpoint this server offers (ews-java-api looks for it
            // with an empty POST); a GET or an empty POST gets error 600 in the body.
            exactHeader(c, "X-SOAP-Enabled", "True");
            Account a = authenticate(c, false);
            if (a == null) {
                return;
            }
            if ("GET".equals(c.method) || c.body.length == 0) {
                c.send(200, "text/xml; charset=utf-8", poxError("600", "Invalid Request").getBytes(StandardCharsets.UTF_8));
            } else {
                pox(c);
            }
        } else if (autodiscoverHost && p.equals("/autodiscover/autodiscover.svc") && "POST".equals(c.method)) {
            Account a = authenticate(c, false);
            if (a != null) {
                autodiscoverSoap(c);
            }
        }
    }

    // ---- authentication ----

    /** The signed-in account, or null after answering 401. */
    private Account authenticate(Call c, boolean bearerAllowed) throws IOException {
        String h = c.header("Authorization");
        if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            Account a = bearerAllowed ? state.bearer(h.substring(7).trim()) : null;
            if (a == null) {
                c.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                c.text(401, "401 Unauthorized: invalid or expired token");
            }
            return a;
        }
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                pair = "";
            }
            int colon = pair.indexOf(':');
            Account a = colon < 0 ? null : state.authenticate(pair.substring(0, colon), pair.substring(colon + 1));
            if (a != null) {
                return a;
            }
        }
        c.setHeader("WWW-Authenticate", "Basic realm=\"" + c.host + "\"");
        if (bearerAllowed) {
            c.setHeader("WWW-Authenticate", "Bearer authorization_uri=\"https://login.microsoftonline.com/common/oauth2/authorize\"");
        }
        c.text(401, "401 Unauthorized");
        return null;
    }

    // ---- EWS ----

    private void ews(Call c, Account a) throws IOException {
        Element op;
        try {
            op = firstChild(soapBody(c.body));
        } catch (Exception e) {
            fault(c, "ErrorSchemaValidation", "The request failed schema validation: " + e.getMessage());
            return;
        }
        if (op == null) {
            fault(c, "ErrorInvalidRequest", "The request is invalid.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        synchronized (state) {
            state.logRequest(a, op.getLocalName());
            switch (op.getLocalName()) {
                case "GetInboxRules":
                    getInboxRules(op, a, sb);
                    break;
                case "FindItem":
                    findItem(op, a, sb);
                    break;
                case "GetItem":
                    getItem(op, a, sb);
                    break;
                case "GetAttachment":
                    getAttachment(op, a, sb);
                    break;
                case "ResolveNames":
                    resolveNames(op, sb);
                    break;
                case "CreateItem":
                    createItem(op, a, sb);
                    break;
                case "CreateAttachment":
                    createAttachment(op, a, sb);
                    break;
                case "SendItem":
                    sendItem(op, a, sb);
                    break;
                default:
                    fault(c, "ErrorInvalidRequest", "The request is invalid: the stand-in does not serve " + op.getLocalName() + ".");
                    return;
            }
        }
        c.send(200, "text/xml; charset=utf-8", envelope(sb.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private void getInboxRules(Element op, Account a, StringBuilder sb) {
        Element mbx = child(op, "MailboxSmtpAddress");
        sb.append("<GetInboxRulesResponse xmlns=\"").append(M).append("\" xmlns:t=\"").append(T).append('"');
        if (mbx != null && !text(mbx).equalsIgnoreCase(a.email)) {
            sb.append(" ResponseClass=\"Error\">");
            errorBody(sb, "", "ErrorAccessDenied", "Access is denied. Check credentials and try again.");
        } else {
            // The mailbox has no inbox rules.
            sb.append(" ResponseClass=\"Success\"><ResponseCode>NoError</ResponseCode>"
                    + "<OutlookRuleBlobExists>false</OutlookRuleBlobExists><InboxRules/>");
        }
        sb.append("</GetInboxRulesResponse>");
    }

    private void findItem(Element op, Account a, StringBuilder sb) {
        Shape shape = new Shape(child(op, "ItemShape"));
        Element paging = child(op, "IndexedPageItemView");
        int max = paging == null || paging.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE
                : Integer.parseInt(paging.getAttribute("MaxEntriesReturned"));
        int offset = paging == null || paging.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(paging.getAttribute("Offset"));
        boolean fromEnd = paging != null && "End".equals(paging.getAttribute("BasePoint"));
        Element restriction = child(op, "Restriction");
        Element order = child(op, "SortOrder");
        open(sb, "FindItemResponse");
        for (Element fid : children(child(op, "ParentFolderIds"), null)) {
            String folder = folderName(fid, a);
            if (folder == null) {
                error(sb, "FindItemResponseMessage", "ErrorFolderNotFound", "The specified folder could not be found in the store.");
                continue;
            }
            List<Item> found = new ArrayList<>();
            try {
                for (Item it : state.folderOf(a, folder)) {
                    if (restriction == null || matches(firstChild(restriction), it)) {
                        found.add(it);
                    }
                }
            } catch (IllegalArgumentException e) {
                error(sb, "FindItemResponseMessage", "ErrorInvalidRestriction", "Restriction is invalid: " + e.getMessage());
                continue;
            }
            Collections.sort(found, comparator(order));
            int total = found.size();
            int start = fromEnd ? Math.max(0, total - offset - max) : Math.min(offset, total);
            int end = fromEnd ? total - offset : (int) Math.min((long) start + max, total);
            end = Math.max(end, start);
            success(sb, "FindItemResponseMessage");
            sb.append("<m:RootFolder IndexedPagingOffset=\"").append(fromEnd ? offset + (end - start) : end)
                    .append("\" TotalItemsInView=\"").append(total)
                    .append("\" IncludesLastItemInRange=\"").append(fromEnd ? start == 0 : end >= total).append("\"><t:Items>");
            for (Item it : found.subList(start, end)) {
                // FindItem writes the same fields as GetItem, so a shape asking for the body,
                // attachments or MIME content gets them here. Exchange leaves those out of
                // FindItem answers and serves them only through GetItem.
                writeItem(sb, it, shape, true);
            }
            sb.append("</t:Items></m:RootFolder></m:FindItemResponseMessage>");
        }
        close(sb, "FindItemResponse");
    }

    private void getItem(Element op, Account a, StringBuilder sb) {
        Shape shape = new Shape(child(op, "ItemShape"));
        open(sb, "GetItemResponse");
        for (Element id : children(child(op, "ItemIds"), "ItemId")) {
            Item it = ownItem(id, a);
            if (it == null) {
                error(sb, "GetItemResponseMessage", "ErrorItemNotFound", "The specified object was not found in the store.");
                continue;
            }
            success(sb, "GetItemResponseMessage");
            sb.append("<m:Items>");
            writeItem(sb, it, shape, true);
            sb.append("</m:Items></m:GetItemResponseMessage>");
        }
        close(sb, "GetItemResponse");
    }

    private void getAttachment(Element op, Account a, StringBuilder sb) {
        Shape shape = new Shape(child(op, "AttachmentShape"));
        open(sb, "GetAttachmentResponse");
        for (Element id : children(child(op, "AttachmentIds"), "AttachmentId")) {
            Attachment at = state.attachment(id.getAttribute("Id"));
            if (at == null || at.parent == null || at.parent.owner != a) {
                error(sb, "GetAttachmentResponseMessage", "ErrorInvalidAttachmentId", "The attachment ID is not valid.");
                continue;
            }
            success(sb, "GetAttachmentResponseMessage");
            sb.append("<m:Attachments>");
            writeAttachment(sb, at, shape);
            sb.append("</m:Attachments></m:GetAttachmentResponseMessage>");
        }
        close(sb, "GetAttachmentResponse");
    }

    private void resolveNames(Element op, StringBuilder sb) {
        String entry = text(child(op, "UnresolvedEntry")).trim().toLowerCase(Locale.ROOT);
        if (entry.startsWith("smtp:")) {
            entry = entry.substring(5);
        }
        boolean contact = "true".equals(op.getAttribute("ReturnFullContactData"));
        List<Account> res = new ArrayList<>();
        for (Account d : state.directory()) {
            boolean hit = !entry.isEmpty() && (d.email.startsWith(entry) || d.username.startsWith(entry));
            for (String word : d.displayName.toLowerCase(Locale.ROOT).split(" ")) {
                hit |= !entry.isEmpty() && word.startsWith(entry);
            }
            hit |= !entry.isEmpty() && d.displayName.toLowerCase(Locale.ROOT).startsWith(entry);
            if (hit) {
                res.add(d);
            }
        }
        open(sb, "ResolveNamesResponse");
        if (res.isEmpty()) {
            error(sb, "ResolveNamesResponseMessage", "ErrorNameResolutionNoResults", "No results were found.");
        } else {
            if (res.size() == 1) {
                success(sb, "ResolveNamesResponseMessage");
            } else {
                sb.append("<m:ResolveNamesResponseMessage ResponseClass=\"Warning\"><m:MessageText>Multiple results were found."
                        + "</m:MessageText><m:ResponseCode>ErrorNameResolutionMultipleResults</m:ResponseCode>"
                        + "<m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>");
            }
            sb.append("<m:ResolutionSet TotalItemsInView=\"").append(res.size()).append("\" IncludesLastItemInRange=\"true\">");
            for (Account d : res) {
                sb.append("<t:Resolution>");
                mailbox(sb, d.email);
                if (contact) {
                    sb.append("<t:Contact>");
                    el(sb, "t:DisplayName", d.displayName);
                    sb.append("<t:EmailAddresses><t:Entry Key=\"EmailAddress1\">SMTP:").append(esc(d.email))
                            .append("</t:Entry></t:EmailAddresses><t:ContactSource>ActiveDirectory</t:ContactSource></t:Contact>");
                }
                sb.append("</t:Resolution>");
            }
            sb.append("</m:ResolutionSet></m:ResolveNamesResponseMessage>");
        }
        close(sb, "ResolveNamesResponse");
    }

    private void createItem(Element op, Account a, StringBuilder sb) {
        String disposition = op.getAttribute("MessageDisposition");
        Element saved = child(op, "SavedItemFolderId");
        String folder = saved == null ? null : folderName(firstChild(saved), a);
        open(sb, "CreateItemResponse");
        for (Element m : children(child(op, "Items"), null)) {
            if (!"Message".equals(m.getLocalName())) {
                error(sb, "CreateItemResponseMessage", "ErrorInvalidRequest", "The stand-in only creates messages.");
                continue;
            }
            if (saved != null && folder == null) {
                error(sb, "CreateItemResponseMessage", "ErrorFolderNotFound", "The specified folder could not be found in the store.");
                continue;
            }
            Item it = parseMessage(m, a);
            it.sent = new Date();
            it.received = it.sent;
            // A missing MessageDisposition falls through to the SaveOnly branch below. Exchange
            // instead answers a message CreateItem without that attribute with
            // ErrorMessageDispositionRequired.
            if ("SendOnly".equals(disposition) || "SendAndSaveCopy".equals(disposition)) {
                if (it.to.isEmpty() && it.cc.isEmpty() && it.bcc.isEmpty()) {
                    error(sb, "CreateItemResponseMessage", "ErrorInvalidRecipients", "At least one recipient isn't valid.");
                    continue;
                }
                state.send(it);
                if ("SendAndSaveCopy".equals(disposition)) {
                    it.isDraft = false;
                    it.isRead = true;
                    state.file(a, folder == null ? ExchangeState.SENT : folder, it);
                }
                success(sb, "CreateItemResponseMessage");
                sb.append("<m:Items/></m:CreateItemResponseMessage>");
            } else {
                // SaveOnly (the default): a draft, unless PR_MESSAGE_FLAGS says it is not unsent.
                state.file(a, folder == null ? ExchangeState.DRAFTS : folder, it);
                success(sb, "CreateItemResponseMessage");
                sb.append("<m:Items><t:Message>");
                itemId(sb, it);
                sb.append("</t:Message></m:Items></m:CreateItemResponseMessage>");
            }
        }
        close(sb, "CreateItemResponse");
    }

    private void createAttachment(Element op, Account a, StringBuilder sb) {
        Item parent = ownItem(child(op, "ParentItemId"), a);
        open(sb, "CreateAttachmentResponse");
        for (Element ae : children(child(op, "Attachments"), null)) {
            if (parent == null) {
                error(sb, "CreateAttachmentResponseMessage", "ErrorItemNotFound", "The specified object was not found in the store.");
                continue;
            }
            Attachment at = parseAttachment(ae, a);
            parent.attachments.add(at);
            state.register(parent, at);
            parent.changeKey = ExchangeState.newId("ck");
            success(sb, "CreateAttachmentResponseMessage");
            sb.append("<m:Attachments><t:").append(ae.getLocalName()).append("><t:AttachmentId Id=\"").append(esc(at.id))
                    .append("\" RootItemId=\"").append(esc(parent.id)).append("\" RootItemChangeKey=\"")
                    .append(esc(parent.changeKey)).append("\"/></t:").append(ae.getLocalName())
                    .append("></m:Attachments></m:CreateAttachmentResponseMessage>");
        }
        close(sb, "CreateAttachmentResponse");
    }

    private void sendItem(Element op, Account a, StringBuilder sb) {
        boolean save = !"false".equals(op.getAttribute("SaveItemToFolder"));
        Element saved = child(op, "SavedItemFolderId");
        String folder = saved == null ? ExchangeState.SENT : folderName(firstChild(saved), a);
        open(sb, "SendItemResponse");
        for (Element id : children(child(op, "ItemIds"), "ItemId")) {
            Item it = ownItem(id, a);
            String ck = id.getAttribute("ChangeKey");
            if (it == null) {
                error(sb, "SendItemResponseMessage", "ErrorItemNotFound", "The specified object was not found in the store.");
            } else if (!ck.isEmpty() && !ck.equals(it.changeKey)) {
                error(sb, "SendItemResponseMessage", "ErrorIrresolvableConflict", "The send or update operation could not be "
                        + "performed because the change key passed in the request does not match the current change key for the item.");
            } else if (folder == null) {
                error(sb, "SendItemResponseMessage", "ErrorFolderNotFound", "The specified folder could not be found in the store.");
            } else if (it.to.isEmpty() && it.cc.isEmpty() && it.bcc.isEmpty()) {
                error(sb, "SendItemResponseMessage", "ErrorInvalidRecipients", "At least one recipient isn't valid.");
            } else {
                it.sent = new Date();
                it.received = it.sent;
                it.isDraft = false;
                state.send(it);
                state.remove(it);
                if (save) {
                    it.isRead = true;
                    state.file(a, folder, it);
                }
                success(sb, "SendItemResponseMessage");
                sb.append("</m:SendItemResponseMessage>");
            }
        }
        close(sb, "SendItemResponse");
    }

    // ---- reading requests ----

    /** The shape of items or attachments to answer (ItemShape / AttachmentShape). */
    private static final class Shape {
        final Set<String> fields = new LinkedHashSet<>();
        final List<Map<String, String>> extended = new ArrayList<>();
        boolean mime;
        String bodyType = "Best";

        Shape(Element e) {
            String base = "IdOnly";
            for (Element c : children(e, null)) {
                switch (c.getLocalName()) {
                    case "BaseShape":
                        base = text(c);
                        break;
                    case "IncludeMimeContent":
                        mime = "true".equals(text(c));
                        break;
                    case "BodyType":
                        bodyType = text(c);
                        break;
                    case "AdditionalProperties":
                        for (Element f : children(c, null)) {
                            if ("FieldURI".equals(f.getLocalName())) {
                                fields.add(f.getAttribute("FieldURI"));
                            } else if ("ExtendedFieldURI".equals(f.getLocalName())) {
                                extended.add(attributes(f));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            if (e != null && "AttachmentShape".equals(e.getLocalName()) || "AllProperties".equals(base)) {
                fields.addAll(MESSAGE_FIELDS);
            } else if ("Default".equals(base)) {
                fields.addAll(DEFAULT_FIELDS);
            }
            mime |= fields.remove("item:MimeContent");
        }
    }

    /** The folder a DistinguishedFolderId names in the account's own mailbox, or null. */
    private String folderName(Element fid, Account a) {
        if (fid == null || !"DistinguishedFolderId".equals(fid.getLocalName())) {
            return null;
        }
        Element mbx = child(fid, "Mailbox");
        if (mbx != null && !text(child(mbx, "EmailAddress")).equalsIgnoreCase(a.email)) {
            return null;
        }
        String id = fid.getAttribute("Id");
        return a.folders.containsKey(id) ? id : null;
    }

    private Item ownItem(Element id, Account a) {
        Item it = id == null ? null : state.item(id.getAttribute("Id"));
        return it != null && it.owner == a ? it : null;
    }

    private Item parseMessage(Element m, Account sender) {
        Item it = new Item();
        it.from = sender.email;
        it.isRead = true;
        it.isDraft = true;
        for (Element c : children(m, null)) {
            switch (c.getLocalName()) {
                case "ItemClass":
                    it.itemClass = text(c);
                    break;
                case "Subject":
                    it.subject = text(c);
                    break;
                case "Body":
                    it.bodyType = c.getAttribute("BodyType").isEmpty() ? "Text" : c.getAttribute("BodyType");
                    it.body = text(c);
                    break;
                case "ToRecipients":
                case "CcRecipients":
                case "BccRecipients":
                    List<String> list = "ToRecipients".equals(c.getLocalName()) ? it.to
                            : "CcRecipients".equals(c.getLocalName()) ? it.cc : it.bcc;
                    for (Element mb : children(c, "Mailbox")) {
                        list.add(text(child(mb, "EmailAddress")));
                    }
                    break;
                case "IsRead":
                    it.isRead = "true".equals(text(c));
                    break;
                case "ExtendedProperty":
                    Map<String, String> uri = attributes(child(c, "ExtendedFieldURI"));
                    List<String> values = new ArrayList<>();
                    if (child(c, "Values") != null) {
                        for (Element v : children(child(c, "Values"), "Value")) {
                            values.add(text(v));
                        }
                    } else {
                        values.add(text(child(c, "Value")));
                    }
                    if ("InternetHeaders".equals(uri.get("DistinguishedPropertySetId"))) {
                        it.headers.put(uri.get("PropertyName"), values.get(0));
                    } else {
                        it.extended.put(extKey(uri), new ExtProp(uri, values));
                        if (PR_MESSAGE_FLAGS.equals(tag(uri))) {
                            int flags = Integer.parseInt(values.get(0));
                            it.isRead = (flags & 1) != 0;
                            it.isDraft = (flags & 8) != 0;
                        }
                    }
                    break;
                case "Attachments":
                    for (Element ae : children(c, null)) {
                        it.attachments.add(parseAttachment(ae, sender));
                    }
                    break;
                default:
                    // Sender/From (the signed-in account sends), and properties the stand-in keeps no state for.
                    break;
            }
        }
        return it;
    }

    private Attachment parseAttachment(Element ae, Account sender) {
        Attachment at = new Attachment();
        at.name = text(child(ae, "Name"));
        at.isInline = "true".equals(text(child(ae, "IsInline")));
        if ("ItemAttachment".equals(ae.getLocalName())) {
            at.contentType = "message/rfc822";
            for (Element c : children(ae, null)) {
                if ("Message".equals(c.getLocalName()) || "Item".equals(c.getLocalName())) {
                    at.item = parseMessage(c, sender);
                    at.item.isDraft = false;
                }
            }
            if (at.item == null) {
                at.item = new Item();
            }
        } else {
            String ct = text(child(ae, "ContentType"));
            at.contentType = ct.isEmpty() ? "application/octet-stream" : ct;
            at.content = Base64.getMimeDecoder().decode(text(child(ae, "Content")));
        }
        return at;
    }

    private boolean matches(Element r, Item it) {
        switch (r.getLocalName()) {
            case "Exists":
                return value(firstChild(r), it) != null;
            case "And":
                for (Element c : children(r, null)) {
                    if (!matches(c, it)) {
                        return false;
                    }
                }
                return true;
            case "Or":
                for (Element c : children(r, null)) {
                    if (matches(c, it)) {
                        return true;
                    }
                }
                return false;
            case "Not":
                return !matches(firstChild(r), it);
            case "IsEqualTo":
            case "IsNotEqualTo":
                String v = value(firstChild(r), it);
                Element constant = child(child(r, "FieldURIOrConstant"), "Constant");
                boolean eq = v != null && constant != null && v.equalsIgnoreCase(constant.getAttribute("Value"));
                return eq == "IsEqualTo".equals(r.getLocalName());
            default:
                // Only Exists, And, Or, Not, IsEqualTo and IsNotEqualTo are understood. Others
                // that Exchange accepts, such as IsGreaterThan or Contains, end in
                // ErrorInvalidRestriction through the catch in findItem.
                throw new IllegalArgumentException(r.getLocalName() + " is not supported by the stand-in");
        }
    }

    /** The value of a property path on an item, or null when the item has none. */
    private String value(Element path, Item it) {
        if (path == null) {
            throw new IllegalArgumentException("no property path");
        }
        if ("ExtendedFieldURI".equals(path.getLocalName())) {
            Map<String, String> uri = attributes(path);
            if ("InternetHeaders".equals(uri.get("DistinguishedPropertySetId"))) {
                return it.headers.get(uri.get("PropertyName"));
            }
            ExtProp p = it.extended.get(extKey(uri));
            return p == null ? null : p.values.get(0);
        }
        switch (path.getAttribute("FieldURI")) {
            case "item:Subject":
                return it.subject;
            case "item:DateTimeReceived":
                return ExchangeState.formatDate(it.received);
            case "item:DateTimeSent":
                return ExchangeState.formatDate(it.sent);
            case "item:HasAttachments":
                return String.valueOf(!it.attachments.isEmpty());
            case "message:IsRead":
                return String.valueOf(it.isRead);
            case "item:ItemClass":
                return it.itemClass;
            case "message:From":
                return it.from.isEmpty() ? null : it.from;
            default:
                // Only the field URIs above can be filtered or sorted on. Exchange accepts many
                // more, such as item:DateTimeCreated or message:ToRecipients, which are refused
                // here.
                throw new IllegalArgumentException(path.getAttribute("FieldURI") + " is not supported by the stand-in");
        }
    }

    private Comparator<Item> comparator(Element sortOrder) {
        Comparator<Item> res = (x, y) -> y.received.compareTo(x.received);
        List<Element> orders = children(sortOrder, "FieldOrder");
        Collections.reverse(orders);
        for (Element o : orders) {
            final Element path = firstChild(o);
            final boolean desc = "Descending".equals(o.getAttribute("Order"));
            final Comparator<Item> next = res;
            res = (x, y) -> {
                String a = value(path, x);
                String b = value(path, y);
                int cmp = a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareToIgnoreCase(b);
                cmp = desc ? -cmp : cmp;
                return cmp != 0 ? cmp : next.compare(x, y);
            };
        }
        return res;
    }

    static String extKey(Map<String, String> uri) {
        String set = uri.containsKey("DistinguishedPropertySetId") ? uri.get("DistinguishedPropertySetId")
                : uri.getOrDefault("PropertySetId", "").toLowerCase(Locale.ROOT);
        return set + "|" + tag(uri) + "|" + uri.getOrDefault("PropertyName", "") + "|" + uri.getOrDefault("PropertyId", "");
    }

    /** The PropertyTag as a decimal number ("0x0E07" and "3591" are the same), or "". */
    private static String tag(Map<String, String> uri) {
        String t = uri.getOrDefault("PropertyTag", "");
        if (t.startsWith("0x") || t.startsWith("0X")) {
            return String.valueOf(Integer.parseInt(t.substring(2), 16));
        }
        return t;
    }

    // ---- writing answers ----

    private void writeItem(StringBuilder sb, Item it, Shape shape, boolean withId) {
        Set<String> f = shape.fields;
        sb.append("<t:Message>");
        if (shape.mime) {
            sb.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(it.mime())).append("</t:MimeContent>");
        }
        if (withId && it.id != null) {
            itemId(sb, it);
        }
        if (f.contains("item:ParentFolderId") && it.owner != null) {
            // The folder id is the readable text owner-email/folder with a fixed change key.
            // Exchange hands out opaque encoded ids instead.
            sb.append("<t:ParentFolderId Id=\"").append(esc(it.owner.email + "/" + it.folder)).append("\" ChangeKey=\"AQAAAA==\"/>");
        }
        if (f.contains("item:ItemClass")) {
            el(sb, "t:ItemClass", it.itemClass);
        }
        if (f.contains("item:Subject")) {
            el(sb, "t:Subject", it.subject);
        }
        if (f.contains("item:Body")) {
            // Turning HTML into text here only deletes tags with a regex. Entities such as &amp;
            // stay as written and block elements give no line breaks, unlike the conversion
            // Exchange performs.
            boolean text = "Text".equals(shape.bodyType) && "HTML".equals(it.bodyType);
            sb.append("<t:Body BodyType=\"").append(text ? "Text" : it.bodyType).append("\">")
                    .append(esc(text ? it.body.replaceAll("<[^>]*>", "") : it.body)).append("</t:Body>");
        }
        if (f.contains("item:Attachments") && !it.attachments.isEmpty()) {
            sb.append("<t:Attachments>");
            for (Attachment at : it.attachments) {
                writeAttachment(sb, at, null);
            }
            sb.append("</t:Attachments>");
        }
        if (f.contains("item:DateTimeReceived")) {
            el(sb, "t:DateTimeReceived", ExchangeState.formatDate(it.received));
        }
        if (f.contains("item:Size")) {
            el(sb, "t:Size", String.valueOf(it.mime().length));
        }
        if (f.contains("item:IsDraft")) {
            el(sb, "t:IsDraft", String.valueOf(it.isDraft));
        }
        if (f.contains("item:InternetMessageHeaders") && !it.headers.isEmpty()) {
            sb.append("<t:InternetMessageHeaders>");
            for (Map.Entry<String, String> h : it.headers.entrySet()) {
                sb.append("<t:InternetMessageHeader HeaderName=\"").append(esc(h.getKey())).append("\">")
                        .append(esc(h.getValue())).append("</t:InternetMessageHeader>");
            }
            sb.append("</t:InternetMessageHeaders>");
        }
        if (f.contains("item:DateTimeSent")) {
            el(sb, "t:DateTimeSent", ExchangeState.formatDate(it.sent));
        }
        if (f.contains("item:DateTimeCreated")) {
            // The creation time reuses the sent time, which CreateItem sets and SendItem sets
            // again. Unlike in Exchange, the value therefore changes when a draft is sent.
            el(sb, "t:DateTimeCreated", ExchangeState.formatDate(it.sent));
        }
        if (f.contains("item:HasAttachments")) {
            el(sb, "t:HasAttachments", String.valueOf(!it.attachments.isEmpty()));
        }
        for (Map<String, String> uri : shape.extended) {
            List<String> values;
            if ("InternetHeaders".equals(uri.get("DistinguishedPropertySetId"))) {
                String v = it.headers.get(uri.get("PropertyName"));
                values = v == null ? null : Collections.singletonList(v);
            } else {
                ExtProp p = it.extended.get(extKey(uri));
                values = p == null ? null : p.values;
            }
            if (values == null) {
                continue;
            }
            sb.append("<t:ExtendedProperty><t:ExtendedFieldURI");
            for (Map.Entry<String, String> e : uri.entrySet()) {
                sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
            }
            sb.append("/>");
            if (uri.getOrDefault("PropertyType", "").endsWith("Array")) {
                sb.append("<t:Values>");
                for (String v : values) {
                    el(sb, "t:Value", v);
                }
                sb.append("</t:Values>");
            } else {
                el(sb, "t:Value", values.get(0));
            }
            sb.append("</t:ExtendedProperty>");
        }
        recipients(sb, f, "message:ToRecipients", "t:ToRecipients", it.to);
        recipients(sb, f, "message:CcRecipients", "t:CcRecipients", it.cc);
        recipients(sb, f, "message:BccRecipients", "t:BccRecipients", it.bcc);
        if (f.contains("message:From") && !it.from.isEmpty()) {
            sb.append("<t:From>");
            mailbox(sb, it.from);
            sb.append("</t:From>");
        }
        if (f.contains("message:IsRead")) {
            el(sb, "t:IsRead", String.valueOf(it.isRead));
        }
        sb.append("</t:Message>");
    }

    private void recipients(StringBuilder sb, Set<String> f, String field, String element, List<String> list) {
        if (f.contains(field) && !list.isEmpty()) {
            sb.append('<').append(element).append('>');
            for (String r : list) {
                mailbox(sb, r);
            }
            sb.append("</").append(element).append('>');
        }
    }

    private void mailbox(StringBuilder sb, String address) {
        Account d = state.account(address);
        sb.append("<t:Mailbox>");
        el(sb, "t:Name", d == null ? address : d.displayName);
        el(sb, "t:EmailAddress", address);
        sb.append("<t:RoutingType>SMTP</t:RoutingType><t:MailboxType>").append(d == null ? "OneOff" : "Mailbox")
                .append("</t:MailboxType></t:Mailbox>");
    }

    /** An attachment: its summary when shape is null (in an item), else its content too. */
    private void writeAttachment(StringBuilder sb, Attachment at, Shape shape) {
        String kind = at.item != null ? "ItemAttachment" : "FileAttachment";
        sb.append("<t:").append(kind).append("><t:AttachmentId Id=\"").append(esc(at.id)).append("\"/>");
        el(sb, "t:Name", at.name);
        el(sb, "t:ContentType", at.contentType);
        el(sb, "t:Size", String.valueOf(at.size()));
        el(sb, "t:LastModifiedTime", ExchangeState.formatDate(at.lastModified));
        el(sb, "t:IsInline", String.valueOf(at.isInline));
        if (at.item == null) {
            el(sb, "t:IsContactPhoto", "false");
            if (shape != null) {
                el(sb, "t:Content", Base64.getEncoder().encodeToString(at.content));
            }
        } else if (shape != null) {
            writeItem(sb, at.item, shape, false);
        }
        sb.append("</t:").append(kind).append('>');
    }

    private static void itemId(StringBuilder sb, Item it) {
        sb.append("<t:ItemId Id=\"").append(esc(it.id)).append("\" ChangeKey=\"").append(esc(it.changeKey)).append("\"/>");
    }

    private static void open(StringBuilder sb, String response) {
        sb.append("<m:").append(response).append(" xmlns:m=\"").append(M).append("\" xmlns:t=\"").append(T)
                .append("\"><m:ResponseMessages>");
    }

    private static void close(StringBuilder sb, String response) {
        sb.append("</m:ResponseMessages></m:").append(response).append('>');
    }

    private static void success(StringBuilder sb, String message) {
        sb.append("<m:").append(message).append(" ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>");
    }

    private static void error(StringBuilder sb, String message, String code, String text) {
        sb.append("<m:").append(message).append(" ResponseClass=\"Error\">");
        errorBody(sb, "m:", code, text);
        sb.append("</m:").append(message).append('>');
    }

    private static void errorBody(StringBuilder sb, String prefix, String code, String text) {
        el(sb, prefix + "MessageText", text);
        el(sb, prefix + "ResponseCode", code);
        el(sb, prefix + "DescriptiveLinkKey", "0");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header>"
                + "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\" MinorBuildNumber=\"4\""
                + " Version=\"Exchange2010_SP2\" xmlns:h=\"" + T + "\" xmlns=\"" + T + "\" xmlns:xsi=\"" + XSI + "\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"/></s:Header><s:Body xmlns:xsi=\"" + XSI + "\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + body + "</s:Body></s:Envelope>";
    }

    private static void fault(Call c, String code, String message) throws IOException {
        String body = "<s:Fault><faultcode xmlns:a=\"" + T + "\">a:" + code + "</faultcode><faultstring xml:lang=\"en-US\">"
                + esc(message) + "</faultstring><detail><e:ResponseCode xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">"
                + code + "</e:ResponseCode><e:Message xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">"
                + esc(message) + "</e:Message></detail></s:Fault>";
        c.send(500, "text/xml; charset=utf-8", envelope(body).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Autodiscover ----

    /** The POX service (Outlook schema 2006a): the EWS URL of a mailbox's server. */
    private void pox(Call c) throws IOException {
        String email;
        try {
            Document d = parse(c.body);
            email = text(child(child(d.getDocumentElement(), "Request"), "EMailAddress"));
        } catch (Exception e) {
            c.send(200, "text/xml; charset=utf-8", poxError("600", "Invalid Request").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Account a = state.account(email);
        if (a == null || !a.dnsDomain.equals(state.autodiscoverDomain)) {
            c.send(200, "text/xml; charset=utf-8", poxError("500", "The email address can't be found.").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String host = java.net.URI.create(state.onPremiseUrl).getHost();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"")
                .append(POX_ERROR).append("\"><Response xmlns=\"").append(POX_OUTLOOK).append("\"><User>");
        el(sb, "DisplayName", a.displayName);
        el(sb, "LegacyDN", legacyDn(a));
        el(sb, "AutoDiscoverSMTPAddress", a.email);
        sb.append("</User><Account><AccountType>email</AccountType><Action>settings</Action>");
        for (String type : new String[] {"EXCH", "EXPR"}) {
            sb.append("<Protocol>");
            el(sb, "Type", type);
            el(sb, "Server", host);
            el(sb, "AuthPackage", "Basic");
            el(sb, "ASUrl", state.onPremiseUrl);
            el(sb, "EwsUrl", state.onPremiseUrl);
            sb.append("</Protocol>");
        }
        sb.append("</Account></Response></Autodiscover>");
        c.send(200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String poxError(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"" + POX_ERROR + "\"><Response>"
                + "<Error Time=\"" + ExchangeState.utc("HH:mm:ss.SSSSSSS").format(new Date()) + "\" Id=\"1\"><ErrorCode>" + code
                + "</ErrorCode><Message>" + esc(message) + "</Message><DebugData/></Error></Response></Autodiscover>";
    }

    private void autodiscoverSoap(Call c) throws IOException {
        Element op;
        try {
            op = firstChild(soapBody(c.body));
        } catch (Exception e) {
            op = null;
        }
        String name = op == null ? "" : op.getLocalName();
        StringBuilder sb = new StringBuilder();
        Element request = op == null ? null : child(op, "Request");
        List<String> wanted = new ArrayList<>();
        for (Element s : children(child(request, "RequestedSettings"), "Setting")) {
            wanted.add(text(s));
        }
        if ("GetUserSettingsRequestMessage".equals(name)) {
            sb.append("<GetUserSettingsResponseMessage xmlns=\"").append(AD).append("\"><Response xmlns:i=\"").append(XSI)
                    .append("\"><ErrorCode>NoError</ErrorCode><ErrorMessage/><UserResponses>");
            for (Element u : children(child(request, "Users"), "User")) {
                userResponse(sb, text(child(u, "Mailbox")), wanted);
            }
            sb.append("</UserResponses></Response></GetUserSettingsResponseMessage>");
        } else if ("GetDomainSettingsRequestMessage".equals(name)) {
            sb.append("<GetDomainSettingsResponseMessage xmlns=\"").append(AD).append("\"><Response xmlns:i=\"").append(XSI)
                    .append("\"><ErrorCode>NoError</ErrorCode><ErrorMessage/><DomainResponses>");
            for (Element d : children(child(request, "Domains"), "Domain")) {
                domainResponse(sb, text(d), wanted);
            }
            sb.append("</DomainResponses></Response></GetDomainSettingsResponseMessage>");
        } else {
            String f = "<s:Fault><faultcode>s:Client</faultcode><faultstring xml:lang=\"en-US\">The stand-in does not serve "
                    + esc(name) + ".</faultstring></s:Fault>";
            c.send(500, "text/xml; charset=utf-8", autodiscoverEnvelope("Fault", f).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String action = name.replace("RequestMessage", "Response");
        c.send(200, "text/xml; charset=utf-8", autodiscoverEnvelope(action, sb.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private void userResponse(StringBuilder sb, String mailbox, List<String> wanted) {
        Account a = state.account(mailbox);
        sb.append("<UserResponse>");
        if (a == null) {
            sb.append("<ErrorCode>InvalidUser</ErrorCode>");
            el(sb, "ErrorMessage", "The user '" + mailbox + "' wasn't found.");
            sb.append("<RedirectTarget i:nil=\"true\"/><UserSettingErrors/><UserSettings/></UserResponse>");
            return;
        }
        Map<String, String> known = new LinkedHashMap<>();
        String host = java.net.URI.create(state.onPremiseUrl).getHost();
        known.put("UserDisplayName", a.displayName);
        known.put("UserDN", legacyDn(a));
        known.put("AutoDiscoverSMTPAddress", a.email);
        known.put("InternalEwsUrl", state.onPremiseUrl);
        known.put("ExternalEwsUrl", state.onPremiseUrl);
        known.put("InternalMailboxServer", host);
        known.put("ExternalMailboxServer", host);
        known.put("CasVersion", "14.3.123.4");
        known.put("EwsSupportedSchemas", "Exchange2007, Exchange2007_SP1, Exchange2010, Exchange2010_SP1, Exchange2010_SP2");
        StringBuilder errors = new StringBuilder();
        StringBuilder settings = new StringBuilder();
        for (String w : wanted) {
            if (known.containsKey(w)) {
                settings.append("<UserSetting i:type=\"StringSetting\"><Name>").append(esc(w)).append("</Name><Value>")
                        .append(esc(known.get(w))).append("</Value></UserSetting>");
            } else {
                errors.append("<UserSettingError><ErrorCode>SettingIsNotAvailable</ErrorCode><ErrorMessage>User setting '")
                        .append(esc(w)).append("' is not available. </ErrorMessage><SettingName>").append(esc(w))
                        .append("</SettingName></UserSettingError>");
            }
        }
        sb.append("<ErrorCode>NoError</ErrorCode><ErrorMessage>No error.</ErrorMessage><RedirectTarget i:nil=\"true\"/>")
                .append("<UserSettingErrors>").append(errors).append("</UserSettingErrors><UserSettings>").append(settings)
                .append("</UserSettings></UserResponse>");
    }

    /**
     * A DomainResponse in the shape ews-java-api 2.0 reads: the setting's name in a
     * DomainStringSetting child, the error code after the settings (it stops at the first one).
     */
    private void domainResponse(StringBuilder sb, String domain, List<String> wanted) {
        sb.append("<DomainResponse>");
        if (!domain.equalsIgnoreCase(state.autodiscoverDomain)) {
            sb.append("<DomainSettingErrors/><DomainSettings/><RedirectTarget i:nil=\"true\"/><ErrorCode>InvalidDomain</ErrorCode>");
            el(sb, "ErrorMessage", "The domain '" + domain + "' is not valid.");
            sb.append("</DomainResponse>");
            return;
        }
        Map<String, String> known = new LinkedHashMap<>();
        known.put("ExternalEwsUrl", state.onPremiseUrl);
        known.put("ExternalEwsVersion", "14.03.0123.004");
        StringBuilder errors = new StringBuilder();
        StringBuilder settings = new StringBuilder();
        for (String w : wanted) {
            if (known.containsKey(w)) {
                settings.append("<DomainSetting i:type=\"DomainStringSetting\"><Name>").append(esc(w))
                        .append("</Name><DomainStringSetting>").append(esc(w)).append("</DomainStringSetting><Value>")
                        .append(esc(known.get(w))).append("</Value></DomainSetting>");
            } else {
                errors.append("<DomainSettingError><ErrorCode>SettingIsNotAvailable</ErrorCode><ErrorMessage>Domain setting '")
                        .append(esc(w)).append("' is not available.</ErrorMessage><SettingName>").append(esc(w))
                        .append("</SettingName></DomainSettingError>");
            }
        }
        sb.append("<DomainSettingErrors>").append(errors).append("</DomainSettingErrors><DomainSettings>").append(settings)
                .append("</DomainSettings><RedirectTarget i:nil=\"true\"/><ErrorCode>NoError</ErrorCode><ErrorMessage/></DomainResponse>");
    }

    private static String autodiscoverEnvelope(String action, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
                + "<s:Header><a:Action s:mustUnderstand=\"1\">http://schemas.microsoft.com/exchange/2010/Autodiscover/Autodiscover/"
                + action + "</a:Action><h:ServerVersionInfo xmlns:h=\"" + AD + "\" xmlns:i=\"" + XSI + "\"><h:MajorVersion>14"
                + "</h:MajorVersion><h:MinorVersion>3</h:MinorVersion><h:MajorBuildNumber>123</h:MajorBuildNumber>"
                + "<h:MinorBuildNumber>4</h:MinorBuildNumber><h:Version>Exchange2010_SP2</h:Version></h:ServerVersionInfo>"
                + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String legacyDn(Account a) {
        return "/o=" + a.domain + "/ou=Exchange Administrative Group (FYDIBOHF23SPDLT)/cn=Recipients/cn=" + a.username;
    }

    /**
     * Adds a response header with its name spelled exactly as given. The server's Headers would
     * send "X-soap-enabled", and ews-java-api 2.0 looks the name up case-sensitively, as Exchange
     * spells it; so the name goes into the Headers' map directly (through Unsafe, as the JDK does
     * not open that class).
     */
    @SuppressWarnings("unchecked")
    private static void exactHeader(Call c, String name, String value) {
        try {
            java.lang.reflect.Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            Object u = uf.get(null);
            java.lang.reflect.Field mf = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            long offset = (Long) u.getClass().getMethod("objectFieldOffset", java.lang.reflect.Field.class).invoke(u, mf);
            Map<String, List<String>> map = (Map<String, List<String>>) u.getClass()
                    .getMethod("getObject", Object.class, long.class).invoke(u, c.exchange.getResponseHeaders(), offset);
            map.put(name, new ArrayList<>(Collections.singletonList(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            c.setHeader(name, value);
        }
    }

    // ---- XML helpers ----

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(null);
        return b.parse(new ByteArrayInputStream(xml));
    }

    private static Element soapBody(byte[] xml) throws Exception {
        Element env = parse(xml).getDocumentElement();
        if (!"Envelope".equals(env.getLocalName()) || !SOAP.equals(env.getNamespaceURI())) {
            throw new IllegalArgumentException("not a SOAP envelope");
        }
        Element body = child(env, "Body");
        if (body == null) {
            throw new IllegalArgumentException("no SOAP body");
        }
        return body;
    }

    static Element firstChild(Element e) {
        List<Element> l = children(e, null);
        return l.isEmpty() ? null : l.get(0);
    }

    static Element child(Element e, String local) {
        List<Element> l = children(e, local);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Child elements, all or those of one local name; none for a null parent. */
    static List<Element> children(Element e, String local) {
        List<Element> res = new ArrayList<>();
        if (e == null) {
            return res;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (local == null || local.equals(n.getLocalName()))) {
                res.add((Element) n);
            }
        }
        return res;
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent();
    }

    private static Map<String, String> attributes(Element e) {
        Map<String, String> res = new LinkedHashMap<>();
        if (e != null) {
            NamedNodeMap m = e.getAttributes();
            for (int i = 0; i < m.getLength(); i++) {
                Node n = m.item(i);
                if (n.getNodeName().startsWith("xmlns")) {
                    continue;
                }
                res.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getNodeValue());
            }
        }
        return res;
    }

    static void el(StringBuilder sb, String name, String value) {
        if (value == null || value.isEmpty()) {
            sb.append('<').append(name).append("/>");
        } else {
            sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
        }
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }
}

package com.vallavio.securemail.Services.Templates;

/**
 * Body of a mail without attachments, from email_body_without_attachments.html.
 */
public class NoAttachmentsTemplate extends GenericTemplate {

    public NoAttachmentsTemplate() {
        super("email_body_without_attachments.html");
    }
}

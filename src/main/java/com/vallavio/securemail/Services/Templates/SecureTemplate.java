package com.vallavio.securemail.Services.Templates;

/**
 * Body of a secure mail with attachments. The code names no template file of its own for it, so
 * it fills email_body.html like AttachmentTemplate; what makes it secure (message is the link to
 * the MessageBody.png image, the subject is replaced) is done by EmailService.
 */
public class SecureTemplate extends AttachmentTemplate {
}

/*
 * The recipient fields of a message: To, Cc and Bcc.
 */
package com.vallavio.securemail.Enums;

public enum RecipientsEnum {
    TO,
    CC,
    BCC
}

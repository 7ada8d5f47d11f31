/*
 * Plain data holder pairing an item's identifier with its display name.
 */
package com.vallavio.securemail.Ui.EWS;

public class EWSAttachment {
    public String itemID;
    public String itemName;

}

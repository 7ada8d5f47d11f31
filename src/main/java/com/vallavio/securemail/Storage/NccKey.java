/*
 * Represents one key record: its ID, label, type, value, exportable flag and owner fields. A key
 * can be built from a server JSON record, passed between Android components as a Parcel, or, for
 * storage keys only, written out as XML. fromJSON works out the type from a numeric code. It then
 * takes the key value either from the native client or from a parsed backup key. writeToParcel and
 * the Parcel constructor must keep the same field order for a key to survive the round trip.
 */
package com.vallavio.securemail.Storage;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Util.CommonUtil;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NccKey implements Parcelable{
    public static final String TAG = "NccKey";
    public static final String TYPE_ENCRYPTION = "encryption";
    public static final String TYPE_SERVER = "server";
    public static final String TYPE_STORAGE = "storage";
    public String type;
    public String value;
    public String ID;
    public String name;
    public boolean exportable;
    public String ownerid;
    public String ownerbackupkey;
    public String owneridentityid;

    public NccKey(){}

    private NccKey(String ID, String value, String ownerid, String ownerbackupkey, String owneridentityid, String type){
        this.ID = ID;
        this.value = value;
        this.ownerid = ownerid;
        this.ownerbackupkey = ownerbackupkey;
        this.owneridentityid = owneridentityid;
        this.type = type;
    }

    /**
     * Rebuilds keys through the Parcel constructor; newArray only allocates an empty array of the
     * given size.
     */
    public static final Parcelable.Creator<NccKey> CREATOR = new Parcelable.Creator<NccKey>() {
            public NccKey createFromParcel(Parcel in) {
                return new NccKey(in);
            }

            public NccKey[] newArray(int size) {
                return new NccKey[size];
            }
        };


    /**
     * Reads fields in exactly the order writeToParcel writes them: ID, name, type, value,
     * exportable as an int, then the three owner fields. Changing one side without the other
     * shifts every later field. Any nonzero int reads as exportable.
     */
    public NccKey(Parcel in) {
        ID = in.readString();
        name = in.readString();
        type = in.readString();
        value = in.readString();
        exportable = in.readInt()!=0;
        ownerid = in.readString();
        ownerbackupkey  = in.readString();
        owneridentityid  = in.readString();
    }

    /**
     * Only storage keys have an XML form; encryption, server and null types throw
     * IllegalArgumentException.
     */
    public String toXML() {
        if(TYPE_STORAGE.equals(type)) {
            return storageKeyToXML();
        }else{
            throw new IllegalArgumentException("type not supported");
        }
    }

    /**
     * Builds zipcipher, kc and sk elements, with skid holding the ID as text and skv holding the
     * value as a CDATA section. The document is serialized through CommonUtil.prettyPrint. Returns
     * null when no DocumentBuilder can be created or the transform fails.
     */
    private String storageKeyToXML() {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setValidating(false);
        DocumentBuilder documentBuilder = null;
        String xml = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            return xml;
        }
        Document document = documentBuilder.newDocument();
        Element root = document.createElement("zipcipher");
        document.appendChild(root);
        Element kc = document.createElement("kc");
        root.appendChild(kc);
        Element sk = document.createElement("sk");
        kc.appendChild(sk);
        Element skid = document.createElement("skid");
        sk.appendChild(skid);
        skid.setTextContent(ID);
        Element skv = document.createElement("skv");
        sk.appendChild(skv);
        // CDATA keeps the value's characters unescaped in the output.
        CDATASection dataSection = document.createCDATASection(this.value);
        skv.appendChild(dataSection);

        try {
            // output is returned without the XML declaration
            String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            xml = CommonUtil.prettyPrint(document);
            // The prefix is removed only when the output starts with exactly this declaration
            // text.
            if (xml.startsWith(xmlv)) xml = xml.substring(xmlv.length());
        } catch (TransformerException e) {
            return xml;
        }
        return xml;
    }

    /**
     * Missing string fields become empty strings through optString. The numeric type comes from
     * v2:key-type whenever that name is present, otherwise from key-type, and is 0 when absent or
     * not a number. For example, {"key-type":1,"v2:key-type":0} yields 0 and so a storage key.
     */
    public static NccKey fromJSON(JSONObject jkey){
        NccKey res = new NccKey();
        res.ID = jkey.optString("key-id");
        res.name = jkey.optString("key-label");
        res.ownerid = jkey.optString("owner-id");
        res.ownerbackupkey = jkey.optString("owner-backup-key");
        res.owneridentityid = jkey.optString("identity-id");
        int keytype = 0;
        if(jkey.has("v2:key-type")){
            keytype = jkey.optInt("v2:key-type", 0);
        }else {
            keytype = jkey.optInt("key-type", 0);
        }

        // Type 0 derives the value through the native client from key-data. Type 1 parses key-data
        // as a backup key and keeps only its value. Any other type, such as 2, throws.
        if(keytype == 0) {
            res.type = NccKey.TYPE_STORAGE;
            res.value = NccClientAndroid.getStorageKeyValue(jkey.optString("key-data"));
        }else if (keytype == 1){
            res.type = NccKey.TYPE_ENCRYPTION;
            NccKey parsedKey = SMApplication.keyStorage.parseBackupKey(jkey.optString("key-data"));
            res.value = parsedKey.value;
        }else{
            throw new IllegalArgumentException("unsuported type =" + keytype + " in key "+jkey);
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(ID);
        parcel.writeString(name);
        parcel.writeString(type);
        parcel.writeString(value);
        // Stored as 1 or 0 to match the int read in the Parcel constructor.
        parcel.writeInt(exportable ? 1:0);
        parcel.writeString(ownerid);
        parcel.writeString(ownerbackupkey);
        parcel.writeString(owneridentityid);
    }

}

/*
 * Builds and reads the XML that describes one folder's key identifiers, recovery entries,
 * sensitivity and audit data. The public fields hold the shared state. The no-argument constructor
 * fills them from SMApplication.keyStorage.secureMap and NccClientAndroid, and makeSharedSecurely
 * may then set the target and folder IDs. buildComment writes a zipcipher document holding a
 * recovery collection and an audit record, and getTargetKeyID and ownerIdentityIdFromComment read
 * that format back. toXml writes an ncryptedbox configuration holding folder, identity,
 * share-option and e-mail details, and fromXML and fromDocument rebuild a policy from the folder
 * fields of that format.
 */
package com.vallavio.securemail.Storage;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.Email.OBj.EmailRequestObj;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Public mutable fields let callers adjust a policy between construction and serialization;
 * nothing in the class synchronizes access to them.
 */
public class FolderPolicy {
    /**
     * Written as the "ver" attribute of the zipcipher root by buildComment; getRKNodeValue reads
     * the same attribute to choose the rk tag name.
     */
    public static final int VERSION = 1;

    public static final String TAG = "FolderPolicy";

	/**
	 * fromDocument sets CLOSE only when the membership text equals "closed"; any other text, or no
	 * membership node, gives OPEN.
	 */
	public enum SharedAccess { OPEN, CLOSE };

	/**
	 * ID of the key returned by NccClientAndroid.getFolderMasterKey; buildComment takes its fmk
	 * branch only when both this and folderEntropy are non-empty.
	 */
	public String fmk;
	public String folderEntropy;
	public String folderID;
	public String ownerID;
	public String recoveryKeyID;
	public String organizationFriendlyName;
	public String targetID;
	/**
	 * Starts as a GUID; makeSharedSecurely copies it into targetID, and it is written as
	 * folderkeyid and as the rk of the fmk recovery entry.
	 */
	public String folderKey;
	public SharedAccess sharedAccess;
	/**
	 * Zero means no sensitivity tag. buildComment writes the tag only when the value is above
	 * zero, while addSensitivityToXML writes it for any non-zero value, so negative values appear
	 * only in toXml output.
	 */
	public int sensivity;
	
	/**
	 * Compared by getRKNodeValue with the root "ver" attribute; only an exact "2" switches the
	 * lookup to TAG_V2_RK.
	 */
	private static final String ZIPCIPHER_VERSION_2 = "2";
	
	private static final String TAG_FOLDER_ENTROPY = "folderentropy";
	private static final String TAG_FOLDER_MASTER_KEY_ID = "foldermasterkeyid";
	private static final String TAG_FOLDER_KEY_ID = "folderkeyid";
	
	private static final String TAG_FE = "fe";
	private static final String TAG_FMK = "fmk";
	
	private static final String TAG_RB = "rb";
	private static final String TAG_RK = "rk";
	private static final String TAG_V2_RK = "v2:rk";
	
	/**
	 * Selects every r element under rc under the zipcipher root; getTargetKeyID iterates this set.
	 */
	private static final String NODE_ZIPCIPHER_RC_R = "/zipcipher/rc/r";
	
	/**
	 * Needs SMApplication.keyStorage to be ready, because every string field except targetID,
	 * folderID and folderKey comes from secureMap or NccClientAndroid. targetID starts empty, so
	 * toXml writes an empty targetkeyid until makeSharedSecurely runs. folderID and sharedAccess
	 * stay null and sensivity stays 0.
	 */
	public FolderPolicy() {

		this.targetID = "";
		NccKey key = NccClientAndroid.getFolderMasterKey(SMApplication.keyStorage.secureMap.get("KEY_ORG_ID"));
		this.fmk = key.ID;
		this.folderEntropy = NccClientAndroid.generateFolderEntropy();
		this.folderKey = CommonUtil.generateGUID();
		this.ownerID = SMApplication.keyStorage.secureMap.get("KEY_OWNER_ID");

		this.organizationFriendlyName = SMApplication.keyStorage.secureMap.get("KEY_FRIENDLY_NAME");

		this.recoveryKeyID = SMApplication.keyStorage.secureMap.get("recovery-key-id");
	}
	
	/**
	 * Throws IllegalStateException when fmk is null or empty. Otherwise it reuses folderKey as
	 * targetID and draws a new GUID for folderID. toXml writes folderid and membership only when
	 * targetID starts with "{".
	 */
	public void makeSharedSecurely() {
		if (TextUtils.isEmpty(fmk)) {
			throw new IllegalStateException("Legacy policies should be replaced with FMK ready privacy policy");
		}
		targetID = folderKey;
		this.folderID = CommonUtil.generateGUID();
	}
	
	/**
	 * Leaves every field at its Java default: null strings, null sharedAccess and sensivity 0, so
	 * isPublicPolicy returns true for such an instance.
	 */
	public FolderPolicy(String p) {}
		
	/**
	 * Children are appended to the zipcipher root in this order: the head CDATA, rc, tags (only
	 * when sensivity > 0) and ar. The recoveryKey argument only decides whether rcid holds
	 * signingKey or an empty string. Backup entries follow the fmk or target entry inside rc. The
	 * result is the pretty-printed text with its XML declaration removed.
	 */
	public String buildComment(NccKey recoveryKey, List<NccKey> backupKeys, String signingKey, String password) throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setValidating(false);
		DocumentBuilder parser = dbFactory.newDocumentBuilder();
		
		Document doc = parser.newDocument();
		
		Element root = doc.createElement("zipcipher");
		root.setAttribute("ver", String.valueOf(VERSION));
		doc.appendChild(root);
		
		root.appendChild(getHead(doc));
		
		Element nodeRecoveryCollection = doc.createElement("rc");
		nodeRecoveryCollection.setAttribute("rcid", recoveryKey == null ? "" : signingKey);
		root.appendChild(nodeRecoveryCollection);
		
		// The fmk branch wins when it applies. If neither fmk with entropy nor folderID with
		// targetID is present, rc holds only the backup entries.
		if (!TextUtils.isEmpty(fmk) && !TextUtils.isEmpty(folderEntropy)) {
			buildFolderMasterKeyRecoveryNode(doc, nodeRecoveryCollection);
		} else if (!TextUtils.isEmpty(folderID) && !TextUtils.isEmpty(targetID)) {
			buildRKNode(doc, nodeRecoveryCollection, targetID);
		}
		
			// Each non-null backup key becomes an r entry with rk set to its ID and rb set to its
			// value encrypted with password, stored as CDATA. The rb child is what lets
			// getTargetKeyID tell these entries apart from the key entry.
			if (backupKeys != null) {
				for (NccKey key : backupKeys) {
					if (key != null) {
						String blob = NccClientAndroid.encryptRSA(key.value, password);
						Element nodeRecovery = doc.createElement("r");
						Element nodeRecoveryKeyID = doc.createElement("rk");
						nodeRecoveryKeyID.setTextContent(key.ID);
						Element nodeRecoveryBlob = doc.createElement("rb");
						CDATASection valueRecoveryBlob = doc.createCDATASection(blob);
						nodeRecoveryBlob.appendChild(valueRecoveryBlob);
						nodeRecovery.appendChild(nodeRecoveryKeyID);
						nodeRecovery.appendChild(nodeRecoveryBlob);
						nodeRecoveryCollection.appendChild(nodeRecovery);
					}	
				}
			}
			
			if (sensivity > 0) {
				Element sensNode = getSensivityNode(doc);
				root.appendChild(sensNode);
			}	
			
			// The audit record is appended last, so it follows any tags element in the output.
			addNodeAR(doc, root);
			String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			String res = prettyPrint(doc);
			// The declaration is removed only when the output begins with exactly this string; any
			// text after it is kept as is.
			if (res.startsWith(xmlv)) {
				res = res.substring(xmlv.length(), res.length());
			}	
			return res;
	}
	
	/**
	 * Produces r containing rk (folderKey), then fmk, then fe. Because it has no rb child,
	 * getTargetKeyID returns its rk text as the data key.
	 */
	private void buildFolderMasterKeyRecoveryNode(Document doc,	Element nodeRecoveryCollection) {
		Element nodeRecovery = buildRKNode(doc, nodeRecoveryCollection,
				folderKey);
		
		Element folderMasterKeyNode = doc.createElement(TAG_FMK);
		folderMasterKeyNode.setTextContent(fmk);
		nodeRecovery.appendChild(folderMasterKeyNode);
		
		Element folderEntropyNode = doc.createElement(TAG_FE);
		folderEntropyNode.setTextContent(folderEntropy);
		nodeRecovery.appendChild(folderEntropyNode);
	}
	
	/**
	 * Appends r to the collection before filling it and returns it, so that callers can add
	 * further children such as fmk and fe.
	 */
	private Element buildRKNode(Document doc, Element nodeRecoveryCollection,
			String keyId) {
		Element nodeRecovery = doc.createElement("r");
		nodeRecoveryCollection.appendChild(nodeRecovery);
		Element nodeRecoveryKeyID = doc.createElement(TAG_RK);
		nodeRecoveryKeyID.setTextContent(keyId);
		nodeRecovery.appendChild(nodeRecoveryKeyID);
		return nodeRecovery;
	}

	/**
	 * The owner id comes from the ownerID field, while the author id, iid and fn come straight
	 * from secureMap. The two can differ after fromDocument has replaced ownerID.
	 */
	private void addNodeAR(Document doc, Element root) {

		long now = System.currentTimeMillis();
		// The pattern ends in a literal dot, and the milliseconds are zero-padded to three digits;
		// for example, now % 1000 = 7 gives the suffix ".007".
		String formatedNow = DateFormat.format("yyyyMMddHHmmss.", now).toString() + String.format(Locale.US, "%03d", now%1000);
		
		
		// Add audit record
		// Folder ID
		Element auditRecordNode = doc.createElement("ar");
		Element auditFolderIDNode = doc.createElement("fid");
		// A new GUID is drawn on each call and is unrelated to the folderID field.
		auditFolderIDNode.setTextContent(CommonUtil.generateGUID());//Add folder id
		auditRecordNode.appendChild(auditFolderIDNode);
		// Timestamp
		Element auditFileTimeNode = doc.createElement("fv");

		auditFileTimeNode.setTextContent(formatedNow);
		auditRecordNode.appendChild(auditFileTimeNode);
		// Owner
		Element auditRecordOwnerNode = doc.createElement("o");
		Element auditRecordOwnerIDNode = doc.createElement("id");
		auditRecordOwnerIDNode.setTextContent(ownerID);
		auditRecordOwnerNode.appendChild(auditRecordOwnerIDNode);
		// Owner's identity
		Element auditRecordOwnerIdentityNode = doc.createElement("iid");
		auditRecordOwnerIdentityNode.setTextContent(SMApplication.keyStorage.secureMap.get("KEY_ORG_ID"));
		Element auditRecordOwnerIdentityFriendly = doc.createElement("fn");
		auditRecordOwnerIdentityFriendly.setTextContent(SMApplication.keyStorage.secureMap.get("KEY_NAME"));
		auditRecordOwnerNode.appendChild(auditRecordOwnerIdentityNode);
		auditRecordOwnerNode.appendChild(auditRecordOwnerIdentityFriendly);

		// Skipped only when the field is null; an empty name still produces an empty ofn element.
		if (organizationFriendlyName != null) {
			Element auditRecordAuthorOrganization = doc.createElement("ofn"); //organization friendly name
			auditRecordAuthorOrganization.setTextContent(organizationFriendlyName);
			auditRecordOwnerNode.appendChild(auditRecordAuthorOrganization);
		}

		auditRecordNode.appendChild(auditRecordOwnerNode);
		// Author
		Element auditRecordAuthorNode = doc.createElement("a");
		Element auditRecordAuthorIDNode = doc.createElement("id");
		auditRecordAuthorIDNode.setTextContent(SMApplication.keyStorage.secureMap.get("KEY_OWNER_ID"));
		Element auditRecordAuthorIdentityNode = doc.createElement("iid");
		auditRecordAuthorIdentityNode.setTextContent(SMApplication.keyStorage.secureMap.get("KEY_ORG_ID"));
		Element auditRecordAuthorIdentityFriendly = doc.createElement("fn");
		auditRecordAuthorIdentityFriendly.setTextContent(SMApplication.keyStorage.secureMap.get("KEY_FRIENDLY_NAME"));
		auditRecordAuthorNode.appendChild(auditRecordAuthorIDNode);
		auditRecordAuthorNode.appendChild(auditRecordAuthorIdentityNode);
		auditRecordAuthorNode.appendChild(auditRecordAuthorIdentityFriendly);
		auditRecordNode.appendChild(auditRecordAuthorNode);
		root.appendChild(auditRecordNode);
	}

	/**
	 * Builds tags, then t, then n ("sensitivity") and v, then int. This is the same shape
	 * addSensitivityToXML writes, and parseSensivity reads the first int element back.
	 */
	private Element getSensivityNode(Document doc) {
		
		Element tagsNode = doc.createElement("tags");
		Element tagNode = doc.createElement("t");
		Element nameNode = doc.createElement("n");
		nameNode.setTextContent("sensitivity");
		Element valueNode = doc.createElement("v");
		Element typeNode = doc.createElement("int");
		typeNode.setTextContent(String.valueOf(sensivity));
		tagsNode.appendChild(tagNode);
		tagNode.appendChild(nameNode);
		tagNode.appendChild(valueNode);
		valueNode.appendChild(typeNode);
		
		return tagsNode;
	}
	
	/**
	 * Returns null for empty input, for a parser configuration failure, or for any parse
	 * exception. The exceptions are dropped without being reported.
	 */
	public static FolderPolicy fromXML(String xml) {
		FolderPolicy res = null;
		
		if (!CommonUtil.isEmpty(xml)) {
			DocumentBuilder db = null;
			DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
			
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException p) {
				return res;
			} 
		 
			InputSource u = new org.xml.sax.InputSource();
			u.setCharacterStream(new java.io.StringReader(xml));
			
			Document document = null;
			try {
				document = db.parse(u);
			} catch (Exception e) {
				return res;
			}
			res = fromDocument(document);
		}
		return res;
	}
	
	/**
	 * Starts from the no-argument constructor, so secureMap is read and a new entropy and GUID are
	 * generated before the parsed values replace them. organizationFriendlyName keeps its
	 * constructor value, because the document is not consulted for it.
	 */
	public static FolderPolicy fromDocument(Document document) {
		FolderPolicy res = new FolderPolicy();
		res.folderID = CommonUtil.getTextFromNode(document, "folderid");
		res.targetID = CommonUtil.getTextFromNode(document, "targetkeyid");
		res.recoveryKeyID = CommonUtil.getTextFromNode(document, "recoverykeyid");
		res.ownerID = CommonUtil.getTextFromNode(document, "ownerid");
		res.fmk = CommonUtil.getTextFromNode(document, TAG_FOLDER_MASTER_KEY_ID);
		res.folderEntropy = CommonUtil.getTextFromNode(document, TAG_FOLDER_ENTROPY);
		res.folderKey = CommonUtil.getTextFromNode(document, TAG_FOLDER_KEY_ID);
		res.sharedAccess = SharedAccess.OPEN;	
		// The membership text is looked up twice: once for the null check and once for the
		// comparison.
		if (CommonUtil.getTextFromNode(document, "membership") != null){
			if (CommonUtil.getTextFromNode(document, "membership").equals("closed")) {
				res.sharedAccess = SharedAccess.CLOSE;
			} else {
				res.sharedAccess = SharedAccess.OPEN;
			}	
		}
		
		res.sensivity = parseSensivity(document);
		
		return res;
	}
	
	/**
	 * Returns null for empty or unparsable input. Otherwise each r without rb supplies the
	 * returned data key, and each r with rb is added to recoveryKeys, so the list must be non-null
	 * whenever such entries exist. If every r has rb, the result is an empty string.
	 */
	public static String getTargetKeyID(String xml, List<NccKey> recoveryKeys) {
		DocumentBuilder db = null;
		Document document = null;
		
		if (CommonUtil.isEmpty(xml)) {
			return null;
		}
		
		DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
		
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException p) {
			return null;
		} 
		
	 
		InputSource u = new org.xml.sax.InputSource();
		u.setCharacterStream(new java.io.StringReader(xml));
		try {
			document = db.parse(u);
		} catch (Exception e) {
			return null;
		}
		String datakey = "";
		NodeList recoveryList = getNodesByPath(document, NODE_ZIPCIPHER_RC_R);
		for (int i=0;i<recoveryList.getLength();i++) {
			NodeList r = recoveryList.item(i).getChildNodes();
			Node rbNode = findNode(r, TAG_RB);
			if (rbNode == null) {
				// When several r entries lack rb, the last one processed overwrites the earlier
				// values.
				datakey = getRKNodeValue(document, r);
			} else {
				Node rkNode = findNode(r, TAG_RK);
				NccKey key = new NccKey();
				// A missing rk child gives an empty ID rather than null.
				key.ID = rkNode == null ? "" : rkNode.getTextContent();
			
				NodeList rbChildren = rbNode.getChildNodes();
				// Only CDATA children count; with several, the last one wins, and with none, value
				// keeps whatever the NccKey constructor set.
				for (int j=0;j<rbChildren.getLength();j++) {
					Node n = rbChildren.item(j);
					if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
						key.value = rbChildren.item(j).getTextContent();
					}
				}
				
				recoveryKeys.add(key);
			}
		}
		return datakey;
	}

	/**
	 * Matches node names literally, so a version 2 document must use the prefixed name "v2:rk". A
	 * missing node yields an empty string.
	 */
	private static String getRKNodeValue(Document document, NodeList r) {
		String version = document.getDocumentElement().getAttribute("ver");
		String tagName = TAG_RK;
		if (ZIPCIPHER_VERSION_2.equals(version)) {
			 tagName = TAG_V2_RK;
		}
		Node rkNode = findNode(r, tagName);
		String datakey = rkNode == null ? "" : rkNode.getTextContent();
		return datakey;
	}
	
	/**
	 * Returns the owner iid written by addNodeAR, which holds KEY_ORG_ID. Unlike fromXML there is
	 * no empty-input check here; parse and configuration failures return null.
	 */
	public static String ownerIdentityIdFromComment(String xml) {
		DocumentBuilder db = null;
		Document document = null;
		DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();

		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException p) {
			return null;
		} 

		InputSource u = new org.xml.sax.InputSource();
		u.setCharacterStream(new java.io.StringReader(xml));
		try {
			document = db.parse(u);
		} catch (Exception e) {
			return null;
		}

		return getTextByPath(document, "/zipcipher/ar/o/iid");
	}

	/**
	 * Returns the text of the first match, or null when the path matches nothing.
	 */
	private static String getTextByPath(Document document, String path) {
		NodeList n = FolderPolicy.getNodesByPath(document, path);
		String text = null;
		if(n.getLength() > 0){
			text = n.item(0).getTextContent();
		}
		return text;
	}

	/**
	 * Searches only the given list, which here is the direct children of one node, and returns the
	 * first exact name match or null.
	 */
	public static Node findNode(NodeList list, String nodeName) {
		for (int i=0;i<list.getLength();i++) {
			Node node = list.item(i);
			if (nodeName.equals(node.getNodeName())) {
				return node;
			}
		}
		return null;
	}
	
	/**
	 * A new XPath is built on each call. The result is null when compiling or evaluating the
	 * expression throws XPathExpressionException.
	 */
	public static NodeList getNodesByPath(Document d, String path) {
		XPathFactory xpathFactory = XPathFactory.newInstance(); 
		XPath xpath = xpathFactory.newXPath();
		XPathExpression expr;
		NodeList nodes = null;
		try {
			expr = xpath.compile(path);
			Object result = expr.evaluate(d, XPathConstants.NODESET);
			nodes = (NodeList) result;
		} catch (XPathExpressionException e) {
		}
		return nodes;
	}
	
	/**
	 * Reads the first int element anywhere in the document. For example, the text "3" gives 3,
	 * while missing, empty or non-numeric text such as "x" gives 0.
	 */
	private static int parseSensivity(Document document) {
		int res = 0;
		NodeList list = document.getElementsByTagName("int");
		if (list.getLength() > 0) {
			Element intNode = ((Element) list.item(0));
			String text = intNode.getTextContent();
			if (text != null && text.length() > 0) {
				try {
					res = Integer.valueOf(text);
				} catch (NumberFormatException e) {
					
				}
			}
		}
		
		return res;
	}

	private CDATASection getHead(Document doc) {
		String str = "\nCreated by vallaVio Version 1.5.0.4";
		str += "(Android)\nCopyright (C) vallaVio. All rights reserved.\n"; 
		CDATASection cdata = doc.createCDATASection(str);
		return cdata;
	}
	

    /**
     * Serializes the whole document as indented UTF-8 text with two-space indentation, using the
     * Apache indent-amount output property. The output includes the XML declaration, which both
     * callers strip.
     */
    public static String prettyPrint(Document xml) throws TransformerException {
    	TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
    	transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        Writer out = new StringWriter();
        transformer.transform(new  DOMSource(xml), new StreamResult(out));
        return out.toString();
    }
    
    /**
     * Returns null if a parser cannot be created or serialization fails. erObj and its option and
     * recipient lists must be non-null, because they are iterated without checks.
     */
    public String toXml(EmailRequestObj erObj) {
    	
    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setValidating(false);

		DocumentBuilder parser = null;
		try {
			parser = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException p) {
			return null;
		} 
		
		Document doc = parser.newDocument();
		
		Element root = doc.createElement("ncryptedbox");
		doc.appendChild(root);
		
		Element configuration = doc.createElement("configuration");
		
		root.appendChild(configuration);
		
		Element folder = doc.createElement("folder");
		configuration.appendChild(folder);
		
		// Add owner
		Element ownerID = doc.createElement("ownerid");
		ownerID.setTextContent(this.ownerID);
		folder.appendChild(ownerID);
		
		// Add recover key
		Element recoveryKeyID = doc.createElement("recoverykeyid");
		recoveryKeyID.setTextContent(this.recoveryKeyID);
		folder.appendChild(recoveryKeyID);
		
		// Add target key and folderid and membership, if there is targetKey
		Element targetKeyID = doc.createElement("targetkeyid");
		folder.appendChild(targetKeyID);
		// folderid and membership are written only for a non-empty target that starts with "{",
		// and membership is always "open" here.
		if (!CommonUtil.isEmpty(targetID) && targetID.startsWith("{")) {
			targetKeyID.setTextContent(targetID);
			// Add folderID
			Element folderIdElem = doc.createElement("folderid");
			folderIdElem.setTextContent(this.folderID);
			folder.appendChild(folderIdElem);
			// Add membership
			Element membershipEl = doc.createElement("membership");
			membershipEl.setTextContent("open");
			folder.appendChild(membershipEl);
		} else {
			// The targetkeyid element is still emitted, but empty, so its presence does not imply
			// a target.
			targetKeyID.setTextContent("");
		}
		
		//Add folder key id, fmk, folderentropy
		setupFolderKeyFields(doc, folder);
		
		addIdentitytoXML(doc, folder);
		addSensitivityToXML(doc, folder);
		
		// Add secure-mail
		Element securemail = doc.createElement("secure-mail");
		configuration.appendChild(securemail);
		
		// Add secure-mail.share-options
		Element shareoptions = doc.createElement("share-options");
		securemail.appendChild(shareoptions);
		
		addShareOptions(erObj.optionsList, doc, shareoptions);
		
		// Add secure-mail.e-mail				
		Element email = doc.createElement("e-mail");
		securemail.appendChild(email);
		
		addEmailOptions(erObj, doc, email);
		
    	
    	return getXMLString(doc);
    }

	/**
	 * sent uses the device's default time zone and locale with a zone-offset pattern, while
	 * sent-utc is left empty. To, CC and Bcc addresses are flattened in that order into identical
	 * email elements, so the output does not record which list each address came from.
	 */
	private void addEmailOptions(EmailRequestObj erObj, Document doc,
			Element email) {
		Element sender = doc.createElement("sender");
		sender.setTextContent(SMApplication.keyStorage.secureMap.get("KEY_EMAIL"));
		email.appendChild(sender);
		
		Element subject = doc.createElement("subject");
		subject.setTextContent(erObj.subject);
		email.appendChild(subject);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
		String currentDateandTime = sdf.format(new Date());
		Element sent = doc.createElement("sent");
		sent.setTextContent(currentDateandTime);
		email.appendChild(sent);
		
		Element sentutc = doc.createElement("sent-utc");
		email.appendChild(sentutc);
		
		Element recipients = doc.createElement("recipients");
		email.appendChild(recipients);
		
		//Add recipients nodes
		for (ContactObj co: erObj.recipientsToList) {
			Element emailNode = doc.createElement("email");
			emailNode.setTextContent(co.email);
			recipients.appendChild(emailNode);
		}
		
		for (ContactObj co: erObj.recipientsCCList) {
			Element emailNode = doc.createElement("email");
			emailNode.setTextContent(co.email);
			recipients.appendChild(emailNode);
		}
		
		for (ContactObj co: erObj.recipientsBccList) {
			Element emailNode = doc.createElement("email");
			emailNode.setTextContent(co.email);
			recipients.appendChild(emailNode);
		}
	}

	/**
	 * An option without dependants becomes an element named after its field, holding "1" or "0".
	 * require_terms_of_use uses the following entry, and expiration uses the following three
	 * entries. Dependants must therefore come right after their parent in the list, or get throws.
	 * For example, [A selected, require_terms_of_use selected, T unselected] gives A=1,
	 * require_terms_of_use=1, T=0. Other fields with dependants write nothing, and the entries
	 * after them are handled normally.
	 */
	private void addShareOptions(ArrayList<SettingsObj> optionsList, Document doc,
			Element shareoptions) {
		
		for (int i=0;i<optionsList.size();i ++) {
			SettingsObj so = optionsList.get(i);
			if (!so.hasDependants) {
				Element optionNode = doc.createElement(so.field);
				optionNode.setTextContent(so.selected? "1": "0");
				shareoptions.appendChild(optionNode);
			} else {
				if (so.field.equals("require_terms_of_use")){
					// Adding terms of usage info field
					if(so.selected) {
						Element optionNode = doc.createElement(so.field);
						optionNode.setTextContent(so.selected? "1": "0");
						shareoptions.appendChild(optionNode);

						i ++;
						SettingsObj so1 = optionsList.get(i);

						optionNode = doc.createElement(so1.field);
						optionNode.setTextContent(so1.selected? "1": "0");
						shareoptions.appendChild(optionNode);

					} else {
						// Advancing here and then continuing lets the loop's own increment step
						// past the unwritten dependant.
						i ++;
						// so1 is skipped
						continue;
					}
					
				} else if (so.field.equals("expiration")) {
					// When selected, the three sub-options are consumed but only the expiration
					// element itself is written, always as "1".
					if(so.selected) {
						int expiration = 0;
						final int day = 122400;

						i ++;
						SettingsObj soFirstAccess = optionsList.get(i);
						if (soFirstAccess.selected){
						}

						i ++;
						SettingsObj soOneDay = optionsList.get(i);
						if (soOneDay.selected){
						}

						i ++;
						SettingsObj soOneWeek = optionsList.get(i);
						if (soOneWeek.selected){
							final int week = 7*day;
							expiration = week;
						}

						Element optionNode = doc.createElement(so.field);
						optionNode.setTextContent(so.selected? "1": "0");
						shareoptions.appendChild(optionNode);
					} else {
						// When unselected, the three dependants are skipped and nothing is written
						// for this group.
						i ++;
						i ++;
						i ++; // skip all three sub options
					}
				}
			}
		}
	}

	/**
	 * Writes the three key fields under the same tag names that fromDocument reads back.
	 */
	private void setupFolderKeyFields(Document doc, Element folder) {
		Element folderKeyNode = doc.createElement(TAG_FOLDER_KEY_ID);
		folderKeyNode.setTextContent(folderKey);
		folder.appendChild(folderKeyNode);
		
		Element folderMasterKeyNode = doc.createElement(TAG_FOLDER_MASTER_KEY_ID);
		folderMasterKeyNode.setTextContent(fmk);
		folder.appendChild(folderMasterKeyNode);
		
		Element folderEntropyNode = doc.createElement(TAG_FOLDER_ENTROPY);
		folderEntropyNode.setTextContent(folderEntropy);
		folder.appendChild(folderEntropyNode);
	}
	
	/**
	 * Every value here comes from secureMap except the organization name, which uses the field.
	 * The recoverykeyid here is therefore the stored one, not this.recoveryKeyID.
	 */
	public void addIdentitytoXML(Document doc, Element folder) {
		Element identityElement = doc.createElement("identity");
		folder.appendChild(identityElement);
		
		// Add friendly name
		Element friendlyName = doc.createElement("friendly-name");
		friendlyName.setTextContent(SMApplication.keyStorage.secureMap.get("KEY_NAME"));
		identityElement.appendChild(friendlyName);
		
		// Add organization friendly name
		Element organizationName = doc.createElement("organization-friendly-name");
		organizationName.setTextContent(organizationFriendlyName);
		identityElement.appendChild(organizationName);
		
		// Add recoverykeyid
		Element idenRecoveryKeyID = doc.createElement("recoverykeyid");
		idenRecoveryKeyID.setTextContent(SMApplication.keyStorage.secureMap.get("recovery-key-id"));
		identityElement.appendChild(idenRecoveryKeyID);
		
		// Add id
		Element idElement = doc.createElement("id");
		idElement.setTextContent(SMApplication.keyStorage.secureMap.get("KEY_ORG_ID"));
		identityElement.appendChild(idElement);
	}
	
	/**
	 * Writes the same tags/t/n/v/int shape as getSensivityNode, under the folder element, so that
	 * parseSensivity can read it back from a parsed configuration.
	 */
	public void addSensitivityToXML(Document doc, Element rootElement) {
		if (sensivity != 0) {
			Element tagsElement = doc.createElement("tags");
			rootElement.appendChild(tagsElement);
			
			Element tElement = doc.createElement("t");
			tagsElement.appendChild(tElement);
			
			Element nElement = doc.createElement("n");
			nElement.setTextContent("sensitivity");
			tElement.appendChild(nElement);
			
			Element vElement = doc.createElement("v");
			tElement.appendChild(vElement);
		
			Element intElement = doc.createElement("int");
			intElement.setTextContent(String.valueOf(sensivity));
			vElement.appendChild(intElement);
		}
	}

	/**
	 * Returns null when the transformer fails; otherwise returns the text with any leading XML
	 * declaration removed.
	 */
	public String getXMLString(Document doc) {
		String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		String res = null;
		try {
			res =  prettyPrint(doc);
		} catch (TransformerException e) {
			return res;
		}
		if (res.startsWith(xmlv)) {
			res = res.substring(xmlv.length(), res.length());
		}
		return res;
	}

	/**
	 * True when recoveryKeyID is null or empty, for example after the String constructor.
	 */
	public boolean isPublicPolicy() {
		return TextUtils.isEmpty(recoveryKeyID);
	}
	
}

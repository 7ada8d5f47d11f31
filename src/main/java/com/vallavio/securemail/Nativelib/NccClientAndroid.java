/*
 * Java bindings to a native library. The static initializer loads the library, and every method is
 * a static synchronized native call, so calls from any thread run one at a time under the class
 * lock. A long call such as encryptFile therefore blocks every other call, for example getKeyByID,
 * until it returns. SendAudit uses generatePassword, getServerKey and encryptFile in that order.
 */
package com.vallavio.securemail.Nativelib;

import com.vallavio.securemail.Storage.NccKey;

public class NccClientAndroid {

    static {
        // Runs when the class is initialized, before any native method can be bound; if the
        // library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary("nccclientandroid");
    }

    public static synchronized native void uninstall(String in_identityId);

    public static synchronized native String install(String username, String identityId,String friendlyName, String authToken, String password, String securityGroupKey);

    public static synchronized native boolean loadKeystore(String in_identityId, String in_authToken);

    public static synchronized native void uninitialize(String in_identityId, String in_authToken);

    public static synchronized native NccKey getKeyByID(String in_keyID);

    public static synchronized native String decryptFileWithKey(String in_fileIn, String in_decryptionKeyID, String in_password);

    public static synchronized native String decryptFileWithPass(String in_filePath, String in_passwordHex, String outputPath);

    public static synchronized native String decryptFileWithKeyValue(String in_fileIn, String in_decryptionKeyValue, String in_password);

    public static synchronized native String decryptFile(String in_fileIn, String in_password);

    public static synchronized native String getFileComment(String in_fileIn);

    public static synchronized native String getCommentFromFile(String in_fileIn);

    /**
     * SendAudit passes two fresh GUIDs and version 1 here and uses the returned string as both the
     * encryption password and the password embedded in the comment.
     */
    public static synchronized native String generatePassword(String in_folderMasterKey, String in_keyEntropy, int in_algorithmVersion);

    /**
     * SendAudit passes the plaintext path, the output path, the comment from buildComment (which
     * may be null) as the policy argument, the generated password and false for both flags.
     */
    public static synchronized native boolean encryptFile(String in_fileIn, String in_fileOut, String in_xmlEncryptionPolicy, String in_activePassword, boolean in_keepOriginWithFolder, boolean in_deletePermanently);

    public static synchronized native String encryptWithPersonalKey(String in_fileIn);

    public static synchronized native String getStorageKeyValue(String in_keyID);

    public static synchronized native String decryptWithPersonalKey(String in_value);

    public static synchronized native void removeKeyByID(String in_keyID);

    public static synchronized native String generateSSOPassword(String in_ssoCode, String in_ssoEntropy);

    public static synchronized native NccKey deriveFolderKey(String in_deviceMasterKey, String in_keyEntropy, String in_backupGroupXmlString);
    public static synchronized native void addKey(
            String in_valueId,
            String in_keyValueEnc,
            String in_keyValueMac,
            boolean in_fromServer,
            String in_keyName,
            String in_groupName,
            String in_ownerUserName,
            String in_ownerGroup);

    public static synchronized native void addServerKey(
            String in_valueId,
            String in_keyValueEnc,
            String in_keyValueMac,
            boolean in_fromServer,
            String in_keyName,
            String in_groupName,
            String in_ownerUserName);

    public static synchronized native String encryptRSA(String in_rsaFormattedKey, String in_textToEncrypt);

    public static synchronized native String generateRandom32b();

    /**
     * SendAudit treats a null result as no server key and then builds no comment.
     */
    public static synchronized native NccKey getServerKey();

    public static synchronized native String deriveMasterKey(String in_activeDeviceKey32b, String in_saltHex);

    public static synchronized native NccKey getFolderMasterKey(String in_folderPolicyGuid);

    public static synchronized native String generateFolderEntropy();

    public static synchronized native boolean importFolderMasterKey(String in_policyGuid, String in_folderMasterKey32b);

    public static synchronized native String passwordFromComment(String in_comment, String in_masterKey);

    public static synchronized native NccKey getPrivateKey();

    public static synchronized native void addBackupKey(String in_keyId, String in_key, String in_nccLibId, boolean in_valid, String in_destGroupString, String in_destUserName, String in_token);

    public static synchronized native String getBackupKey(String in_keyId, String in_getLastKey);

    public static synchronized native void removeAllBackupKeys();

    public static synchronized native void deleteKeysByIdentityID(String in_identityId);
}

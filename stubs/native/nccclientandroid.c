/*
 * Stand-in for the vendor's native library libnccclientandroid.so (JNI side of
 * com.vallavio.securemail.Nativelib.NccClientAndroid). Each JNI function hands its call to the
 * static method of the same name in com.vallavio.securemail.Nativelib.NccEngine (stubs/java),
 * which does the work. FindClass from a native method resolves through the class loader of
 * NccClientAndroid, so NccEngine is found beside it.
 */
#include <jni.h>

#define ENGINE "com/vallavio/securemail/Nativelib/NccEngine"
#define STR "Ljava/lang/String;"
#define KEY "Lcom/vallavio/securemail/Storage/NccKey;"
#define JNIFN(name) JNICALL Java_com_vallavio_securemail_Nativelib_NccClientAndroid_##name

static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *mid)
{
    jclass cls = (*env)->FindClass(env, ENGINE);
    if (cls == NULL) {
        return NULL;
    }
    *mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    return *mid == NULL ? NULL : cls;
}

#define CALL_OBJECT(name, sig, ...) \
    jmethodID mid; \
    jclass cls = engine(env, name, sig, &mid); \
    return cls == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, mid, ##__VA_ARGS__)

JNIEXPORT jstring JNIFN(getStorageKeyValue)(JNIEnv *env, jclass c, jstring keyData)
{
    CALL_OBJECT("getStorageKeyValue", "(" STR ")" STR, keyData);
}

JNIEXPORT jobject JNIFN(getFolderMasterKey)(JNIEnv *env, jclass c, jstring guid)
{
    CALL_OBJECT("getFolderMasterKey", "(" STR ")" KEY, guid);
}

JNIEXPORT jstring JNIFN(generateFolderEntropy)(JNIEnv *env, jclass c)
{
    CALL_OBJECT("generateFolderEntropy", "()" STR);
}

JNIEXPORT jstring JNIFN(generatePassword)(JNIEnv *env, jclass c, jstring key, jstring entropy, jint version)
{
    CALL_OBJECT("generatePassword", "(" STR STR "I)" STR, key, entropy, version);
}

JNIEXPORT jstring JNIFN(generateSSOPassword)(JNIEnv *env, jclass c, jstring code, jstring entropy)
{
    CALL_OBJECT("generateSSOPassword", "(" STR STR ")" STR, code, entropy);
}

JNIEXPORT jstring JNIFN(encryptRSA)(JNIEnv *env, jclass c, jstring key, jstring text)
{
    CALL_OBJECT("encryptRSA", "(" STR STR ")" STR, key, text);
}

JNIEXPORT jobject JNIFN(getKeyByID)(JNIEnv *env, jclass c, jstring id)
{
    CALL_OBJECT("getKeyByID", "(" STR ")" KEY, id);
}

JNIEXPORT jobject JNIFN(getServerKey)(JNIEnv *env, jclass c)
{
    CALL_OBJECT("getServerKey", "()" KEY);
}

JNIEXPORT jstring JNIFN(getFileComment)(JNIEnv *env, jclass c, jstring path)
{
    CALL_OBJECT("getFileComment", "(" STR ")" STR, path);
}

JNIEXPORT jboolean JNIFN(encryptFile)(JNIEnv *env, jclass c, jstring in, jstring out, jstring policy,
                                      jstring password, jboolean keepOrigin, jboolean deletePermanently)
{
    jmethodID mid;
    jclass cls = engine(env, "encryptFile", "(" STR STR STR STR "ZZ)Z", &mid);
    if (cls == NULL) {
        return JNI_FALSE;
    }
    return (*env)->CallStaticBooleanMethod(env, cls, mid, in, out, policy, password, keepOrigin, deletePermanently);
}

JNIEXPORT void JNIFN(addKey)(JNIEnv *env, jclass c, jstring id, jstring enc, jstring mac, jboolean fromServer,
                             jstring name, jstring group, jstring owner, jstring ownerGroup)
{
    jmethodID mid;
    jclass cls = engine(env, "addKey", "(" STR STR STR "Z" STR STR STR STR ")V", &mid);
    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, mid, id, enc, mac, fromServer, name, group, owner, ownerGroup);
    }
}

JNIEXPORT void JNIFN(addServerKey)(JNIEnv *env, jclass c, jstring id, jstring enc, jstring mac, jboolean fromServer,
                                   jstring name, jstring group, jstring owner)
{
    jmethodID mid;
    jclass cls = engine(env, "addServerKey", "(" STR STR STR "Z" STR STR STR ")V", &mid);
    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, mid, id, enc, mac, fromServer, name, group, owner);
    }
}

JNIEXPORT void JNIFN(uninstall)(JNIEnv *env, jclass c, jstring identityId)
{
    jmethodID mid;
    jclass cls = engine(env, "uninstall", "(" STR ")V", &mid);
    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, mid, identityId);
    }
}

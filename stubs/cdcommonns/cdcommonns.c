/*
 * Stand-in for the app's native key library libcdcommonns.so, which is not in the tree.
 * It hands CDCommonNS the keys of the backend stand-in (stubs/server): getAK the request-signing
 * salt, getUK the RSA public key (Base64 X.509) whose private key the server stand-in holds
 * (stubs/server/moboserver/standin-rsa-private.pk8.b64, PKCS#8).
 * The app shifts every char of both values down by the hash of its version name, so they are
 * handed out shifted up by that hash. It holds no key of the product's and decodes nothing.
 * The Maven build compiles it with gcc into target/native/libcdcommonns.so.
 */
#include <jni.h>
#include <string.h>

#define STANDIN_AK "7e763cfc648dde009ce8f96c"
#define STANDIN_UK "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDbxqMeprWnt3Kz47m7vkfxN0/4ZTtCpKY4/NojXBbMjVZbg3d0ViuwNE9O30birt60LTcySM915RE7ggwEiB+JQaO0JLO5O5iilUkkhuwmlNF8/0fGV6NY6WCzSj+EQwRm0TzT8vWGwqVENUGr2xN09BohklLECbuPcnXKLWsXwwIDAQAB"

/* versionName.hashCode() of the app's package, 0 when it has none */
static jint version_hash(JNIEnv *env, jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jobject pm = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, contextClass, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject name = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env) || pm == NULL) goto none;
    jobject info = (*env)->CallObjectMethod(env, pm,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pm), "getPackageInfo",
                    "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"), name, 1);
    if ((*env)->ExceptionCheck(env) || info == NULL) goto none;
    jobject version = (*env)->GetObjectField(env, info,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "versionName", "Ljava/lang/String;"));
    if (version == NULL) return 0;
    return (*env)->CallIntMethod(env, version,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, version), "hashCode", "()I"));
none:
    (*env)->ExceptionClear(env);
    return 0;
}

static jstring shifted(JNIEnv *env, jobject context, const char *key) {
    jint hash = version_hash(env, context);
    jsize length = (jsize) strlen(key);
    jchar chars[512];
    for (jsize i = 0; i < length; i++) {
        chars[i] = (jchar) (key[i] + hash);
    }
    return (*env)->NewString(env, chars, length);
}

JNIEXPORT jstring JNICALL Java_com_tormelin_component_nsec_CDCommonNS_getUK(
        JNIEnv *env, jclass cls, jobject context, jstring tips) {
    (void) cls; (void) tips;
    return shifted(env, context, STANDIN_UK);
}

JNIEXPORT jstring JNICALL Java_com_tormelin_component_nsec_CDCommonNS_getAK(
        JNIEnv *env, jclass cls, jobject context, jstring tips) {
    (void) cls; (void) tips;
    return shifted(env, context, STANDIN_AK);
}

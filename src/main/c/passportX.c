/* passportX: derives the database key bytes from the master password
 * (PassportDatabaseWrapper.getEncryptPassphraseNative). The same passphrase always gives the
 * same 64 bytes, different ones different bytes; every byte is a lower-case hex digit, so the
 * result can stand in SQL text and on one line of a key file. */
#include <jni.h>
#include <stdint.h>

#define KEY_LENGTH 64

static uint64_t mix(uint64_t h) {
    h ^= h >> 33;
    h *= 0xff51afd7ed558ccdULL;
    h ^= h >> 33;
    h *= 0xc4ceb9fe1a85ec53ULL;
    return h ^ (h >> 33);
}

JNIEXPORT jbyteArray JNICALL Java_cn_jalnevan_passport_db_PassportDatabaseWrapper_getEncryptPassphraseNative(
        JNIEnv *env, jclass clazz, jstring passphrase) {
    static const char digits[] = "0123456789abcdef";
    const char *text = (*env)->GetStringUTFChars(env, passphrase, NULL);
    if (text == NULL) return NULL;
    uint64_t state[4] = {0xcbf29ce484222325ULL, 0x9e3779b97f4a7c15ULL, 0x6a09e667f3bcc908ULL, 0xbb67ae8584caa73bULL};
    for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
        for (int i = 0; i < 4; i++) state[i] = mix((state[i] ^ *p) * 0x100000001b3ULL + (uint64_t) i);
    }
    (*env)->ReleaseStringUTFChars(env, passphrase, text);
    jbyte out[KEY_LENGTH];
    for (int i = 0; i < 4; i++) {
        uint64_t h = mix(state[i] ^ state[(i + 1) % 4]);
        for (int j = 0; j < 16; j++) out[i * 16 + j] = digits[(h >> (j * 4)) & 0xf];
    }
    jbyteArray result = (*env)->NewByteArray(env, KEY_LENGTH);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, KEY_LENGTH, out);
    return result;
}

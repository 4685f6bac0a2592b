/*
 * Stand-in for the native sapcrypto library, which can't be had here. It exports the one JNI
 * method that com.sap.security.nw.lps.LocalProtectedStorage calls, sapJniLps, and answers what
 * the Java side reads: Object[] { Integer return code, String message, values of the opcode }.
 *
 * Data is protected with AES-256-GCM (OpenSSL's libcrypto) and a fresh random IV, under a key
 * for each context, derived with HMAC-SHA256 from a random master key that is created on first
 * use in $HOME/.sapcrypto-lps.key, readable by its owner alone. It provides one protection level.
 *
 * Protected data: level (1 byte), restriction length (2 bytes, big endian), restriction
 * (modified UTF-8), IV, cipher text, tag; the bytes before the IV are authenticated too.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#define SAPLPS_OPCODE_VERSION 1
#define SAPLPS_OPCODE_GET_INFO 2
#define SAPLPS_OPCODE_IS_FALLBACK 8
#define SAPLPS_OPCODE_PROTECT 16
#define SAPLPS_OPCODE_UN_PROTECT 32

#define INTERFACE_VERSION 1
#define PROTECTION_LEVEL 1
#define KEY_LEN 32
#define IV_LEN 12
#define TAG_LEN 16
#define HEAD_LEN 3

#define RC_INVALID_ARGUMENTS 1
#define RC_UNKNOWN_OPCODE 2
#define RC_NO_KEY 3
#define RC_CRYPTO_ERROR 4
#define RC_NOT_UNPROTECTED 5

/* Writes the master key file's path; 0 when HOME is not set or the path too long. */
static int key_path(char *path, size_t size) {
	const char *home = getenv("HOME");
	return home != NULL && snprintf(path, size, "%s/.sapcrypto-lps.key", home) < (int) size;
}

/* Reads the master key, creating it on first use; 0 on failure. */
static int master_key(unsigned char key[KEY_LEN]) {
	char path[4096];
	int fd, ok;
	if (!key_path(path, sizeof path)) {
		return 0;
	}
	fd = open(path, O_RDONLY);
	if (fd < 0 && errno == ENOENT) {
		fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0600);
		if (fd < 0) {
			return 0;
		}
		ok = RAND_bytes(key, KEY_LEN) == 1 && write(fd, key, KEY_LEN) == KEY_LEN;
		ok = close(fd) == 0 && ok;
		if (!ok) {
			unlink(path);
		}
		return ok;
	}
	if (fd < 0) {
		return 0;
	}
	ok = read(fd, key, KEY_LEN) == KEY_LEN;
	close(fd);
	return ok;
}

/* Derives the key of a context from the master key; 0 on failure. */
static int context_key(JNIEnv *env, jstring context, unsigned char key[KEY_LEN]) {
	unsigned char master[KEY_LEN];
	const char *name;
	int ok;
	if (!master_key(master) || (name = (*env)->GetStringUTFChars(env, context, NULL)) == NULL) {
		return 0;
	}
	ok = HMAC(EVP_sha256(), master, KEY_LEN, (const unsigned char *) name, strlen(name), key, NULL) != NULL;
	(*env)->ReleaseStringUTFChars(env, context, name);
	return ok;
}

/* AES-256-GCM over in, authenticating aad too; encrypting writes the tag, decrypting checks it. */
static int gcm(int encrypt, const unsigned char *key, const unsigned char *iv, const unsigned char *aad,
		int aad_len, const unsigned char *in, int in_len, unsigned char *out, unsigned char *tag) {
	EVP_CIPHER_CTX *cipher = EVP_CIPHER_CTX_new();
	int len;
	int ok = cipher != NULL
			&& EVP_CipherInit_ex(cipher, EVP_aes_256_gcm(), NULL, key, iv, encrypt) == 1
			&& EVP_CipherUpdate(cipher, NULL, &len, aad, aad_len) == 1
			&& EVP_CipherUpdate(cipher, out, &len, in, in_len) == 1
			&& (encrypt || EVP_CIPHER_CTX_ctrl(cipher, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag) == 1)
			&& EVP_CipherFinal_ex(cipher, out + len, &len) == 1
			&& (!encrypt || EVP_CIPHER_CTX_ctrl(cipher, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) == 1);
	EVP_CIPHER_CTX_free(cipher);
	return ok;
}

static jobject integer(JNIEnv *env, jint value) {
	jclass type = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, type, "valueOf", "(I)Ljava/lang/Integer;");
	return (*env)->CallStaticObjectMethod(env, type, valueOf, value);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, jsize len) {
	jbyteArray array = (*env)->NewByteArray(env, len);
	if (array != NULL) {
		(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
	}
	return array;
}

/* The reply: return code, message and the values that follow them (count, at most two). */
static jobjectArray reply(JNIEnv *env, jint rc, const char *message, int count, jobject first, jobject second) {
	jobjectArray out = (*env)->NewObjectArray(env, 2 + count, (*env)->FindClass(env, "java/lang/Object"), NULL);
	if (out == NULL) {
		return NULL;
	}
	(*env)->SetObjectArrayElement(env, out, 0, integer(env, rc));
	(*env)->SetObjectArrayElement(env, out, 1, (*env)->NewStringUTF(env, message));
	if (count > 0) {
		(*env)->SetObjectArrayElement(env, out, 2, first);
	}
	if (count > 1) {
		(*env)->SetObjectArrayElement(env, out, 3, second);
	}
	return out;
}

static jobjectArray fail(JNIEnv *env, jint rc, const char *message) {
	return reply(env, rc, message, 0, NULL, NULL);
}

/* Element i of args, or NULL when it is missing or not of the named class. */
static jobject arg(JNIEnv *env, jobjectArray args, jsize i, const char *type) {
	jobject value;
	if (args == NULL || (*env)->GetArrayLength(env, args) <= i) {
		return NULL;
	}
	value = (*env)->GetObjectArrayElement(env, args, i);
	return value != NULL && (*env)->IsInstanceOf(env, value, (*env)->FindClass(env, type)) ? value : NULL;
}

static jobjectArray info(JNIEnv *env) {
	char path[4096], text[4200];
	snprintf(text, sizeof text, "sapcrypto stand-in: AES-256-GCM, master key file %s",
			key_path(path, sizeof path) ? path : "unavailable (HOME not set)");
	return reply(env, 0, "OK", 2, integer(env, PROTECTION_LEVEL), (*env)->NewStringUTF(env, text));
}

static jobjectArray fallback(JNIEnv *env, jobjectArray args) {
	jintArray levels = arg(env, args, 0, "[I");
	jint level;
	if (levels == NULL || (*env)->GetArrayLength(env, levels) < 1) {
		return fail(env, RC_INVALID_ARGUMENTS, "Fallback needs { int[] { level } }");
	}
	(*env)->GetIntArrayRegion(env, levels, 0, 1, &level);
	return reply(env, 0, "OK", 1, (*env)->NewStringUTF(env, level > PROTECTION_LEVEL ? "X" : ""), NULL);
}

static jobjectArray protect(JNIEnv *env, jobjectArray args) {
	jstring context = arg(env, args, 0, "java/lang/String");
	jbyteArray data = arg(env, args, 2, "[B");
	jstring restriction = arg(env, args, 1, "java/lang/String");
	unsigned char key[KEY_LEN], *out, *plain, *iv;
	const char *text;
	jsize restriction_len, data_len, out_len;
	jobjectArray result;
	if (context == NULL || data == NULL
			|| (restriction == NULL && (*env)->GetObjectArrayElement(env, args, 1) != NULL)) {
		return fail(env, RC_INVALID_ARGUMENTS, "Protect needs { String context, String restriction, byte[] data }");
	}
	restriction_len = restriction == NULL ? 0 : (*env)->GetStringUTFLength(env, restriction);
	if (restriction_len > 0xFFFF) {
		return fail(env, RC_INVALID_ARGUMENTS, "Restriction too long");
	}
	if (!context_key(env, context, key)) {
		return fail(env, RC_NO_KEY, "Master key file can't be read or created");
	}
	data_len = (*env)->GetArrayLength(env, data);
	out_len = HEAD_LEN + restriction_len + IV_LEN + data_len + TAG_LEN;
	out = malloc(out_len);
	plain = malloc(data_len + 1);
	if (out == NULL || plain == NULL) {
		free(out);
		free(plain);
		return fail(env, RC_CRYPTO_ERROR, "Out of memory");
	}
	out[0] = PROTECTION_LEVEL;
	out[1] = restriction_len >> 8;
	out[2] = restriction_len & 0xFF;
	if (restriction != NULL && (text = (*env)->GetStringUTFChars(env, restriction, NULL)) != NULL) {
		memcpy(out + HEAD_LEN, text, restriction_len);
		(*env)->ReleaseStringUTFChars(env, restriction, text);
	}
	(*env)->GetByteArrayRegion(env, data, 0, data_len, (jbyte *) plain);
	iv = out + HEAD_LEN + restriction_len;
	if (RAND_bytes(iv, IV_LEN) == 1
			&& gcm(1, key, iv, out, HEAD_LEN + restriction_len, plain, data_len, iv + IV_LEN, iv + IV_LEN + data_len)) {
		result = reply(env, 0, "OK", 2, integer(env, PROTECTION_LEVEL), bytes(env, out, out_len));
	} else {
		result = fail(env, RC_CRYPTO_ERROR, "Encryption failed");
	}
	free(out);
	free(plain);
	return result;
}

static jobjectArray unprotect(JNIEnv *env, jobjectArray args) {
	jstring context = arg(env, args, 0, "java/lang/String");
	jbyteArray data = arg(env, args, 1, "[B");
	unsigned char key[KEY_LEN], *in, *plain;
	jsize in_len, aad_len, plain_len;
	jobjectArray result;
	if (context == NULL || data == NULL) {
		return fail(env, RC_INVALID_ARGUMENTS, "Unprotect needs { String context, byte[] protdata }");
	}
	in_len = (*env)->GetArrayLength(env, data);
	in = malloc(in_len + 1);
	if (in == NULL) {
		return fail(env, RC_CRYPTO_ERROR, "Out of memory");
	}
	(*env)->GetByteArrayRegion(env, data, 0, in_len, (jbyte *) in);
	aad_len = in_len < HEAD_LEN ? 0 : HEAD_LEN + (in[1] << 8 | in[2]);
	plain_len = in_len - aad_len - IV_LEN - TAG_LEN;
	if (aad_len == 0 || plain_len < 0) {
		result = fail(env, RC_NOT_UNPROTECTED, "Not protected data: too short");
	} else if (!context_key(env, context, key)) {
		result = fail(env, RC_NO_KEY, "Master key file can't be read or created");
	} else if ((plain = malloc(plain_len + 1)) == NULL) {
		result = fail(env, RC_CRYPTO_ERROR, "Out of memory");
	} else {
		if (gcm(0, key, in + aad_len, in, aad_len, in + aad_len + IV_LEN, plain_len, plain, in + in_len - TAG_LEN)) {
			result = reply(env, 0, "OK", 2, integer(env, in[0]), bytes(env, plain, plain_len));
		} else {
			result = fail(env, RC_NOT_UNPROTECTED, "Data can't be unprotected: altered, or of another context or key");
		}
		free(plain);
	}
	free(in);
	return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_sap_security_nw_lps_LocalProtectedStorage_sapJniLps(JNIEnv *env,
		jclass type, jint opcode, jobjectArray args) {
	switch (opcode) {
	case SAPLPS_OPCODE_VERSION:
		return reply(env, 0, "OK", 1, integer(env, INTERFACE_VERSION), NULL);
	case SAPLPS_OPCODE_GET_INFO:
		return info(env);
	case SAPLPS_OPCODE_IS_FALLBACK:
		return fallback(env, args);
	case SAPLPS_OPCODE_PROTECT:
		return protect(env, args);
	case SAPLPS_OPCODE_UN_PROTECT:
		return unprotect(env, args);
	default:
		return fail(env, RC_UNKNOWN_OPCODE, "Unknown opcode");
	}
}

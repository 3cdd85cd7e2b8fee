/*
 * A stand-in for the native library PGPCE-jni, which can't be had. It implements the native
 * methods of the wrapper classes PGPContext, PGPCipher, PGPRandom, PGPHash, PGPHmac, PGPKDF and
 * PGPPubKeyContext, as their Java callers use them, over OpenSSL's libcrypto (3.0, EVP APIs).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

/* Every handle is a malloc'd struct whose first member is one of these tags. */
enum { T_CTX = 0x50430001, T_CIPHER, T_HASH, T_HMAC, T_KEY };

typedef struct { int tag; } Ctx;

typedef struct
{
    int tag;
    int alg, mode;
    EVP_CIPHER_CTX *ctx;
    unsigned char key[32], iv[16];
    int keylen, ivlen;
    int dir;                    /* 0: (re)initialise before use, 1: encrypting, 2: decrypting */
    int pend;                   /* bytes EVP holds back from an incomplete block */
} Cipher;

typedef struct { int tag; EVP_MD_CTX *ctx; const EVP_MD *md; } Hash;

typedef struct
{
    int tag;
    EVP_MAC *mac;
    EVP_MAC_CTX *ctx;
    const EVP_MD *md;
    unsigned char *key;
    size_t keylen;
} Hmac;

typedef struct { int tag; EVP_PKEY *pk; int priv; } Key;

enum { OP_SIGN = 1, OP_VERIFY = 2, OP_ENCRYPT = 3, OP_DECRYPT = 4 };

/* ---- helpers ---- */

static void *handle(jlong h, int tag)
{
    void *p = (void *)(intptr_t)h;
    return (p != NULL && *(int *)p == tag) ? p : NULL;
}

static void *new_handle(size_t size, int tag)
{
    void *p = calloc(1, size);
    if (p != NULL)
        *(int *)p = tag;
    return p;
}

static void free_handle(jlong h)
{
    void *p = (void *)(intptr_t)h;
    size_t size = 0;

    if (p == NULL)
        return;
    switch (*(int *)p)
    {
    case T_CTX:
        size = sizeof(Ctx);
        break;
    case T_CIPHER:
        EVP_CIPHER_CTX_free(((Cipher *)p)->ctx);
        size = sizeof(Cipher);
        break;
    case T_HASH:
        EVP_MD_CTX_free(((Hash *)p)->ctx);
        size = sizeof(Hash);
        break;
    case T_HMAC:
    {
        Hmac *m = p;
        EVP_MAC_CTX_free(m->ctx);
        EVP_MAC_free(m->mac);
        if (m->key != NULL)
            OPENSSL_clear_free(m->key, m->keylen ? m->keylen : 1);
        size = sizeof(Hmac);
        break;
    }
    case T_KEY:
        EVP_PKEY_free(((Key *)p)->pk);
        size = sizeof(Key);
        break;
    default:
        return;
    }
    OPENSSL_cleanse(p, size);
    free(p);
}

/* Builds a Java object with the class's private (long) constructor; frees the handle on failure. */
static jobject wrap_handle(JNIEnv *env, jclass cls, void *p)
{
    jmethodID ctor;
    jobject obj = NULL;

    if (p == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    if (ctor != NULL)
        obj = (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)p);
    if (obj == NULL)
        free_handle((jlong)(intptr_t)p);
    return obj;
}

/* Base address of a direct buffer (its position is ignored) and its capacity. */
static unsigned char *buf_addr(JNIEnv *env, jobject buf, jlong *cap)
{
    unsigned char *p;

    *cap = 0;
    if (buf == NULL)
        return NULL;
    p = (*env)->GetDirectBufferAddress(env, buf);
    if (p != NULL)
        *cap = (*env)->GetDirectBufferCapacity(env, buf);
    return *cap < 0 ? NULL : p;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
    return a;
}

static const EVP_MD *md_by_type(int type)
{
    switch (type)
    {
    case 1: return EVP_md5();
    case 2: return EVP_sha1();
    case 8: return EVP_sha256();
    case 9: return EVP_sha384();
    case 10: return EVP_sha512();
    case 11: return EVP_sha224();
    }
    return NULL;
}

static const EVP_MD *md_by_len(int len)
{
    switch (len)
    {
    case 16: return EVP_md5();
    case 20: return EVP_sha1();
    case 28: return EVP_sha224();
    case 32: return EVP_sha256();
    case 48: return EVP_sha384();
    case 64: return EVP_sha512();
    }
    return NULL;
}

/* ---- PGPContext ---- */

JNIEXPORT jobject JNICALL Java_com_gallara_csp_PGPContext_create(JNIEnv *env, jclass cls)
{
    return wrap_handle(env, cls, new_handle(sizeof(Ctx), T_CTX));
}

JNIEXPORT void JNICALL Java_com_gallara_csp_PGPContext_closeContext(JNIEnv *env, jclass cls, jlong h)
{
    free_handle(h);
}

JNIEXPORT void JNICALL Java_com_gallara_csp_PGPContext_closeObject(JNIEnv *env, jclass cls, jlong h)
{
    free_handle(h);
}

/* ---- PGPRandom ---- */

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPRandom_getRandomBytes(JNIEnv *env, jobject obj,
        jlong ctx, jobject buf, jint size, jint isSecure)
{
    jlong cap;
    unsigned char *p = buf_addr(env, buf, &cap);

    if (size < 0 || size > cap || (p == NULL && size > 0))
        return 1;
    if (size == 0)
        return 0;
    return RAND_bytes(p, size) == 1 ? 0 : 2;
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPRandom_addSeed(JNIEnv *env, jobject obj,
        jlong ctx, jobject buf, jint size)
{
    jlong cap;
    unsigned char *p = buf_addr(env, buf, &cap);

    if (size < 0 || size > cap || (p == NULL && size > 0))
        return 1;
    if (size > 0)
        RAND_seed(p, size);
    return 0;
}

/* ---- PGPHash ---- */

JNIEXPORT jobject JNICALL Java_com_gallara_csp_PGPHash_create(JNIEnv *env, jclass cls,
        jlong ctx, jint hashType)
{
    const EVP_MD *md = md_by_type(hashType);
    Hash *h;

    if (md == NULL || (h = new_handle(sizeof(Hash), T_HASH)) == NULL)
        return NULL;
    h->md = md;
    h->ctx = EVP_MD_CTX_new();
    if (h->ctx == NULL || !EVP_DigestInit_ex(h->ctx, md, NULL))
    {
        free_handle((jlong)(intptr_t)h);
        return NULL;
    }
    return wrap_handle(env, cls, h);
}

JNIEXPORT void JNICALL Java_com_gallara_csp_PGPHash_update(JNIEnv *env, jobject obj,
        jlong hh, jobject buf, jint len)
{
    Hash *h = handle(hh, T_HASH);
    jlong cap;
    unsigned char *p = buf_addr(env, buf, &cap);

    if (h != NULL && p != NULL && len > 0 && len <= cap)
        EVP_DigestUpdate(h->ctx, p, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_gallara_csp_PGPHash_finalizeHash(JNIEnv *env, jobject obj, jlong hh)
{
    Hash *h = handle(hh, T_HASH);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    int ok;

    if (h == NULL)
        return NULL;
    ok = EVP_DigestFinal_ex(h->ctx, md, &len);
    EVP_DigestInit_ex(h->ctx, h->md, NULL);
    return ok ? new_bytes(env, md, (int)len) : NULL;
}

JNIEXPORT void JNICALL Java_com_gallara_csp_PGPHash_resetHash(JNIEnv *env, jobject obj, jlong hh)
{
    Hash *h = handle(hh, T_HASH);

    if (h != NULL)
        EVP_DigestInit_ex(h->ctx, h->md, NULL);
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPHash_getHashsize(JNIEnv *env, jobject obj, jlong hh)
{
    Hash *h = handle(hh, T_HASH);

    return h != NULL ? EVP_MD_get_size(h->md) : 0;
}

/* ---- PGPHmac ---- */

static int hmac_init(Hmac *m)
{
    OSSL_PARAM params[2];

    params[0] = OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST,
                                                 (char *)EVP_MD_get0_name(m->md), 0);
    params[1] = OSSL_PARAM_construct_end();
    return EVP_MAC_init(m->ctx, m->key, m->keylen, params);
}

JNIEXPORT jobject JNICALL Java_com_gallara_csp_PGPHmac_createHMAC(JNIEnv *env, jclass cls,
        jlong ctx, jint hashType, jobject keyBuf)
{
    const EVP_MD *md = md_by_type(hashType);
    jlong cap;
    unsigned char *k = buf_addr(env, keyBuf, &cap);
    Hmac *m;

    if (md == NULL || (k == NULL && cap > 0) || (m = new_handle(sizeof(Hmac), T_HMAC)) == NULL)
        return NULL;
    m->md = md;
    m->keylen = (size_t)cap;
    m->key = malloc(cap > 0 ? (size_t)cap : 1);
    if (m->key != NULL && cap > 0)
        memcpy(m->key, k, (size_t)cap);
    m->mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
    if (m->mac != NULL)
        m->ctx = EVP_MAC_CTX_new(m->mac);
    if (m->key == NULL || m->ctx == NULL || !hmac_init(m))
    {
        free_handle((jlong)(intptr_t)m);
        return NULL;
    }
    return wrap_handle(env, cls, m);
}

JNIEXPORT void JNICALL Java_com_gallara_csp_PGPHmac_updateHMAC(JNIEnv *env, jobject obj,
        jlong hh, jobject buf, jint len)
{
    Hmac *m = handle(hh, T_HMAC);
    jlong cap;
    unsigned char *p = buf_addr(env, buf, &cap);

    if (m != NULL && p != NULL && len > 0 && len <= cap)
        EVP_MAC_update(m->ctx, p, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_gallara_csp_PGPHmac_finalizeHMAC(JNIEnv *env, jobject obj,
        jlong hh, jint hashType)
{
    Hmac *m = handle(hh, T_HMAC);
    unsigned char mac[EVP_MAX_MD_SIZE];
    size_t len = 0;
    int ok;

    if (m == NULL)
        return NULL;
    ok = EVP_MAC_final(m->ctx, mac, &len, sizeof(mac));
    hmac_init(m);
    return ok ? new_bytes(env, mac, (int)len) : NULL;
}

JNIEXPORT void JNICALL Java_com_gallara_csp_PGPHmac_resetHMAC(JNIEnv *env, jobject obj, jlong hh)
{
    Hmac *m = handle(hh, T_HMAC);

    if (m != NULL)
        hmac_init(m);
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPHmac_getHMACsize(JNIEnv *env, jobject obj,
        jlong hh, jint hashType)
{
    Hmac *m = handle(hh, T_HMAC);

    return m != NULL ? EVP_MD_get_size(m->md) : 0;
}

/* ---- PGPKDF ---- */

/* The hashType slot carries the KDF type (3/4/10: PBKDF2-HMAC-SHA1/256/384), kdfType the iterations. */
JNIEXPORT jbyteArray JNICALL Java_com_gallara_csp_PGPKDF_createKDF(JNIEnv *env, jclass cls,
        jlong ctx, jint kdfType, jint iterations, jobject salt, jobject pass, jint keysizebyte)
{
    const EVP_MD *md;
    jlong scap, pcap;
    unsigned char *s = buf_addr(env, salt, &scap);
    unsigned char *p = buf_addr(env, pass, &pcap);
    unsigned char *out;
    jbyteArray res = NULL;

    switch (kdfType)
    {
    case 3: md = EVP_sha1(); break;
    case 4: md = EVP_sha256(); break;
    case 10: md = EVP_sha384(); break;
    default: return NULL;
    }
    if (iterations < 1 || keysizebyte < 1 || (s == NULL && scap > 0) || (p == NULL && pcap > 0))
        return NULL;
    if ((out = malloc(keysizebyte)) == NULL)
        return NULL;
    if (PKCS5_PBKDF2_HMAC((const char *)p, (int)pcap, s, (int)scap, iterations, md, keysizebyte, out))
        res = new_bytes(env, out, keysizebyte);
    OPENSSL_clear_free(out, keysizebyte);
    return res;
}

/* ---- PGPCipher ---- */

/* Algorithms 2 TripleDES, 7/8/9 AES-128/192/256; modes 1 ECB, 2 CBC, 3 CFB. */
static const EVP_CIPHER *cipher_of(int alg, int mode)
{
    static const EVP_CIPHER *(*const tab[4][3])(void) = {
        { EVP_des_ede3_ecb, EVP_des_ede3_cbc, EVP_des_ede3_cfb64 },
        { EVP_aes_128_ecb, EVP_aes_128_cbc, EVP_aes_128_cfb128 },
        { EVP_aes_192_ecb, EVP_aes_192_cbc, EVP_aes_192_cfb128 },
        { EVP_aes_256_ecb, EVP_aes_256_cbc, EVP_aes_256_cfb128 },
    };
    int a = alg == 2 ? 0 : (alg >= 7 && alg <= 9) ? alg - 6 : -1;

    if (a < 0 || mode < 1 || mode > 3)
        return NULL;
    return tab[a][mode - 1]();
}

JNIEXPORT jobject JNICALL Java_com_gallara_csp_PGPCipher_create(JNIEnv *env, jclass cls,
        jlong ctx, jint alg)
{
    Cipher *c;

    if (cipher_of(alg, 1) == NULL || (c = new_handle(sizeof(Cipher), T_CIPHER)) == NULL)
        return NULL;
    c->alg = alg;
    if ((c->ctx = EVP_CIPHER_CTX_new()) == NULL)
    {
        free_handle((jlong)(intptr_t)c);
        return NULL;
    }
    return wrap_handle(env, cls, c);
}

JNIEXPORT void JNICALL Java_com_gallara_csp_PGPCipher_setMode(JNIEnv *env, jobject obj,
        jlong hh, jint mode)
{
    Cipher *c = handle(hh, T_CIPHER);

    if (c != NULL)
    {
        c->mode = mode;
        c->dir = 0;
    }
}

JNIEXPORT void JNICALL Java_com_gallara_csp_PGPCipher_init(JNIEnv *env, jobject obj,
        jlong hh, jbyteArray key, jbyteArray iv)
{
    Cipher *c = handle(hh, T_CIPHER);
    jsize len;

    if (c == NULL)
        return;
    OPENSSL_cleanse(c->key, sizeof(c->key));
    c->keylen = c->ivlen = 0;
    c->dir = 0;
    if (key != NULL && (len = (*env)->GetArrayLength(env, key)) <= (jsize)sizeof(c->key))
    {
        (*env)->GetByteArrayRegion(env, key, 0, len, (jbyte *)c->key);
        c->keylen = len;
    }
    if (iv != NULL)
    {
        len = (*env)->GetArrayLength(env, iv);
        if (len > (jsize)sizeof(c->iv))
            len = sizeof(c->iv);
        (*env)->GetByteArrayRegion(env, iv, 0, len, (jbyte *)c->iv);
        c->ivlen = len;
    }
}

static jint cipher_run(JNIEnv *env, jlong hh, jobject in, jint inOff, jobject out, jint outOff,
                       jint inLen, jint room, int enc)
{
    Cipher *c = handle(hh, T_CIPHER);
    jlong icap, ocap;
    unsigned char *ip = buf_addr(env, in, &icap);
    unsigned char *op = buf_addr(env, out, &ocap);
    int want = enc ? 1 : 2, n, total, outn, outl = 0;

    if (c == NULL || ip == NULL || op == NULL || inOff < 0 || inOff > inLen || inLen > icap
        || outOff < 0 || outOff > ocap)
        return 0;
    if (room > ocap - outOff)
        room = (jint)(ocap - outOff);
    if (c->dir != want)
    {
        const EVP_CIPHER *ci = cipher_of(c->alg, c->mode);

        c->dir = 0;
        if (ci == NULL || c->keylen != EVP_CIPHER_get_key_length(ci)
            || c->ivlen < EVP_CIPHER_get_iv_length(ci)
            || !EVP_CipherInit_ex(c->ctx, ci, NULL, c->key,
                                  EVP_CIPHER_get_iv_length(ci) > 0 ? c->iv : NULL, enc))
            return 0;
        EVP_CIPHER_CTX_set_padding(c->ctx, 0);
        c->dir = want;
        c->pend = 0;
    }
    /* Exactly what EVP will write: the whole blocks of what it holds plus the new input. */
    n = inLen - inOff;
    total = c->pend + n;
    outn = total - total % EVP_CIPHER_CTX_get_block_size(c->ctx);
    if (outn > room)
        return 0;
    if (n > 0 && !EVP_CipherUpdate(c->ctx, op + outOff, &outl, ip + inOff, n))
    {
        c->dir = 0;
        return 0;
    }
    c->pend = total - outn;
    return outl;
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPCipher_encrypt(JNIEnv *env, jobject obj, jlong hh,
        jobject in, jint inOff, jobject out, jint outOff, jint inLen, jint gparam)
{
    return cipher_run(env, hh, in, inOff, out, outOff, inLen, gparam, 1);
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPCipher_decrypt(JNIEnv *env, jobject obj, jlong hh,
        jobject in, jint inOff, jobject out, jint outOff, jint inLen, jint gparam)
{
    return cipher_run(env, hh, in, inOff, out, outOff, inLen, gparam, 0);
}

/* RFC 3394 wrap/unwrap; pad 1 pads PKCS#5-style to a multiple of 16 first. Returns 0 on failure. */
static jint aes_wrap(JNIEnv *env, jobject kek, jobject in, jobject out, jint keklen, jint inLen,
                     jint outLen, jint pad, int enc)
{
    jlong kcap, icap, ocap;
    unsigned char *kp = buf_addr(env, kek, &kcap);
    unsigned char *ip = buf_addr(env, in, &icap);
    unsigned char *op = buf_addr(env, out, &ocap);
    const EVP_CIPHER *ci = keklen == 16 ? EVP_aes_128_wrap() : keklen == 24 ? EVP_aes_192_wrap()
                         : keklen == 32 ? EVP_aes_256_wrap() : NULL;
    EVP_CIPHER_CTX *ctx = NULL;
    unsigned char *tmp = NULL;
    int n, outl = 0, res = 0, i;

    if (ci == NULL || kp == NULL || ip == NULL || op == NULL || keklen > kcap || inLen < 0
        || inLen > icap || (pad != 0 && pad != 1))
        return 0;
    if (outLen > ocap)
        outLen = (jint)ocap;
    if (enc)
        n = pad ? (inLen / 16 + 1) * 16 : inLen;
    else
        n = inLen;
    if (n % 8 != 0 || n < (enc ? 16 : 24) || (!enc && pad && (n - 8) % 16 != 0)
        || (enc && n + 8 > outLen) || (tmp = malloc(n)) == NULL)
        return 0;
    if (enc)
    {
        memcpy(tmp, ip, inLen);
        memset(tmp + inLen, n - inLen, n - inLen);
    }
    if ((ctx = EVP_CIPHER_CTX_new()) == NULL)
        goto done;
    EVP_CIPHER_CTX_set_flags(ctx, EVP_CIPHER_CTX_FLAG_WRAP_ALLOW);
    if (!EVP_CipherInit_ex(ctx, ci, NULL, kp, NULL, enc))
        goto done;
    if (enc)
    {
        if (EVP_CipherUpdate(ctx, op, &outl, tmp, n) > 0 && outl == n + 8)
            res = outl;
        goto done;
    }
    if (EVP_CipherUpdate(ctx, tmp, &outl, ip, n) <= 0 || outl != n - 8)
        goto done;
    if (pad)
    {
        int p = tmp[outl - 1];

        if (p < 1 || p > 16)
            goto done;
        for (i = outl - p; i < outl; i++)
            if (tmp[i] != p)
                goto done;
        outl -= p;
    }
    if (outl <= outLen)
    {
        memcpy(op, tmp, outl);
        res = outl;
    }
done:
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_clear_free(tmp, n);
    return res;
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPCipher_AESWrap(JNIEnv *env, jobject obj, jlong ctx,
        jobject kek, jobject in, jobject out, jint KEKlen, jint inLen, jint outLen, jint gparam)
{
    return aes_wrap(env, kek, in, out, KEKlen, inLen, outLen, gparam, 1);
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPCipher_AESUnWrap(JNIEnv *env, jobject obj, jlong ctx,
        jobject kek, jobject in, jobject out, jint KEKlen, jint inLen, jint outLen, jint gparam)
{
    return aes_wrap(env, kek, in, out, KEKlen, inLen, outLen, gparam, 0);
}

/* ---- PGPPubKeyContext ---- */

/* A BIGNUM as new BigInteger(byte[]) reads it: big-endian two's complement. */
static jbyteArray bn_bytes(JNIEnv *env, const BIGNUM *bn)
{
    int n = BN_num_bytes(bn), lead = BN_num_bits(bn) % 8 == 0;
    unsigned char *b = malloc(n + lead);
    jbyteArray a = NULL;

    if (b != NULL)
    {
        b[0] = 0;
        BN_bn2bin(bn, b + lead);
        a = new_bytes(env, b, n + lead);
        OPENSSL_clear_free(b, n + lead);
    }
    return a;
}

/* m_Params = byte[5][] with slot 0 the modulus and slot 2 the private exponent. */
static int set_rsa_params(JNIEnv *env, jclass cls, jobject obj, EVP_PKEY *pk)
{
    BIGNUM *n = NULL, *d = NULL;
    jclass bcls;
    jfieldID fid;
    jobjectArray arr = NULL;
    jbyteArray bn, bd;
    int ok = 0;

    if (EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_RSA_N, &n)
        && EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_RSA_D, &d)
        && (fid = (*env)->GetFieldID(env, cls, "m_Params", "[[B")) != NULL
        && (bcls = (*env)->FindClass(env, "[B")) != NULL
        && (arr = (*env)->NewObjectArray(env, 5, bcls, NULL)) != NULL
        && (bn = bn_bytes(env, n)) != NULL && (bd = bn_bytes(env, d)) != NULL)
    {
        (*env)->SetObjectArrayElement(env, arr, 0, bn);
        (*env)->SetObjectArrayElement(env, arr, 2, bd);
        (*env)->SetObjectField(env, obj, fid, arr);
        ok = 1;
    }
    BN_free(n);
    BN_clear_free(d);
    return ok;
}

static jobject key_object(JNIEnv *env, jclass cls, EVP_PKEY *pk, int priv)
{
    Key *k;
    jobject obj;

    if (pk == NULL)
        return NULL;
    if (!EVP_PKEY_is_a(pk, "RSA") && !EVP_PKEY_is_a(pk, "EC"))
    {
        EVP_PKEY_free(pk);
        return NULL;
    }
    if ((k = new_handle(sizeof(Key), T_KEY)) == NULL)
    {
        EVP_PKEY_free(pk);
        return NULL;
    }
    k->pk = pk;
    k->priv = priv;
    if ((obj = wrap_handle(env, cls, k)) == NULL)
        return NULL;
    /* From here the Java object owns the handle; its finalizer frees it. */
    if (priv && EVP_PKEY_is_a(pk, "RSA") && !set_rsa_params(env, cls, obj, pk))
        return NULL;
    return obj;
}

JNIEXPORT jobject JNICALL Java_com_gallara_csp_PGPPubKeyContext_generateKeyNative(JNIEnv *env,
        jclass cls, jlong ctx, jint bits, jint alg, jobject param)
{
    EVP_PKEY *pk = NULL;

    if (alg == 1)
    {
        if (bits >= 512)
            pk = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)bits);
    }
    else if (alg == 18)
    {
        jlong cap;
        unsigned char *p = buf_addr(env, param, &cap);
        char name[64];

        if (p == NULL || cap < 1 || cap >= (jlong)sizeof(name))
            return NULL;
        memcpy(name, p, cap);
        name[cap] = 0;
        pk = EVP_PKEY_Q_keygen(NULL, NULL, "EC", strcmp(name, "secp256r1") == 0 ? "prime256v1" : name);
    }
    return key_object(env, cls, pk, 1);
}

JNIEXPORT jobject JNICALL Java_com_gallara_csp_PGPPubKeyContext_decodePubKeyBufferNative(JNIEnv *env,
        jclass cls, jlong ctx, jint type, jobject buf)
{
    jlong cap;
    const unsigned char *p = buf_addr(env, buf, &cap);
    EVP_PKEY *pk = NULL;

    if (p == NULL || cap < 1 || cap > 0x7fffffff)
        return NULL;
    if (type == 0)
        pk = d2i_PUBKEY(NULL, &p, (long)cap);
    else if (type == 1)
    {
        PKCS8_PRIV_KEY_INFO *p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, (long)cap);

        if (p8 != NULL)
        {
            pk = EVP_PKCS82PKEY(p8);
            PKCS8_PRIV_KEY_INFO_free(p8);
        }
    }
    return key_object(env, cls, pk, type == 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_gallara_csp_PGPPubKeyContext_getPKCS8PrivateKeyNative(JNIEnv *env,
        jobject obj, jlong hh, jint bits)
{
    Key *k = handle(hh, T_KEY);
    PKCS8_PRIV_KEY_INFO *p8;
    unsigned char *der = NULL;
    int len = 0;
    jbyteArray res = NULL;

    if (k == NULL || !k->priv || (p8 = EVP_PKEY2PKCS8(k->pk)) == NULL)
        return NULL;
    len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
    PKCS8_PRIV_KEY_INFO_free(p8);
    if (len > 0)
    {
        res = new_bytes(env, der, len);
        OPENSSL_clear_free(der, len);
    }
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_com_gallara_csp_PGPPubKeyContext_getSubjectKeyInfoNative(JNIEnv *env,
        jobject obj, jlong hh, jint bits)
{
    Key *k = handle(hh, T_KEY);
    unsigned char *der = NULL;
    int len;
    jbyteArray res = NULL;

    if (k == NULL)
        return NULL;
    if ((len = i2d_PUBKEY(k->pk, &der)) > 0)
    {
        res = new_bytes(env, der, len);
        OPENSSL_free(der);
    }
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_com_gallara_csp_PGPPubKeyContext_ECDH_1ComputekeyNative(JNIEnv *env,
        jobject obj, jlong hh, jlong hpeer)
{
    Key *k = handle(hh, T_KEY), *peer = handle(hpeer, T_KEY);
    EVP_PKEY_CTX *pc;
    unsigned char *secret = NULL;
    size_t len = 0;
    jbyteArray res = NULL;

    if (k == NULL || peer == NULL || !k->priv || !EVP_PKEY_is_a(k->pk, "EC")
        || (pc = EVP_PKEY_CTX_new_from_pkey(NULL, k->pk, NULL)) == NULL)
        return NULL;
    if (EVP_PKEY_derive_init(pc) > 0 && EVP_PKEY_derive_set_peer(pc, peer->pk) > 0
        && EVP_PKEY_derive(pc, NULL, &len) > 0 && (secret = malloc(len)) != NULL
        && EVP_PKEY_derive(pc, secret, &len) > 0)
        res = new_bytes(env, secret, (int)len);
    if (secret != NULL)
        OPENSSL_clear_free(secret, len);
    EVP_PKEY_CTX_free(pc);
    return res;
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPPubKeyContext_getPublicKeyBitSize(JNIEnv *env,
        jobject obj, jlong hh)
{
    Key *k = handle(hh, T_KEY);

    return k != NULL ? EVP_PKEY_get_bits(k->pk) : 0;
}

/* RSA padding: 0 none, 1 PKCS#1 v1.5, 2 OAEP SHA-1, 3 OAEP SHA-256 (MGF1 SHA-1). */
static int rsa_padding(EVP_PKEY_CTX *pc, int alg)
{
    switch (alg)
    {
    case 0:
        return EVP_PKEY_CTX_set_rsa_padding(pc, RSA_NO_PADDING) > 0;
    case 1:
        return EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) > 0;
    case 2:
    case 3:
        return EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_OAEP_PADDING) > 0
            && EVP_PKEY_CTX_set_rsa_oaep_md(pc, alg == 2 ? EVP_sha1() : EVP_sha256()) > 0
            && EVP_PKEY_CTX_set_rsa_mgf1_md(pc, EVP_sha1()) > 0;
    }
    return 0;
}

static int rsa_encrypt(EVP_PKEY_CTX *pc, int kk, const unsigned char *in, int n,
                       unsigned char *out, jlong room, int alg)
{
    int maxp = alg == 0 ? kk : alg == 1 ? kk - 11 : alg == 2 ? kk - 42 : kk - 66;
    int pieces, i, total = 0;

    if (maxp < 1 || (alg == 0 && n % kk != 0))
        return 0;
    pieces = alg == 0 ? n / kk : n == 0 ? 1 : (n + maxp - 1) / maxp;
    if ((jlong)pieces * kk > room || EVP_PKEY_encrypt_init(pc) <= 0 || !rsa_padding(pc, alg))
        return 0;
    for (i = 0; i < pieces; i++)
    {
        int len = n - i * maxp < maxp ? n - i * maxp : maxp;
        size_t outl = kk;

        if (EVP_PKEY_encrypt(pc, out + total, &outl, in + i * maxp, len) <= 0 || outl != (size_t)kk)
            return 0;
        total += kk;
    }
    return total;
}

static int rsa_decrypt(EVP_PKEY_CTX *pc, int kk, const unsigned char *in, int n,
                       unsigned char *out, jlong room, int alg)
{
    unsigned char *tmp;
    int i, total = 0;

    if (n % kk != 0 || EVP_PKEY_decrypt_init(pc) <= 0 || !rsa_padding(pc, alg)
        || (tmp = malloc(kk)) == NULL)
        return 0;
    for (i = 0; i < n; i += kk)
    {
        size_t outl = kk;

        if (EVP_PKEY_decrypt(pc, tmp, &outl, in + i, kk) <= 0 || total + (jlong)outl > room)
        {
            total = 0;
            break;
        }
        memcpy(out + total, tmp, outl);
        total += (int)outl;
    }
    OPENSSL_clear_free(tmp, kk);
    return total;
}

static int pk_sign(EVP_PKEY_CTX *pc, EVP_PKEY *pk, const unsigned char *dg, int dlen,
                   unsigned char *out, jlong room)
{
    int rsa = EVP_PKEY_is_a(pk, "RSA"), n = (EVP_PKEY_get_bits(pk) + 7) / 8, res = 0;
    size_t siglen = EVP_PKEY_get_size(pk);
    unsigned char *der;
    const unsigned char *p;
    ECDSA_SIG *sig;

    if (EVP_PKEY_sign_init(pc) <= 0)
        return 0;
    if (rsa)
    {
        const EVP_MD *md = md_by_len(dlen);

        if (md == NULL || (jlong)siglen > room || !rsa_padding(pc, 1)
            || EVP_PKEY_CTX_set_signature_md(pc, md) <= 0
            || EVP_PKEY_sign(pc, out, &siglen, dg, dlen) <= 0)
            return 0;
        return (int)siglen;
    }
    if (2 * (jlong)n > room || (der = malloc(siglen)) == NULL)
        return 0;
    p = der;
    if (EVP_PKEY_sign(pc, der, &siglen, dg, dlen) > 0
        && (sig = d2i_ECDSA_SIG(NULL, &p, (long)siglen)) != NULL)
    {
        if (BN_bn2binpad(ECDSA_SIG_get0_r(sig), out, n) == n
            && BN_bn2binpad(ECDSA_SIG_get0_s(sig), out + n, n) == n)
            res = 2 * n;
        ECDSA_SIG_free(sig);
    }
    free(der);
    return res;
}

/* Returns 1 when the signature is valid. */
static int pk_verify(EVP_PKEY_CTX *pc, EVP_PKEY *pk, const unsigned char *sg, int slen,
                     const unsigned char *dg, int dlen)
{
    ECDSA_SIG *sig;
    BIGNUM *r, *s;
    unsigned char *der = NULL;
    int len, ok = 0;

    if (EVP_PKEY_verify_init(pc) <= 0)
        return 0;
    if (EVP_PKEY_is_a(pk, "RSA"))
    {
        const EVP_MD *md = md_by_len(dlen);

        return md != NULL && rsa_padding(pc, 1) && EVP_PKEY_CTX_set_signature_md(pc, md) > 0
            && EVP_PKEY_verify(pc, sg, slen, dg, dlen) == 1;
    }
    if (slen < 2 || slen % 2 != 0 || (sig = ECDSA_SIG_new()) == NULL)
        return 0;
    r = BN_bin2bn(sg, slen / 2, NULL);
    s = BN_bin2bn(sg + slen / 2, slen / 2, NULL);
    if (r == NULL || s == NULL || !ECDSA_SIG_set0(sig, r, s))
    {
        BN_free(r);
        BN_free(s);
    }
    else if ((len = i2d_ECDSA_SIG(sig, &der)) > 0)
    {
        ok = EVP_PKEY_verify(pc, der, len, dg, dlen) == 1;
        OPENSSL_free(der);
    }
    ECDSA_SIG_free(sig);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_gallara_csp_PGPPubKeyContext_publicKeyOperation(JNIEnv *env,
        jobject obj, jlong hh, jobject from, jint fromOff, jobject to, jint toOff, jint inLen,
        jint alg, jint op)
{
    Key *k = handle(hh, T_KEY);
    jlong fcap, tcap;
    unsigned char *fp = buf_addr(env, from, &fcap);
    unsigned char *tp = buf_addr(env, to, &tcap);
    int rsa, res = 0;
    EVP_PKEY_CTX *pc;

    if (k == NULL || fp == NULL || tp == NULL || fromOff < 0 || fromOff > fcap || toOff < 0
        || toOff > tcap || inLen < 0 || (pc = EVP_PKEY_CTX_new_from_pkey(NULL, k->pk, NULL)) == NULL)
        return op == OP_VERIFY ? 1 : 0;
    rsa = EVP_PKEY_is_a(k->pk, "RSA");
    switch (op)
    {
    case OP_ENCRYPT:
        if (rsa && fromOff <= inLen && inLen <= fcap)
            res = rsa_encrypt(pc, EVP_PKEY_get_size(k->pk), fp + fromOff, inLen - fromOff,
                              tp + toOff, tcap - toOff, alg);
        break;
    case OP_DECRYPT:
        if (rsa && k->priv && fromOff <= inLen && inLen <= fcap)
            res = rsa_decrypt(pc, EVP_PKEY_get_size(k->pk), fp + fromOff, inLen - fromOff,
                              tp + toOff, tcap - toOff, alg);
        break;
    case OP_SIGN:
        if (k->priv && inLen > 0 && fromOff + (jlong)inLen <= fcap)
            res = pk_sign(pc, k->pk, fp + fromOff, inLen, tp + toOff, tcap - toOff);
        break;
    case OP_VERIFY:
        res = !(toOff + (jlong)inLen <= tcap
                && pk_verify(pc, k->pk, fp + fromOff, (int)(fcap - fromOff), tp + toOff, inLen));
        break;
    }
    EVP_PKEY_CTX_free(pc);
    return res;
}

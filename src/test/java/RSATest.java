/*
 * Checks the provider's RSA key pairs, key factory, ciphers and signatures, and ECDSA signatures
 * on PGPECDH key pairs, against the JDK's own providers. One 2048-bit pair is generated before all
 * tests and shared by them. Keys cross between the two sides through their X.509 and PKCS#8
 * encodings, and each check produces output with one side and consumes it with the other.
 * signAndVerify holds the signature checks that the RSA and ECDSA tests share: one-shot and
 * ByteBuffer input, output at an offset, and rejection of a changed message or signature.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallara.csp.Symantec;

/**
 * RSA keys, RSA ciphers and RSA and ECDSA signatures, checked against the JDK's own providers
 * (which come before Symantec when no provider is named).
 */
class RSATest
{
    private static final byte[] DATA = "A message to sign and to encrypt.".getBytes();
    /**
     * Generated once in install and shared; every test reads it and none replaces it.
     */
    private static KeyPair s_pair;

    @BeforeAll
    static void install() throws Exception
    {
        Security.addProvider(new Symantec());
        // Default size, which the next test expects to be 2048 bits.
        s_pair = KeyPairGenerator.getInstance("RSA", "Symantec").generateKeyPair();
    }

    @Test
    void generatedKeysAreReadByTheJdk() throws Exception
    {
        KeyFactory jdk = KeyFactory.getInstance("RSA");
        RSAPrivateKey priv = (RSAPrivateKey)s_pair.getPrivate();
        RSAPrivateKey expected = (RSAPrivateKey)jdk.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(2048, expected.getModulus().bitLength());
        assertEquals(expected.getModulus(), priv.getModulus());
        assertEquals(expected.getPrivateExponent(), priv.getPrivateExponent());
        // The key is only decoded, so the test fails if the public encoding is not standard X.509.
        jdk.generatePublic(new X509EncodedKeySpec(s_pair.getPublic().getEncoded()));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "Symantec");
        kpg.initialize(1024);
        assertEquals(1024, ((RSAPrivateKey)kpg.generateKeyPair().getPrivate()).getModulus().bitLength());
    }

    @Test
    void keysDecodedFromJdkEncodingsServeCipherAndSignature() throws Exception
    {
        KeyPair jdkPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyFactory factory = KeyFactory.getInstance("RSA", "Symantec");
        PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(jdkPair.getPublic().getEncoded()));
        PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(jdkPair.getPrivate().getEncoded()));
        assertEquals(((RSAPrivateKey)jdkPair.getPrivate()).getModulus(), ((RSAPrivateKey)priv).getModulus());

        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.ENCRYPT_MODE, jdkPair.getPublic());
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Symantec");
        c.init(Cipher.DECRYPT_MODE, priv);
        // The JDK encrypts under the original public key, and the provider decrypts with the
        // private key it decoded.
        assertArrayEquals(DATA, c.doFinal(jdk.doFinal(DATA)));

        // Signatures made with the decoded keys must verify under the JDK's original public key.
        signAndVerify("SHA256withRSA", "SHA256withRSA", new KeyPair(pub, priv), jdkPair.getPublic());
    }

    /**
     * Each call gets a fresh provider cipher, so no state carries between operations.
     */
    private static byte[] crypt(String name, int mode, Key key, byte[] in) throws Exception
    {
        Cipher c = Cipher.getInstance(name, "Symantec");
        c.init(mode, key);
        return c.doFinal(in);
    }

    @Test
    void everyPaddingEncryptsAndDecrypts() throws Exception
    {
        // Raw RSA takes one 256-byte block, here DATA followed by zeros; its first byte is below
        // 0x80, so as a number it stays under the modulus, whose top bit is set.
        byte[] block = Arrays.copyOf(DATA, 256);
        assertArrayEquals(block, crypt("RSA", Cipher.DECRYPT_MODE, s_pair.getPrivate(), crypt("RSA", Cipher.ENCRYPT_MODE, s_pair.getPublic(), block)));

        for (String name : new String[] { "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA1AndMGF1Padding",
                                          "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" })
        {
            byte[] encrypted = crypt(name, Cipher.ENCRYPT_MODE, s_pair.getPublic(), DATA);
            // Each padding yields one block the length of the 2048-bit modulus.
            assertEquals(256, encrypted.length, name);
            assertArrayEquals(DATA, crypt(name, Cipher.DECRYPT_MODE, s_pair.getPrivate(), encrypted), name);
        }

        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(s_pair.getPrivate().getEncoded())));
        // The JDK must decrypt the provider's PKCS#1 output.
        assertArrayEquals(DATA, jdk.doFinal(crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, s_pair.getPublic(), DATA)));
    }

    @Test
    void encryptionInPiecesAndAtOffsetsDecrypts() throws Exception
    {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Symantec");
        c.init(Cipher.ENCRYPT_MODE, s_pair.getPublic());
        // The test expects update to return DATA's 256-byte block at once, and doFinal with no
        // further input to return a second block that decrypts to nothing, so the 512 bytes
        // decrypt to DATA alone.
        byte[] first = c.update(DATA);
        byte[] both = Arrays.copyOf(first, 512);
        System.arraycopy(c.doFinal(), 0, both, 256, 256);
        assertArrayEquals(DATA, crypt("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, s_pair.getPrivate(), both));

        // 246 bytes is the most that PKCS#1 v1.5 padding fits in a 256-byte block, 256 minus 11.
        byte[] longer = Arrays.copyOf(DATA, 246);
        assertArrayEquals(longer, crypt("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, s_pair.getPrivate(),
                                        crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, s_pair.getPublic(), longer)));

        c.init(Cipher.ENCRYPT_MODE, s_pair.getPublic());
        // A 200-byte buffer cannot hold the 256-byte result.
        assertThrows(ShortBufferException.class, () -> c.doFinal(DATA, 0, DATA.length, new byte[200], 0));
        byte[] in = new byte[DATA.length + 8];
        System.arraycopy(DATA, 0, in, 3, DATA.length);
        byte[] out = new byte[260];
        Arrays.fill(out, (byte)9);
        // After re-init following the failed call, input is read from offset 3 and output written
        // at offset 2 of a 260-byte buffer, so bytes 0 and 259 must keep their fill value 9.
        c.init(Cipher.ENCRYPT_MODE, s_pair.getPublic());
        assertEquals(256, c.doFinal(in, 3, DATA.length, out, 2));
        assertEquals(9, out[0]);
        assertEquals(9, out[259]);

        byte[] plain = new byte[DATA.length + 4];
        Arrays.fill(plain, (byte)9);
        c.init(Cipher.DECRYPT_MODE, s_pair.getPrivate());
        // Decrypting those 256 bytes from offset 2 into offset 4 returns DATA's length and leaves
        // the first four bytes untouched.
        assertEquals(DATA.length, c.doFinal(out, 2, 256, plain, 4));
        assertEquals(9, plain[0]);
        assertArrayEquals(DATA, Arrays.copyOfRange(plain, 4, plain.length));
    }

    @Test
    void wrapsAndUnwrapsAnAesKey() throws Exception
    {
        Key aes = new SecretKeySpec(Arrays.copyOf(DATA, 32), "AES");
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "Symantec");
        c.init(Cipher.WRAP_MODE, s_pair.getPublic());
        byte[] wrapped = c.wrap(aes);
        c.init(Cipher.UNWRAP_MODE, s_pair.getPrivate());
        // The AES key comes back with the same bytes after an OAEP SHA-256 wrap and unwrap.
        assertArrayEquals(aes.getEncoded(), c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
    }

    @Test
    void theCipherChecksRaiseTheirExceptions() throws Exception
    {
        // Refused cases: 300 bytes exceed the 256-byte raw block, 100 zero bytes cannot decrypt
        // under PKCS#1, a private key cannot encrypt and a public key cannot decrypt.
        assertThrows(IllegalBlockSizeException.class, () -> crypt("RSA", Cipher.ENCRYPT_MODE, s_pair.getPublic(), new byte[300]));
        assertThrows(BadPaddingException.class, () -> crypt("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, s_pair.getPrivate(), new byte[100]));
        assertThrows(InvalidKeyException.class, () -> crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, s_pair.getPrivate(), DATA));
        assertThrows(InvalidKeyException.class, () -> crypt("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, s_pair.getPublic(), DATA));
    }

    /**
     * Signs with the provider, verifies with the provider and the JDK, also within a larger array,
     * and checks that a changed message or signature fails.
     */
    private static void signAndVerify(String name, String jdkName, KeyPair pair, PublicKey jdkPublic) throws Exception
    {
        Signature signer = Signature.getInstance(name, "Symantec");
        signer.initSign(pair.getPrivate());
        // A heap buffer backed by DATA; update must consume it up to its limit.
        ByteBuffer heap = ByteBuffer.wrap(DATA);
        signer.update(heap);
        assertFalse(heap.hasRemaining(), name);
        byte[] signature = signer.sign();

        Signature jdk = Signature.getInstance(jdkName);
        jdk.initVerify(jdkPublic);
        jdk.update(DATA);
        assertTrue(jdk.verify(signature), name);

        Signature verifier = Signature.getInstance(name, "Symantec");
        verifier.initVerify(pair.getPublic());
        verifier.update(DATA);
        assertTrue(verifier.verify(signature), name);
        // A direct buffer, which has no accessible array, must give the same result; the verify
        // before it must already have reset the verifier.
        verifier.update(ByteBuffer.allocateDirect(DATA.length).put(DATA).flip());
        assertTrue(verifier.verify(signature), name);
        // All of DATA except its first byte must fail.
        verifier.update(DATA, 1, DATA.length - 1);
        assertFalse(verifier.verify(signature), name);
        // Signing into byte 4 onward of a larger array must return the signature length and leave
        // the 9-filled bytes around it alone.
        byte[] room = new byte[signature.length + 8];
        Arrays.fill(room, (byte)9);
        signer.update(DATA);
        assertEquals(signature.length, signer.sign(room, 4, signature.length), name);
        assertEquals(9, room[0], name);
        assertEquals(9, room[room.length - 1], name);
        verifier.update(DATA);
        assertTrue(verifier.verify(room, 4, signature.length), name);
        // One bit flipped in the middle of the signature must fail verification.
        signature[signature.length / 2] ^= 1;
        verifier.update(DATA);
        assertFalse(verifier.verify(signature), name);
    }

    @Test
    void rsaSignaturesVerifyWithTheJdk() throws Exception
    {
        PublicKey jdkPublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(s_pair.getPublic().getEncoded()));
        // Each hash is tried under both provider spellings, hash-with-RSA and RSA-with-hash, and
        // the JDK verifies both under its standard name.
        for (String hash : new String[] { "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" })
        {
            signAndVerify(hash + "withRSA", hash + "withRSA", s_pair, jdkPublic);
            signAndVerify("RSAwith" + hash, hash + "withRSA", s_pair, jdkPublic);
        }
    }

    @Test
    void ecdsaSignaturesVerifyWithTheJdk() throws Exception
    {
        for (PGPECDH.CurveName curve : PGPECDH.CurveName.values())
        {
            KeyPair pair = PGPECDH.generateECKeyPair(curve);
            PublicKey jdkPublic = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
            for (String hash : new String[] { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" })
                signAndVerify("ECDSAwith" + hash, hash + "withECDSAinP1363Format", pair, jdkPublic);
        }
    }
}

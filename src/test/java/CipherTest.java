/*
 * Checks the provider's symmetric ciphers against the JDK's SunJCE provider. Each case encrypts
 * the same random input with both providers, compares the results, and decrypts back, both with
 * one doFinal and through uneven update calls. Every key, IV and plaintext comes from the one
 * seeded generator. The cipher helper starts a cipher either with or without an IV, which covers
 * ECB, caller-chosen IVs and IVs the provider picks itself. Further tests cover how much output
 * update returns, the refusal of bad keys, IVs, lengths and padding, and AES key wrap, including
 * the PGPECDH wrap and unwrap helpers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Security;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallara.csp.Symantec;

/**
 * AES and DESede ciphers and AES key wrap, checked against the JDK's SunJCE provider.
 */
class CipherTest
{
    /**
     * The fixed seed makes failures repeat from run to run. All helpers draw from this one stream,
     * so the bytes a test gets also depend on the calls made before it.
     */
    private static final Random RANDOM = new Random(7);

    @BeforeAll
    static void install()
    {
        // The provider is appended after the installed ones, so only lookups that name it reach
        // it; every lookup in this class names its provider.
        Security.addProvider(new Symantec());
    }

    private static byte[] bytes(int n)
    {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * A null IV means init without parameters, as used for ECB, key wrap and encryption that
     * leaves the IV to the cipher; otherwise the bytes go in as an IvParameterSpec.
     */
    private static Cipher cipher(String name, String provider, int mode, Key key, byte[] iv) throws Exception
    {
        Cipher c = Cipher.getInstance(name, provider);
        if (iv == null)
            c.init(mode, key);
        else
            c.init(mode, key, new IvParameterSpec(iv));
        return c;
    }

    /**
     * Feeds the input through update in uneven pieces, then doFinal.
     */
    private static byte[] inPieces(Cipher c, byte[] in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Piece sizes grow 5, 11, 17, 23, 29 and so on, capped at what is left, so pieces straddle
        // block boundaries: for 99 bytes the pieces end at 5, 16, 33, 56, 85 and 99.
        for (int off = 0, n = 5; off < in.length; off += n, n += 6)
            out.write(c.update(in, off, Math.min(n, in.length - off)));
        out.write(c.doFinal());
        return out.toByteArray();
    }

    @Test
    void everyModeAndPaddingMatchesTheJdk() throws Exception
    {
        String[][] families = { { "AES", "16", "24", "32" }, { "DESede", "24" } };
        for (String[] family : families)
        {
            // Block size in bytes; it sets the IV length and the plaintext length.
            int block = family[0].equals("AES") ? 16 : 8;
            for (int k = 1; k < family.length; k++)
            {
                Key key = new SecretKeySpec(bytes(Integer.parseInt(family[k])), family[0]);
                for (String mode : new String[] { "ECB", "CBC", "CFB" })
                {
                    // ECB takes no IV; the other modes get one random block, and both providers
                    // receive the same one so their outputs can be compared.
                    byte[] iv = mode.equals("ECB") ? null : bytes(block);
                    for (String padding : new String[] { "NoPadding", "PKCS5Padding" })
                    {
                        String name = family[0] + "/" + mode + "/" + padding;
                        // CFB, a stream mode, takes a partial last block without padding too.
                        byte[] plain = bytes(padding.equals("NoPadding") && !mode.equals("CFB") ? 6 * block : 6 * block + 3);
                        // SunJCE's result is the reference; with PKCS5Padding the 99 bytes of an
                        // AES case grow to 112, and the 51 bytes of DESede grow to 56.
                        byte[] expected = cipher(name, "SunJCE", Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);

                        Cipher enc = cipher(name, "Symantec", Cipher.ENCRYPT_MODE, key, iv);
                        assertArrayEquals(expected, enc.doFinal(plain), name);
                        // After doFinal the cipher starts over with the same key and IV.
                        assertArrayEquals(expected, inPieces(enc, plain), name);

                        // Decryption runs in pieces first and then whole, so it also checks that
                        // doFinal leaves the decrypting cipher ready for a second message.
                        Cipher dec = cipher(name, "Symantec", Cipher.DECRYPT_MODE, key, iv);
                        assertArrayEquals(plain, inPieces(dec, expected), name);
                        assertArrayEquals(plain, dec.doFinal(expected), name);
                    }
                }
            }
        }
    }

    @Test
    void updateHandsOnEveryWholeBlock() throws Exception
    {
        Key key = new SecretKeySpec(bytes(16), "AES");
        byte[] iv = bytes(16);
        byte[] plain = bytes(40);
        byte[] expected = cipher("AES/CBC/PKCS5Padding", "SunJCE", Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);

        // 40 bytes are two whole blocks plus 8, so an encrypting update must return exactly the
        // first 32 reference bytes and keep the 8 for doFinal.
        assertArrayEquals(Arrays.copyOf(expected, 32),
                          cipher("AES/CBC/PKCS5Padding", "Symantec", Cipher.ENCRYPT_MODE, key, iv).update(plain));
        // Padded decryption keeps the last block, which holds the padding, for doFinal.
        Cipher dec = cipher("AES/CBC/PKCS5Padding", "Symantec", Cipher.DECRYPT_MODE, key, iv);
        // The ciphertext is 48 bytes, the 40 padded to three blocks, and update returns only the
        // first two blocks as 32 plaintext bytes.
        assertArrayEquals(Arrays.copyOf(plain, 32), dec.update(expected));
        // doFinal decrypts the held block and strips its 8 padding bytes, leaving plaintext bytes
        // 32 to 39.
        assertArrayEquals(Arrays.copyOfRange(plain, 32, 40), dec.doFinal());
    }

    @Test
    void encryptionWithoutAnIvMakesARandomOne() throws Exception
    {
        Key key = new SecretKeySpec(bytes(16), "AES");
        byte[] plain = bytes(21);
        Cipher enc = cipher("AES/CFB/NoPadding", "Symantec", Cipher.ENCRYPT_MODE, key, null);
        byte[] encrypted = enc.doFinal(plain);

        // The IV the provider chose, read back with getIV, lets SunJCE decrypt the 21 bytes.
        assertArrayEquals(plain, cipher("AES/CFB/NoPadding", "SunJCE", Cipher.DECRYPT_MODE, key, enc.getIV()).doFinal(encrypted));
        // A second cipher set up the same way reports a different IV, so the IV is not a fixed
        // value.
        assertFalse(Arrays.equals(enc.getIV(), cipher("AES/CFB/NoPadding", "Symantec", Cipher.ENCRYPT_MODE, key, null).getIV()));
    }

    @Test
    void badKeysIvsLengthsAndPaddingAreRefused() throws Exception
    {
        Key aes = new SecretKeySpec(bytes(16), "AES");
        // An 8-byte IV for AES's 16-byte block must be refused at init, and so must a 16-byte IV
        // for DESede's 8-byte block.
        assertThrows(InvalidAlgorithmParameterException.class,
                     () -> cipher("AES/CBC/NoPadding", "Symantec", Cipher.ENCRYPT_MODE, aes, bytes(8)));
        assertThrows(InvalidAlgorithmParameterException.class,
                     () -> cipher("DESede/CFB/NoPadding", "Symantec", Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(24), "DESede"), bytes(16)));
        // CBC decryption without an IV must fail at init, as must a 20-byte AES key.
        assertThrows(InvalidKeyException.class, () -> cipher("AES/CBC/NoPadding", "Symantec", Cipher.DECRYPT_MODE, aes, null));
        assertThrows(InvalidKeyException.class,
                     () -> cipher("AES/ECB/NoPadding", "Symantec", Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(20), "AES"), null));

        Cipher noPadding = cipher("AES/ECB/NoPadding", "Symantec", Cipher.ENCRYPT_MODE, aes, null);
        // 20 bytes is not a whole number of 16-byte blocks, and no padding is allowed.
        assertThrows(IllegalBlockSizeException.class, () -> noPadding.doFinal(bytes(20)));

        // A last block ending in 0 is never valid PKCS5 padding.
        byte[] block = bytes(16);
        block[15] = 0;
        // SunJCE encrypts the block raw, so decrypting it with padding exposes the final 0 byte to
        // the padding check.
        byte[] encrypted = cipher("AES/ECB/NoPadding", "SunJCE", Cipher.ENCRYPT_MODE, aes, null).doFinal(block);
        Cipher padded = cipher("AES/ECB/PKCS5Padding", "Symantec", Cipher.DECRYPT_MODE, aes, null);
        assertThrows(BadPaddingException.class, () -> padded.doFinal(encrypted));
        // Ciphertext to decrypt must be whole blocks even with padding, and 20 bytes is not.
        assertThrows(IllegalBlockSizeException.class, () -> padded.doFinal(bytes(20)));
    }

    @Test
    void keyWrapMatchesTheJdk() throws Exception
    {
        for (int kek = 16; kek <= 32; kek += 8)
        {
            Key key = new SecretKeySpec(bytes(kek), "AES");
            for (String name : new String[] { "AESWrap", "AES/KW/PKCS5Padding" })
            {
                // Both lengths are multiples of 8, which the unpadded wrap needs.
                for (int len : new int[] { 16, 40 })
                {
                    Key toWrap = new SecretKeySpec(bytes(len), "AES");
                    byte[] expected = cipher(name, "SunJCE", Cipher.WRAP_MODE, key, null).wrap(toWrap);
                    assertArrayEquals(expected, cipher(name, "Symantec", Cipher.WRAP_MODE, key, null).wrap(toWrap), name);

                    // The provider must also unwrap SunJCE's output, not only reproduce it.
                    Key unwrapped = cipher(name, "Symantec", Cipher.UNWRAP_MODE, key, null).unwrap(expected, "AES", Cipher.SECRET_KEY);
                    assertArrayEquals(toWrap.getEncoded(), unwrapped.getEncoded(), name);
                }
            }
            // PGPECDH.AESWrap takes raw key bytes instead of a Key, and must match SunJCE's
            // AESWrap for 64 bytes of material.
            byte[] material = bytes(64);
            assertArrayEquals(cipher("AESWrap", "SunJCE", Cipher.WRAP_MODE, key, null).wrap(new SecretKeySpec(material, "AES")),
                              PGPECDH.AESWrap(key.getEncoded(), material));
        }
    }

    @Test
    void unwrapRefusesAWrongKeyOrAlteredInput() throws Exception
    {
        byte[] kek = bytes(32);
        byte[] wrapped = PGPECDH.AESWrap(kek, bytes(32));
        // A wrong key-encryption key and a single flipped bit must each make unwrap return null
        // instead of throwing.
        assertNull(PGPECDH.AESUnWrap(bytes(32), wrapped));
        wrapped[3] ^= 1;
        assertNull(PGPECDH.AESUnWrap(kek, wrapped));

        Cipher c = cipher("AESWrap", "Symantec", Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"), null);
        // 20 bytes is not a multiple of 8, so unpadded AESWrap refuses to wrap it.
        assertThrows(IllegalBlockSizeException.class, () -> c.wrap(new SecretKeySpec(bytes(20), "AES")));
    }
}

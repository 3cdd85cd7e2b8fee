/*
 * Checks the provider's digests, HMACs, PBKDF2 key factories, random generator and key generators
 * against the JDK's own implementations on a fixed text. Each case computes the JDK result first,
 * then feeds the same input to the provider whole and in pieces. It also checks that digest,
 * doFinal and reset leave the object ready for another message. The PBKDF2 factory is further
 * checked for how it reports and translates keys and which inputs it refuses, and
 * PGPECDH.DeriveKey is compared with the JDK's PBKDF2 with HMAC-SHA256.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallara.csp.Symantec;

/**
 * Digests, HMAC, PBKDF2, random numbers and secret keys, checked against the JDK's own providers
 * (which come before Symantec when no provider is named).
 */
class DigestTest
{
    private static final byte[] DATA = "The quick brown fox jumps over the lazy dog, and over it again and again.".getBytes();

    @BeforeAll
    static void install()
    {
        Security.addProvider(new Symantec());
    }

    @Test
    void digestsMatchTheJdkWholeAndInPieces() throws Exception
    {
        // Each pair is the name asked of the provider and the JDK's standard name for the same
        // digest, so aliases such as SHA and SHA1 must give SHA-1's result.
        String[][] names = { { "MD5", "MD5" }, { "SHA-1", "SHA-1" }, { "SHA1", "SHA-1" }, { "SHA", "SHA-1" },
                             { "SHA-224", "SHA-224" }, { "SHA224", "SHA-224" }, { "SHA-256", "SHA-256" }, { "SHA256", "SHA-256" },
                             { "SHA-384", "SHA-384" }, { "SHA384", "SHA-384" }, { "SHA-512", "SHA-512" }, { "SHA512", "SHA-512" } };
        for (String[] name : names)
        {
            byte[] expected = MessageDigest.getInstance(name[1]).digest(DATA);
            MessageDigest md = MessageDigest.getInstance(name[0], "Symantec");
            assertEquals(expected.length, md.getDigestLength(), name[0]);
            assertArrayEquals(expected, md.digest(DATA), name[0]);

            // One byte, then 20 from an offset, then the rest as an array, so each update overload
            // must add up to DATA; digest(DATA) above must already have reset the state.
            md.update(DATA[0]);
            md.update(DATA, 1, 20);
            md.update(Arrays.copyOfRange(DATA, 21, DATA.length));
            assertArrayEquals(expected, md.digest(), name[0]);

            // Nine bytes fed and then reset must leave no trace in the next digest.
            md.update(DATA, 0, 9);
            md.reset();
            assertArrayEquals(expected, md.digest(DATA), name[0]);
        }
    }

    @Test
    void hmacsMatchTheJdkAndRepeat() throws Exception
    {
        // The 12-byte key is shorter than every hash block used here, so each HMAC must pad it.
        SecretKeySpec key = new SecretKeySpec("a secret key".getBytes(), "HMAC");
        for (String name : new String[] { "HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512" })
        {
            Mac jdk = Mac.getInstance(name);
            jdk.init(key);
            byte[] expected = jdk.doFinal(DATA);

            Mac mac = Mac.getInstance(name, "Symantec");
            mac.init(key);
            // The input goes in two pieces, then again through doFinal(DATA); the second result
            // matches only if the first doFinal reset the Mac and kept the key.
            mac.update(DATA, 0, 10);
            mac.update(Arrays.copyOfRange(DATA, 10, DATA.length));
            assertArrayEquals(expected, mac.doFinal(), name);
            assertArrayEquals(expected, mac.doFinal(DATA), name);
        }
    }

    @Test
    void pbkdf2MatchesTheJdk() throws Exception
    {
        byte[] salt = "saltSALTsalt".getBytes();
        // Longer than a SHA-256 block, so a stray byte after its UTF-8 encoding changes the key.
        PBEKeySpec spec = new PBEKeySpec(new String(DATA).toCharArray(), salt, 1000, 256);
        // 256-bit keys: SHA-1's 20-byte output needs two blocks, and SHA-384's 48 bytes are cut to
        // 32.
        for (String name : new String[] { "PBKDF2WithHmacSHA1", "PBKDF2WithHmacSHA256", "PBKDF2WithHmacSHA384" })
        {
            byte[] expected = SecretKeyFactory.getInstance(name).generateSecret(spec).getEncoded();
            assertArrayEquals(expected, SecretKeyFactory.getInstance(name, "Symantec").generateSecret(spec).getEncoded(), name);
        }

        // 136 bits is 17 bytes, not a whole SHA-256 output, so DeriveKey must take the length in
        // bits and truncate the last block.
        assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec("pw".toCharArray(), salt, 50, 136)).getEncoded(),
                          PGPECDH.DeriveKey("pw".toCharArray(), salt, 50, 136));
    }

    @Test
    void pbeKeySpecAndTranslationAsTheFactoryWritesThem() throws Exception
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "Symantec");
        SecretKey key = factory.generateSecret(new PBEKeySpec("password".toCharArray(), "salt".getBytes(), 10, 160));

        // getKeySpec must return the password, iteration count and key length, which regenerate
        // the same bytes, and translateKey must hand back the factory's own key as the same
        // object.
        PBEKeySpec spec = (PBEKeySpec)factory.getKeySpec(key, PBEKeySpec.class);
        assertEquals("password", new String(spec.getPassword()));
        assertEquals(10, spec.getIterationCount());
        assertEquals(160, spec.getKeyLength());
        assertArrayEquals(key.getEncoded(), factory.generateSecret(spec).getEncoded());
        assertSame(key, factory.translateKey(key));

        SecretKey jdkKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec("password".toCharArray(), "salt".getBytes(), 10, 160));
        // A key from the JDK's factory is accepted and rebuilt with the same bytes and algorithm
        // name.
        SecretKey translated = factory.translateKey(jdkKey);
        assertArrayEquals(jdkKey.getEncoded(), translated.getEncoded());
        assertEquals("PBKDF2WithHmacSHA1", translated.getAlgorithm());

        // Refused cases: a spec that is not a PBEKeySpec, a key spec requested for a foreign key
        // or as anything but PBEKeySpec, and translation of keys with no password, salt or
        // iteration count, even when the name matches.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new SecretKeySpec(new byte[16], "AES")));
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(new SecretKeySpec(new byte[16], "AES"), PBEKeySpec.class));
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(key, SecretKeySpec.class));
        assertThrows(InvalidKeyException.class, () -> factory.translateKey(new SecretKeySpec(new byte[16], "AES")));
        assertThrows(InvalidKeyException.class, () -> factory.translateKey(new SecretKeySpec(new byte[16], "PBKDF2WithHmacSHA1")));
    }

    @Test
    void secureRandomGivesFreshBytes() throws Exception
    {
        SecureRandom random = SecureRandom.getInstance("CTR/AES256", "Symantec");
        byte[] a = new byte[32];
        byte[] b = new byte[32];
        random.nextBytes(a);
        // Reseeding between draws must not make the generator repeat its earlier output.
        random.setSeed(DATA);
        random.nextBytes(b);
        assertFalse(Arrays.equals(a, b));

        // generateSeed returns the requested length, with fresh bytes on each call.
        byte[] seed = random.generateSeed(32);
        assertEquals(32, seed.length);
        assertFalse(Arrays.equals(seed, random.generateSeed(32)));
    }

    @Test
    void keyGeneratorsMakeKeysTheCipherUses() throws Exception
    {
        for (int bits : new int[] { 128, 192, 256 })
        {
            KeyGenerator kg = KeyGenerator.getInstance("AES", "Symantec");
            kg.init(bits);
            SecretKey key = kg.generateKey();
            // Sizes in bits give keys of bits/8 bytes (16, 24 or 32), and two keys in a row
            // differ.
            assertEquals(bits / 8, key.getEncoded().length);
            assertFalse(Arrays.equals(key.getEncoded(), kg.generateKey().getEncoded()));
            roundTrip("AES/ECB/PKCS5Padding", key);
        }

        KeyGenerator kg = KeyGenerator.getInstance("DESede", "Symantec");
        // Without init, DESede gives a 24-byte key; init(112) is accepted and its key still works
        // in the cipher.
        assertEquals(24, kg.generateKey().getEncoded().length);
        kg.init(112);
        roundTrip("DESede/ECB/PKCS5Padding", kg.generateKey());

        // 64 bits for DESede and 168 for AES are both refused.
        assertThrows(InvalidParameterException.class, () -> kg.init(64));
        assertThrows(InvalidParameterException.class, () -> KeyGenerator.getInstance("AES", "Symantec").init(168));
    }

    /**
     * One Cipher serves both directions; ECB needs no IV, so init takes the key alone.
     */
    private static void roundTrip(String name, SecretKey key) throws Exception
    {
        Cipher c = Cipher.getInstance(name, "Symantec");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = c.doFinal(DATA);
        c.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(DATA, c.doFinal(encrypted));
    }
}

/*
 * Checks PGPECDH's EC key generation and shared-secret helpers, and the provider's EC key factory,
 * key agreement and key pair generator, against the JDK's EC support. The helpers re-read provider
 * keys through the JDK key factory from their X.509 and PKCS#8 encodings, so a key that is not
 * encoded to standard fails at once. jdkSecret computes the reference ECDH secret with JDK
 * objects. The tests compare secrets both ways round, decode and re-encode keys, and check which
 * keys, specs and curves are refused.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallara.csp.Symantec;

/**
 * EC key pairs, ECDH and the EC key factory, checked against the JDK's own EC provider (which
 * comes before Symantec when no provider is named).
 */
class ECTest
{
    @BeforeAll
    static void install()
    {
        Security.addProvider(new Symantec());
    }

    private static PublicKey jdkPublic(PublicKey key) throws Exception
    {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
    }

    private static PrivateKey jdkPrivate(PrivateKey key) throws Exception
    {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
    }

    private static byte[] jdkSecret(PrivateKey local, PublicKey remote) throws Exception
    {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(jdkPrivate(local));
        ka.doPhase(jdkPublic(remote), true);
        return ka.generateSecret();
    }

    @Test
    void keyPairsOnTheThreeCurvesAreReadByTheJdk() throws Exception
    {
        // Indexed by curve ordinal, so this relies on CurveName declaring its constants in the
        // order 256, 384, 521 bits.
        int[] sizes = { 256, 384, 521 };
        for (PGPECDH.CurveName curve : PGPECDH.CurveName.values())
        {
            KeyPair pair = PGPECDH.generateECKeyPair(curve);
            ECPublicKey pub = (ECPublicKey)jdkPublic(pair.getPublic());
            ECPrivateKey priv = (ECPrivateKey)jdkPrivate(pair.getPrivate());
            int size = sizes[curve.ordinal()];
            // The field size read back by the JDK shows which of the three curves the key lies on.
            assertEquals(size, pub.getParams().getCurve().getField().getFieldSize());
            assertEquals(size, priv.getParams().getCurve().getField().getFieldSize());
        }
    }

    @Test
    void ecdhGivesBothSidesTheJdksSecret() throws Exception
    {
        for (PGPECDH.CurveName curve : PGPECDH.CurveName.values())
        {
            KeyPair a = PGPECDH.generateECKeyPair(curve);
            KeyPair b = PGPECDH.generateECKeyPair(curve);

            byte[] secret = PGPECDH.generateSharedSecret(a.getPrivate(), b.getPublic());
            // The JDK and both sides must reach the same secret; the last check goes through the
            // overload that takes encoded key bytes.
            assertArrayEquals(jdkSecret(a.getPrivate(), b.getPublic()), secret);
            assertArrayEquals(secret, PGPECDH.generateSharedSecret(b.getPrivate(), a.getPublic()));
            assertArrayEquals(secret, PGPECDH.generateSharedSecret(a.getPrivate().getEncoded(), b.getPublic().getEncoded()));
        }
    }

    @Test
    void keyFactoryDecodesAndEncodesJdkKeys() throws Exception
    {
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC");
        jdk.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPair a = jdk.generateKeyPair();
        KeyPair b = jdk.generateKeyPair();

        // Keys made by the JDK, passed as encodings, must also work with the byte-array overload.
        assertArrayEquals(jdkSecret(a.getPrivate(), b.getPublic()),
                          PGPECDH.generateSharedSecret(a.getPrivate().getEncoded(), b.getPublic().getEncoded()));

        KeyFactory factory = KeyFactory.getInstance("EC", "Symantec");
        PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(a.getPublic().getEncoded()));
        PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(a.getPrivate().getEncoded()));
        // The public key re-encodes byte for byte; the private one is compared by its scalar after
        // a JDK decode, so the two PKCS#8 encodings need not match exactly.
        assertArrayEquals(a.getPublic().getEncoded(), factory.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
        byte[] pkcs8 = factory.getKeySpec(priv, PKCS8EncodedKeySpec.class).getEncoded();
        assertEquals(((ECPrivateKey)a.getPrivate()).getS(),
                     ((ECPrivateKey)KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8))).getS());
        // Translating the JDK's public key gives the same encoding as decoding it.
        assertArrayEquals(pub.getEncoded(), factory.translateKey(a.getPublic()).getEncoded());
    }

    @Test
    void badKeysAndCurvesAreRefused() throws Exception
    {
        KeyPair p256 = PGPECDH.generateECKeyPair(PGPECDH.CurveName.secp256);
        KeyPair p384 = PGPECDH.generateECKeyPair(PGPECDH.CurveName.secp384);
        // Keys on different curves give null instead of an exception.
        assertNull(PGPECDH.generateSharedSecret(p256.getPrivate(), p384.getPublic()));

        KeyAgreement ka = KeyAgreement.getInstance("ECDH", "Symantec");
        // The provider's key agreement refuses keys built by the JDK's factory, private or public,
        // and accepts its own.
        assertThrows(InvalidKeyException.class, () -> ka.init(jdkPrivate(p256.getPrivate())));
        ka.init(p256.getPrivate());
        assertThrows(InvalidKeyException.class, () -> ka.doPhase(jdkPublic(p256.getPublic()), true));

        KeyFactory factory = KeyFactory.getInstance("EC", "Symantec");
        // A short byte array that is not a valid key encoding is refused, and so is an X.509 spec
        // passed where a private key is expected.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(new byte[] { 48, 3, 1, 2, 3 })));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new X509EncodedKeySpec(p256.getPublic().getEncoded())));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "Symantec");
        // An unsupported named curve is refused, and so is a bit size that matches none of the
        // three curves.
        assertThrows(InvalidAlgorithmParameterException.class, () -> kpg.initialize(new ECGenParameterSpec("secp256k1")));
        assertThrows(InvalidParameterException.class, () -> kpg.initialize(255));
    }
}

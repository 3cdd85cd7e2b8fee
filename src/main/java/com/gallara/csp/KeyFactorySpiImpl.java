/*
 * Turns encoded key specs into this provider's key objects and back. The public and private paths
 * each hand the bytes to a PGPPubKeyContext parser bound to this instance's context, then wrap the
 * result as an EC or RSA key according to the flag fixed by the nested class. getKeySpec and
 * translateKey both work from getEncoded, so keys from other providers go through the same
 * decoding.
 */
package com.gallara.csp;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key factory for EC and RSA keys in their encoded forms: X.509 for public keys and PKCS#8 for
 * private keys.
 */
public class KeyFactorySpiImpl extends KeyFactorySpi
{
    private PGPContext m_pgpContext;
    /**
     * True for the EC nested class; it only picks which key classes wrap the decoded context,
     * since the parser call is the same for both.
     */
    private boolean m_isEC;

    protected KeyFactorySpiImpl(boolean isEC)
    {
        m_pgpContext = PGPContext.create();
        m_isEC = isEC;
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (!(keySpec instanceof X509EncodedKeySpec))
            throw new InvalidKeySpecException("Only X509EncodedKeySpec is supported");

        PGPPubKeyContext ctx = PGPPubKeyContext.GenerateKeyFromX509(m_pgpContext, ((X509EncodedKeySpec)keySpec).getEncoded());
        // A null context means the bytes could not be parsed, and it is reported rather than
        // wrapped.
        if (ctx == null)
            throw new InvalidKeySpecException("Key could not be decoded");

        return m_isEC ? new PGPECPublicKey(ctx) : new PGPRSAPublicKey(ctx);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (!(keySpec instanceof PKCS8EncodedKeySpec))
            throw new InvalidKeySpecException("Only PKCS8EncodedKeySpec is supported");

        PGPPubKeyContext ctx = PGPPubKeyContext.GenerateKeyFromPKCS8(m_pgpContext, ((PKCS8EncodedKeySpec)keySpec).getEncoded());
        if (ctx == null)
            throw new InvalidKeySpecException("Key could not be decoded");

        return m_isEC ? new PGPECPrivateKey(ctx) : new PGPRSAPrivateKey(ctx);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException
    {
        // isAssignableFrom also accepts a request for KeySpec itself or EncodedKeySpec, which is
        // answered with the encoded form.
        if (key instanceof PublicKey && keySpec.isAssignableFrom(X509EncodedKeySpec.class))
            return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));

        if (key instanceof PrivateKey && keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class))
            return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));

        throw new InvalidKeySpecException("Only X509EncodedKeySpec and PKCS8EncodedKeySpec are supported");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
        // Any key is decoded again from its encoding.
        try
        {
            if (key instanceof PublicKey)
                return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
            if (key instanceof PrivateKey)
                return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        }
        catch (InvalidKeySpecException err)
        {
            throw new InvalidKeyException(err);
        }

        // Reached only by a key that is neither a PublicKey nor a PrivateKey.
        throw new InvalidKeyException("Only public and private keys are supported");
    }

    public static class EC extends KeyFactorySpiImpl
    {
        public EC()
        {
            super(true);
        }
    }

    public static class RSA extends KeyFactorySpiImpl
    {
        public RSA()
        {
            super(false);
        }
    }
}

/*
 * Lets one local EC private key agree with one peer public key per round: init stores the private
 * key's native context, doPhase asks that context for the shared secret, and generateSecret hands
 * the secret out and clears it. The agreement is two-party, so doPhase finishes it whatever
 * lastPhase says and returns no intermediate key. A second doPhase before generateSecret
 * overwrites the stored secret.
 */
package com.gallara.csp;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-party ECDH: the local PGPECPrivateKey's context computes the secret with the peer's
 * PGPECPublicKey context in doPhase.
 */
public class KeyAgreementSpiImpl extends KeyAgreementSpi
{
    /**
     * Taken from the private key at init and kept until the next init.
     */
    protected PGPPubKeyContext m_PubkeyContext;
    /**
     * Null before doPhase and after each generateSecret.
     */
    private byte[] m_secret;

    protected KeyAgreementSpiImpl()
    {
    }

    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
    {
        if (!(key instanceof PGPECPrivateKey))
            throw new InvalidKeyException("Only PGPECPrivateKey is supported");

        m_PubkeyContext = ((PGPECPrivateKey)key).getPGPPubKeyContext();
        m_secret = null;
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
                    throws InvalidKeyException
    {
        engineInit(key, random);
    }

    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException
    {
        if (!(key instanceof PGPECPublicKey))
            throw new InvalidKeyException("Only PGPECPublicKey is supported");

        // The native side gives no secret for keys it cannot agree on, such as two curves.
        m_secret = m_PubkeyContext.ECDH_Computekey(((PGPECPublicKey)key).getPGPPubKeyContext());
        if (m_secret == null)
            throw new InvalidKeyException("Key agreement failed");

        // No intermediate key exists, since no further phase follows.
        return null;
    }

    @Override
    protected byte[] engineGenerateSecret()
    {
        if (m_secret == null)
            throw new IllegalStateException("Key agreement has not been completed");

        // The secret is handed out once; the private key stays for the next agreement.
        byte[] secret = m_secret;
        m_secret = null;
        return secret;
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException
    {
        // With no secret, the size check is skipped so that engineGenerateSecret throws its
        // IllegalStateException.
        if (m_secret != null && sharedSecret.length - offset < m_secret.length)
            throw new ShortBufferException("Buffer too short to hold the secret");

        byte[] secret = engineGenerateSecret();
        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
        return secret.length;
    }

    @Override
    protected SecretKey engineGenerateSecret(String algorithm)
    {
        // Wraps the raw secret under the caller's algorithm name, without deriving or shortening
        // it.
        return new SecretKeySpec(engineGenerateSecret(), algorithm);
    }

    public static class ECDH extends KeyAgreementSpiImpl
    {
        public ECDH()
        {
        }
    }
}

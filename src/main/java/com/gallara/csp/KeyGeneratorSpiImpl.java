/*
 * Creates AES and DESede secret keys as random bytes of the current key length, wrapped in a
 * SecretKeySpec. The nested classes fix the algorithm name and the default length, 16 bytes for
 * AES and 24 for DESede, and only an init with a key size in bits can change that length. Each
 * generateKey call draws fresh bytes.
 */
package com.gallara.csp;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret key generator whose key bytes come from PGPRandom; a SecureRandom given at init is not
 * used.
 */
public class KeyGeneratorSpiImpl extends KeyGeneratorSpi
{
    private PGPRandom m_random;
    private String m_algorithm;
    /**
     * Key length in bytes.
     */
    private int m_keyLength;

    protected KeyGeneratorSpiImpl(String algorithm, int keyLength)
    {
        m_random = new PGPRandom();
        m_algorithm = algorithm;
        m_keyLength = keyLength;
    }

    /**
     * Keeps the current key length, as there is nothing else to set.
     */
    @Override
    protected void engineInit(SecureRandom random)
    {
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                    throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException("No parameters are supported");
    }

    /**
     * AES keysize 192 sets the length to 24 bytes; a DESede size leaves it at 24; any other size
     * or algorithm throws and keeps the previous length.
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random)
    {
        // AES keys are as long as the size; DESede keys are 24 bytes for 112 and 168 bits alike.
        if (m_algorithm.equals("AES") && (keysize == 128 || keysize == 192 || keysize == 256))
            m_keyLength = keysize / 8;
        else if (!(m_algorithm.equals("DESede") && (keysize == 112 || keysize == 168)))
            throw new InvalidParameterException("Invalid key size " + keysize);
    }

    @Override
    protected SecretKey engineGenerateKey()
    {
        byte[] key = new byte[m_keyLength];
        // Any nonzero result from getRandomBytes counts as failure, and the key is then not
        // returned.
        if (m_random.getRandomBytes(key, true) != 0)
            throw new IllegalStateException("Random bytes could not be generated");
        return new SecretKeySpec(key, m_algorithm);
    }

    public static class AES extends KeyGeneratorSpiImpl
    {
        public AES()
        {
            super("AES", 16);
        }
    }

    public static class DESede extends KeyGeneratorSpiImpl
    {
        public DESede()
        {
            super("DESede", 24);
        }
    }
}

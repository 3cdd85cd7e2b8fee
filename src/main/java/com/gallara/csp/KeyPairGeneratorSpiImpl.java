/*
 * Creates EC or RSA key pairs through PGPPubKeyContext, with the key size as the only setting. The
 * nested constructors set defaults of 256 for EC and 2048 for RSA. initialize may change it, by
 * bit size or, for EC only, by curve name, and generateKeyPair reads it at each call, so each pair
 * is generated anew.
 */
package com.gallara.csp;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

/**
 * Key pair generator for EC and RSA. Both keys of a pair view the one native context that
 * PGPPubKeyContext generates; the SecureRandom given at init is not used.
 */
public class KeyPairGeneratorSpiImpl extends KeyPairGeneratorSpi
{
    /**
     * The EC sizes in bits; each names the curve secp<size>r1.
     */
    private static final int[] EC_SIZES = { 256, 384, 521 };

    private PGPContext m_pgpContext;
    private boolean m_isEC;
    /**
     * Bits; for EC it is always one of EC_SIZES, since the constructor and both initialize methods
     * keep it there.
     */
    private int m_keySize;

    protected KeyPairGeneratorSpiImpl(boolean isEC, int keySize)
    {
        m_pgpContext = PGPContext.create();
        m_isEC = isEC;
        m_keySize = keySize;
    }

    @Override
    public void initialize(int keysize, SecureRandom random)
    {
        // RSA sizes pass unchecked to the native generator; an EC size such as 224 throws.
        if (m_isEC && Arrays.stream(EC_SIZES).noneMatch(size -> size == keysize))
            throw new InvalidParameterException("Unsupported EC key size " + keysize);
        m_keySize = keysize;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                    throws InvalidAlgorithmParameterException
    {
        // RSA refuses every parameter spec; for EC the name must match exactly, so secp384r1 sets
        // 384 while any other spelling is refused.
        if (m_isEC && params instanceof ECGenParameterSpec)
        {
            for (int size : EC_SIZES)
            {
                if (((ECGenParameterSpec)params).getName().equals("secp" + size + "r1"))
                {
                    m_keySize = size;
                    return;
                }
            }
        }
        throw new InvalidAlgorithmParameterException("Unsupported parameters");
    }

    @Override
    public KeyPair generateKeyPair()
    {
        if (m_isEC)
        {
            // The native side takes the curve by name.
            byte[] curve = ("secp" + m_keySize + "r1").getBytes(StandardCharsets.US_ASCII);
            PGPPubKeyContext ctx = PGPPubKeyContext.GenerateEC(m_pgpContext, m_keySize, curve);
            return new KeyPair(new PGPECPublicKey(ctx), new PGPECPrivateKey(ctx));
        }

        PGPPubKeyContext ctx = PGPPubKeyContext.GenerateRSA(m_pgpContext, m_keySize);
        return new KeyPair(new PGPRSAPublicKey(ctx), new PGPRSAPrivateKey(ctx));
    }

    public static class EC extends KeyPairGeneratorSpiImpl
    {
        public EC()
        {
            super(true, 256);
        }
    }

    public static class RSA extends KeyPairGeneratorSpiImpl
    {
        public RSA()
        {
            super(false, 2048);
        }
    }
}

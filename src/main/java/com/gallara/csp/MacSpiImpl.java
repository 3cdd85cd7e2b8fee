/*
 * Computes HMACs for the Mac framework with the hash fixed by the nested class. init closes any
 * previous PGPHmac and creates one keyed with the key's encoded bytes; update, doFinal, reset and
 * getMacLength then forward to it, so none of them may be called before the first init. The
 * numeric hash code comes from SignatureSpiImpl.HashAlgorithm.
 */
package com.gallara.csp;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

import com.gallara.csp.SignatureSpiImpl.HashAlgorithm;

/**
 * HMAC service over PGPHmac. The native HMAC is created with the key at init, so every init
 * replaces it.
 */
public class MacSpiImpl extends MacSpi
{
    private PGPContext m_pgpContext;
    private PGPHmac m_pgpHmac;
    /**
     * Fixed by the nested class; value() gives the number PGPHmac.create takes.
     */
    private HashAlgorithm m_hashAlg;

    protected MacSpiImpl(HashAlgorithm hashAlg)
    {
        m_pgpContext = PGPContext.create();
        m_hashAlg = hashAlg;
    }

    @Override
    protected int engineGetMacLength()
    {
        // Asks the native HMAC for the size, so it depends on a prior init.
        return m_pgpHmac.getHMACsize();
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
                    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Closing first keeps one native HMAC per instance; params are never read.
        if (m_pgpHmac != null)
            m_pgpHmac.close();

        m_pgpHmac = PGPHmac.create(m_pgpContext, m_hashAlg.value(), key.getEncoded());
    }

    @Override
    protected void engineUpdate(byte input)
    {
        // A single byte is wrapped in a one-byte array for the array-based native update.
        m_pgpHmac.update(new byte[] { input }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len)
    {
        m_pgpHmac.update(input, offset, len);
    }

    @Override
    protected byte[] engineDoFinal()
    {
        // The native HMAC starts over with the same key after finalizing.
        return m_pgpHmac.finalizeHmac();
    }

    @Override
    protected void engineReset()
    {
        m_pgpHmac.resetHmac();
    }

    public static class HmacMD5 extends MacSpiImpl
    {
        public HmacMD5()
        {
            super(HashAlgorithm.MD5);
        }
    }

    public static class HmacSHA1 extends MacSpiImpl
    {
        public HmacSHA1()
        {
            super(HashAlgorithm.SHA1);
        }
    }

    public static class HmacSHA224 extends MacSpiImpl
    {
        public HmacSHA224()
        {
            super(HashAlgorithm.SHA224);
        }
    }

    public static class HmacSHA256 extends MacSpiImpl
    {
        public HmacSHA256()
        {
            super(HashAlgorithm.SHA256);
        }
    }

    public static class HmacSHA384 extends MacSpiImpl
    {
        public HmacSHA384()
        {
            super(HashAlgorithm.SHA384);
        }
    }

    public static class HmacSHA512 extends MacSpiImpl
    {
        public HmacSHA512()
        {
            super(HashAlgorithm.SHA512);
        }
    }
}

/*
 * Computes message digests for the MessageDigest framework by forwarding each call to one PGPHash
 * made in the constructor with the hash number chosen by the nested class. Unlike the HMAC service
 * it needs no init, so update can begin right after construction.
 */
package com.gallara.csp;

import java.security.MessageDigestSpi;

import com.gallara.csp.SignatureSpiImpl.HashAlgorithm;

/**
 * Message digest service over PGPHash. The nested classes fix the hash; the numbers are those of
 * SignatureSpiImpl.HashAlgorithm.
 */
public class MessageDigestSpiImpl extends MessageDigestSpi
{
    private PGPContext m_pgpContext;
    /**
     * Created once and reused across messages; reset asks it to discard the input so far.
     */
    private PGPHash m_pgpHash;

    protected MessageDigestSpiImpl(HashAlgorithm hashAlg)
    {
        m_pgpContext = PGPContext.create();
        m_pgpHash = PGPHash.create(m_pgpContext, hashAlg.value());
    }

    @Override
    protected int engineGetDigestLength()
    {
        // Reported by the native hash rather than fixed here, so it follows the chosen algorithm.
        return m_pgpHash.getHashsize();
    }

    @Override
    protected void engineUpdate(byte input)
    {
        // Wraps the byte in a one-element array so both update overloads share the native call.
        m_pgpHash.update(new byte[] { input }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len)
    {
        m_pgpHash.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest()
    {
        // The native hash starts over after finalizing, so the next message begins afresh.
        return m_pgpHash.finalizeHash();
    }

    @Override
    protected void engineReset()
    {
        m_pgpHash.resetHash();
    }

    public static class MD5 extends MessageDigestSpiImpl
    {
        public MD5()
        {
            super(HashAlgorithm.MD5);
        }
    }

    public static class SHA1 extends MessageDigestSpiImpl
    {
        public SHA1()
        {
            super(HashAlgorithm.SHA1);
        }
    }

    public static class SHA224 extends MessageDigestSpiImpl
    {
        public SHA224()
        {
            super(HashAlgorithm.SHA224);
        }
    }

    public static class SHA256 extends MessageDigestSpiImpl
    {
        public SHA256()
        {
            super(HashAlgorithm.SHA256);
        }
    }

    public static class SHA384 extends MessageDigestSpiImpl
    {
        public SHA384()
        {
            super(HashAlgorithm.SHA384);
        }
    }

    public static class SHA512 extends MessageDigestSpiImpl
    {
        public SHA512()
        {
            super(HashAlgorithm.SHA512);
        }
    }
}

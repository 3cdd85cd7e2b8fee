/*
 * Holds a native hash handle from the static create and feeds it bytes through direct buffers,
 * which native code can reach by address. Callers pass data with update any number of times, then
 * call finalizeHash; resetHash and getHashsize pass straight to native code. close frees the
 * handle once, with finalize as a fallback.
 */
package com.gallara.csp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PGPHash
{
    private final long m_ceHash;

    private native static PGPHash create(long g_context, int hashType);
    private PGPHash() {
        m_ceHash = 0;
    };
    
    private PGPHash(long m_ceHash) {
        this.m_ceHash = m_ceHash;
    }

    private native void update(long m_ceHash, Buffer p, int len);
    private native byte [] finalizeHash(long m_ceHash);
    private native void resetHash(long m_ceHash);
    private native int getHashsize(long m_ceHash);

    public static PGPHash create(PGPContext context, int hashType)
    {
        return create(context.getNativeID(), hashType);
    };

    public void update(ByteBuffer p)
    {
        // The length passed is p.position(), so p must hold its data from index 0 up to its
        // position, as after put calls without flip.
        update(m_ceHash, p, p.position());
    };

    public void update(byte[] p, int off, int len)
    {
		ByteBuffer buf = ByteBuffer.allocateDirect(len).put(p, off, len);
        update(m_ceHash, buf, len);
    }

    public byte[] finalizeHash()
    {
        return finalizeHash(m_ceHash);
    }

    public void resetHash()
    {
        resetHash(m_ceHash);
    }

    public int getHashsize()
    {
        return getHashsize(m_ceHash);
    }

    private boolean m_closed = false;
    public void close()
    {
        if ( !m_closed ) PGPContext.closeObject(m_ceHash);
        m_closed = true;
    }

    protected void finalize() throws Throwable {
       try {
           close();
       } finally {
           super.finalize();
       }
    };
};

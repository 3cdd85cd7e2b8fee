/*
 * Keyed counterpart of PGPHash. create copies the key into a direct buffer, gets a native handle
 * from createHMAC and records the hash type, which finalizeHmac and getHMACsize send along on each
 * call. Data goes in through update, from a caller's ByteBuffer or a copied array slice, and close
 * frees the handle once with finalize as a fallback.
 */
package com.gallara.csp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PGPHmac
{
    private final long m_ceHash;
    private boolean m_closed;


    private native static PGPHmac createHMAC(long g_context, int hashType, Buffer p);
    private PGPHmac() {
        m_ceHash = 0;
        m_closed = false;
    }

    private PGPHmac(long m_ceHash) {
        this.m_ceHash = m_ceHash;
    }
    private native void updateHMAC(long m_ceHash, Buffer p, int len);
    private native byte [] finalizeHMAC(long m_ceHash, int hashType);
    private native void resetHMAC(long m_ceHash);
    private native int getHMACsize(long m_ceHash, int hashType);

    //
    // The hash type is kept inside the PGPHmac instance
    // because finalizeHMAC() and getHMACsize() require it.
    //
    private int m_hashType;

    public static PGPHmac create(PGPContext context, int hashType, byte[] k)
    {
        PGPHmac h = createHMAC(context.getNativeID(), hashType, ByteBuffer.allocateDirect(k.length).put(k));
        // Set right after createHMAC returns, so an instance from create carries its hash type
        // before any other call.
        h.m_hashType = hashType;
        return h;
    };

    public void update(ByteBuffer p)
    {
        // As in PGPHash, the length is p.position(), so the data must sit from index 0 up to the
        // position.
        updateHMAC(m_ceHash, p, p.position());
    };

    public void update(byte[] p, int off, int len)
    {
		ByteBuffer buf = ByteBuffer.allocateDirect(len).put(p, off, len);
        updateHMAC(m_ceHash, buf, len);
    }

    public byte[] finalizeHmac()
    {
        return finalizeHMAC(m_ceHash, m_hashType);
    }

    public void resetHmac()
    {
        resetHMAC(m_ceHash);
    }

    public int getHMACsize()
    {
        return getHMACsize(m_ceHash, m_hashType);
    }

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

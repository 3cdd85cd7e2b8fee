package com.gallara.csp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Java wrapper over a native cipher handle. Every public call passes m_ceCipher to the matching
 * native method.
 */
public class PGPCipher
{
    private final long m_ceCipher;

    private native static PGPCipher create(long g_context, int alg);
    private PGPCipher() {
        m_ceCipher = 0;
    };
    private PGPCipher(long m_ceCipher) {
        this.m_ceCipher = m_ceCipher;
    }

    private native void setMode(long ccCIPHER, int mode);
    private native void init(long ccCIPHER, byte []key, byte []IV);
    private native int encrypt(long ccCIPHER, Buffer in, int inOff, Buffer out, int outOff, int inLen, int gparam);
    private native int decrypt(long ccCIPHER, Buffer in, int inOff, Buffer out, int outOff, int inLen, int gparam);
    private native int AESWrap(long g_context, Buffer kek, Buffer in, Buffer out, int KEKlen, int inLen, int outLen, int gparam);
    private native int AESUnWrap(long g_context, Buffer kek, Buffer in, Buffer out, int KEKlen, int inLen, int outLen, int gparam);

	public static PGPCipher create(PGPContext context, int alg) {
		return create(context.getNativeID(), alg);
	}

    public void setMode(int mode) {
        setMode(m_ceCipher, mode);
    }

    public void init(byte[] key, byte[] IV) {
        init(m_ceCipher, key, IV);
    }

    public int encrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff, int outLen) {
		// Direct buffers let native code reach the bytes by address. The input buffer holds only
		// in[inOff..inOff+inLen), so native code reads it from 0.
		ByteBuffer outBuf = ByteBuffer.allocateDirect(out.length);
		ByteBuffer inBuf = ByteBuffer.allocateDirect(inLen).put(in, inOff, inLen);
        int res = encrypt(m_ceCipher, inBuf, 0, outBuf, outOff, inLen, outLen);
        // Copies the res bytes written at outOff back into out at outOff. A negative res, or one
        // past the end of out, makes get throw.
        outBuf.get(outOff, out, outOff, res);
        return res;
    }

    public int decrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff, int outLen) {
		ByteBuffer outBuf = ByteBuffer.allocateDirect(out.length);
		ByteBuffer inBuf = ByteBuffer.allocateDirect(inLen).put(in, inOff, inLen);
        int res = decrypt(m_ceCipher, inBuf, 0, outBuf, outOff, inLen, outLen);
        outBuf.get(outOff, out, outOff, res);
        return res;
    }

    public int aeswrap(PGPContext g_context, byte[] KEK, byte[] in, int inOff, byte[] out, int gparam) {
		int inLen = in.length - inOff;
		ByteBuffer kekBuf = ByteBuffer.allocateDirect(KEK.length).put(KEK);
		ByteBuffer inBuf = ByteBuffer.allocateDirect(inLen).put(in, inOff, inLen);
		ByteBuffer outBuf = ByteBuffer.allocateDirect(out.length);
        // The buffer sizes are KEK.length, inLen and out.length. gparam is passed through
        // unchanged.
        int res = AESWrap(g_context.getNativeID(), kekBuf, inBuf, outBuf, KEK.length, inLen, out.length, gparam);
		// As in encrypt, res bytes are copied back, here to the start of out.
		outBuf.get(out, 0, res);
        return res;
    }

    public int aesunwrap(PGPContext g_context, byte[] KEK, byte[] in, int inOff, byte[] out, int gparam) {
		int inLen = in.length - inOff;
		ByteBuffer kekBuf = ByteBuffer.allocateDirect(KEK.length).put(KEK);
		ByteBuffer inBuf = ByteBuffer.allocateDirect(inLen).put(in, inOff, inLen);
		ByteBuffer outBuf = ByteBuffer.allocateDirect(out.length);
        int res = AESUnWrap(g_context.getNativeID(), kekBuf, inBuf, outBuf, KEK.length, inLen, out.length, gparam);
		outBuf.get(out, 0, res);
        return res;

    }

    private boolean m_closed = false;
    public void close()  {
        // The flag makes close idempotent, so a close followed by finalize releases the native
        // handle once.
        if ( !m_closed ) PGPContext.closeObject(m_ceCipher);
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

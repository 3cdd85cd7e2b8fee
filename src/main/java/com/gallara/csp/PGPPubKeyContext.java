/*
 * Wraps a native public-key context handle, made by generating an EC or RSA key or by decoding
 * X.509 or PKCS#8 bytes. Each factory then stores the key size in bits, which the encoding calls
 * pass back to native code. Encrypt, decrypt, sign and verify all go through publicKeyOperation:
 * they copy arrays into direct buffers and tell the operation apart by a PublicKeyOperation
 * number. The key wrapper classes read encodings and parameters from an instance, and close frees
 * its handle once.
 */
package com.gallara.csp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PGPPubKeyContext
{
    private final long m_pubkeyContextID;
    /**
     * Both constructors set this to true, and no method here changes it.
     */
    private boolean m_Private;
    private int m_Bits;
    private byte[][] m_Params;
    
    //Public key related operations
    protected enum PublicKeyOperation {
    	/**
    	 * Each constant's value is the operation number handed to publicKeyOperation.
    	 */
    	SIGN(1), VERIFY(2), ENCRYPT(3), DECRYPT(4);
    	
    	private final int m_value;

    	PublicKeyOperation(int value) {
    	    m_value = value;
    	}

    	public final int value() {
    	  return m_value;
    	}
    }

    private PGPPubKeyContext() {
        m_Private = true;
        m_Bits = 0;
        m_pubkeyContextID = 0;
    };
    private PGPPubKeyContext(long g_pubkeyID) {
        m_Private = true;
        m_Bits = 0;
        m_pubkeyContextID = g_pubkeyID;
    }

    private native static PGPPubKeyContext generateKeyNative(long ContextID,
                                                           int cbKeyBits,
                                                           int alg,
                                                           Buffer param);

    

    private native static PGPPubKeyContext decodePubKeyBufferNative(long ContextID,
            int type, Buffer buffer);

    private native byte[] getPKCS8PrivateKeyNative(long ctx, int KeyBits);

    private native byte[] getSubjectKeyInfoNative(long ctx, int KeyBits);

    private native byte[] ECDH_ComputekeyNative(long lThis, long lPeerKey);

    private native int publicKeyOperation(long g_pubkeyContextID, Buffer pbFrom, int fromOff, Buffer pbTo, int toOff, int inLen, int alg, int operationId);

    private native int getPublicKeyBitSize(long g_pubkeyContextID);

    final long getNativeID() {
        return m_pubkeyContextID;
    }

    public static PGPPubKeyContext GenerateEC(PGPContext context, int cbKeyBits, byte[] param) {
        // Passes algorithm id 18 and copies param into a direct buffer; param must not be null,
        // since its length is read.
        PGPPubKeyContext ctx=generateKeyNative(context.getNativeID(),
                                        cbKeyBits,
                                        18,
                                        ByteBuffer.allocateDirect(param.length).put(param));
        ctx.m_Bits = cbKeyBits;
        return ctx;
    }

    public static PGPPubKeyContext GenerateRSA(
            PGPContext context,
            int cbKeyBits) {
        // RSA generation passes no parameter buffer, only the bit size and the RSA id from
        // SignatureSpiImpl.
        PGPPubKeyContext ctx= generateKeyNative(context.getNativeID(),
                                        cbKeyBits,
                                        SignatureSpiImpl.PublicAlgorithm.RSA.value(),
                                        null);
        ctx.m_Bits = cbKeyBits;
		return ctx;
    }

  
    public static PGPPubKeyContext GenerateKeyFromX509(
    		PGPContext context,
    		byte[] der) {
        PGPPubKeyContext ctx;
		// A null input returns null before any native call.
		if (der == null) {
            return null;
        }
		// Type 0 is passed here and 1 in GenerateKeyFromPKCS8. On success the bit size is read
		// back from the native key, since the caller supplies none.
		ctx = decodePubKeyBufferNative(context.getNativeID(), 0, ByteBuffer.allocateDirect(der.length).put(der));
        if (ctx != null) {
            ctx.m_Bits = ctx.getPublicKeyBitSize(ctx.m_pubkeyContextID);
        }
        return ctx;
    }

    public static PGPPubKeyContext GenerateKeyFromPKCS8(PGPContext context, byte[] der) {
		PGPPubKeyContext ctx;
        if (der == null) {
            return null;
        }
        ctx = decodePubKeyBufferNative(context.getNativeID(), 1, ByteBuffer.allocateDirect(der.length).put(der));
		if(ctx != null){
            ctx.m_Bits = ctx.getPublicKeyBitSize(ctx.m_pubkeyContextID);
		}
		return ctx;
    }

    public byte[] GetPKCS8PrivateKey() {
        return getPKCS8PrivateKeyNative(m_pubkeyContextID, m_Bits);
    }

    public byte[] GetSubjectKeyInfo() {
        return getSubjectKeyInfoNative(m_pubkeyContextID, m_Bits);
    }

    public byte[] ECDH_Computekey(PGPPubKeyContext peerKey)
    {
        // The peer's handle is read straight from its field, so peerKey must not be null.
        return ECDH_ComputekeyNative(this.m_pubkeyContextID, peerKey.m_pubkeyContextID);
    }

    /**
     * Slots 0 to 4 are accepted. An index of 5 or more throws, a negative index throws from the
     * array access, and a slot left null throws as unset.
     */
    public byte[] getParam(int par)
    {
        if(par >= 5)
        {
            throw new UnsupportedOperationException("Wrong param number");
        }

        if(m_Params[par] == null)
        {
            throw new UnsupportedOperationException("Parameter is not set");
        }

        return m_Params[par];
    }

    public boolean isPrivate()
    {
        return m_Private;
    }

    public int getKeySize()
    {
        // Rounds up: 2048 bits give 256 bytes, and 521 bits give 66.
        return (m_Bits + 7) / 8; // Convert from bit mode to byte mode
    }

    public void encrypt(byte[]in, int inOff, int inLen, 
    					byte[]out, int outOff, int padding)
    {
		// As in PGPCipher, the input buffer holds only in[inOff..inOff+inLen).
		ByteBuffer outBuf = ByteBuffer.allocateDirect(out.length);
		ByteBuffer inBuf = ByteBuffer.allocateDirect(inLen).put(in, inOff, inLen);
		// The result count is used only to copy bytes back; encrypt returns nothing to the caller.
		int res = publicKeyOperation(m_pubkeyContextID, inBuf, 0, outBuf, outOff, inLen, padding, PublicKeyOperation.ENCRYPT.value());
		// Only the res bytes the native call wrote at outOff reach out.
		outBuf.get(outOff, out, outOff, res);
    }

    public int decrypt(byte[]in, int inOff, int inLen, 
    					byte[]out, int outOff, int padding)
    {
		ByteBuffer outBuf = ByteBuffer.allocateDirect(out.length);
		ByteBuffer inBuf = ByteBuffer.allocateDirect(inLen).put(in, inOff, inLen);
		int res = publicKeyOperation(m_pubkeyContextID, inBuf, 0, 
								   outBuf, outOff, inLen, padding, PublicKeyOperation.DECRYPT.value());
		// Only the res bytes written at outOff reach out. The rest of out keeps its earlier values.
		outBuf.get(outOff, out, outOff, res);
        return res;
    }

    
    public int sign(byte[]in, int inOff, int inLen, 
    				byte[]out, int outOff, int padding)
    {
		ByteBuffer outBuf = ByteBuffer.allocateDirect(out.length);
		// Unlike encrypt, the whole of in is copied and inOff is passed on, so the native side
		// starts reading at inOff.
		ByteBuffer inBuf = ByteBuffer.allocateDirect(in.length).put(in);
		int ret = publicKeyOperation(m_pubkeyContextID, inBuf, inOff, 
								   outBuf, outOff, inLen, padding, PublicKeyOperation.SIGN.value());

		// As in encrypt, only the ret bytes written at outOff are copied back.
		outBuf.get(outOff, out, outOff, ret);

		return ret;
    };

    public int verify(byte[]inDgst, int inDgstOff, int inDgstLen, byte[]inDgstSig, int inDgstSigOff)
    {
		ByteBuffer inDgstBuf = ByteBuffer.allocateDirect(inDgst.length).put(inDgst);
		ByteBuffer inDgstSigBuf = ByteBuffer.allocateDirect(inDgstSig.length).put(inDgstSig);
		
        // The signature buffer goes in the source position and the digest in the destination
        // position, with padding 0. The native result is returned unchanged.
        return publicKeyOperation
            (m_pubkeyContextID,
             
             inDgstSigBuf, inDgstSigOff, 
             inDgstBuf, inDgstOff, 
             inDgstLen, 0,
             PublicKeyOperation.VERIFY.value());
    };

    private boolean m_closed = false;
    public void close()  {
        // m_closed keeps repeated calls, including the one from finalize, from freeing the handle
        // twice.
        if ( !m_closed ) PGPContext.closeObject(m_pubkeyContextID);
        m_closed = true;
    };
    protected void finalize() throws Throwable {
       try {
           close();
       } finally {
           super.finalize();
       }
    }
};

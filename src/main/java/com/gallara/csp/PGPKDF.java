/*
 * Derives key bytes from a password. CreateKDF encodes the password as UTF-8, copies salt and
 * password into direct buffers, and returns the byte array that the native createKDF builds from
 * the context, KDF type and iteration count. close and finalize follow the pattern of the other
 * handle classes.
 */
package com.gallara.csp;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class PGPKDF
{
    private final long m_ceKDF;
    private int m_kdfType;

    private native static byte[] createKDF(long g_context,
                                             int kdfType, int iterations,
                                             Buffer salt, Buffer passphrase, int keysizebyte);

    public PGPKDF()
    {
        m_ceKDF = 0;
    }
    private PGPKDF(long m_ceKDF) {
        this.m_ceKDF = m_ceKDF;
    }


	
	public byte[] CreateKDF(PGPContext context, int kdfType, int iterations, byte[] salt, char[] password, int keysizebit)
	{
        // Rounds bits up to whole bytes: 256 bits give 32, and 257 give 33.
        int keysizebyte = (keysizebit + 7) / 8;

		ByteBuffer encoded = Charset.forName("UTF-8").encode(CharBuffer.wrap(password));
		// The encoder's backing array can be longer than its output, so only the first limit bytes
		// are kept.
		byte[] passwordBytes = Arrays.copyOf(encoded.array(), encoded.limit());

        return createKDF(context.getNativeID(),
                          kdfType, iterations,
                          ByteBuffer.allocateDirect(salt.length).put(salt),
                          ByteBuffer.allocateDirect(passwordBytes.length).put(passwordBytes),
                          keysizebyte);
    }

    private boolean m_closed = false;
    public void close()
    {
        if ( !m_closed ) PGPContext.closeObject(m_ceKDF);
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

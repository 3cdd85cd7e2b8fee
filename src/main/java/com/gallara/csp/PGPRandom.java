/*
 * Each instance opens its own native context at construction and closes it in finalize. Random
 * bytes and seed material pass through direct buffers.
 */
package com.gallara.csp;

import java.nio.ByteBuffer;

public class PGPRandom {
	private PGPContext m_pgpContext = PGPContext.create();

	protected void finalize() throws Throwable {
		try {
			m_pgpContext.close();
		} finally {
			super.finalize();
		}
	};

	private native int getRandomBytes(long ctx,
											ByteBuffer  buf,
											int size, 
											int isSecure);

	private native int addSeed(long ctx, ByteBuffer buf, int size);

	public int getRandomBytes(byte[] out, boolean isSecure)
	{
		ByteBuffer output = ByteBuffer.allocateDirect(out.length);
		int ret = getRandomBytes(m_pgpContext.getNativeID(), output, out.length, isSecure ? 1 : 0);
		// out is filled only when the native call returns 0; on any other result out is left
		// unchanged and that code is returned.
		if(ret == 0)
			output.get(out);
		return ret;
	}

	public int addSeed(byte[] seed)
	{
		return addSeed(m_pgpContext.getNativeID(), ByteBuffer.allocateDirect(seed.length).put(seed), seed.length);
	}

}

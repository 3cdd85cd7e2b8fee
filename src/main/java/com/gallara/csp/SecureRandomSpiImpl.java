package com.gallara.csp;

import java.security.ProviderException;
import java.security.SecureRandomSpi;

public class SecureRandomSpiImpl extends SecureRandomSpi {
	private static final long serialVersionUID = 1L;
	private PGPRandom m_random;
	
	public SecureRandomSpiImpl()
	{
		m_random = new PGPRandom();
	}

	@Override
	public void engineSetSeed(byte[] seed) {
		int result = m_random.addSeed(seed);
		if (result != 0)
			System.err.format("RNG Add Seed failed with code %d", result);
	}

	@Override
	public void engineNextBytes(byte[] bytes) {
		// Pass false here and true for seed generation. A nonzero result throws, so the caller
		// never takes the array as it was left for random bytes.
		int result = m_random.getRandomBytes(bytes, false);
		if (result != 0)
			throw new ProviderException(String.format("RNG Get Bytes failed with code %d", result));
	}

	@Override
	public byte[] engineGenerateSeed(int seedLen) {
		byte[] randomSeed = new byte[seedLen]; // Initializes to zeros
		int result = m_random.getRandomBytes(randomSeed, true);
		if (result != 0)
			throw new ProviderException(String.format("RNG Get Bytes failed with code %d", result));
		return randomSeed;
	}
}

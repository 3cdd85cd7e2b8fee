package com.gallara.csp;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * RSAPrivateKey view over a native key context. The modulus and the private exponent are read from
 * the context's parameter slots.
 */
public class PGPRSAPrivateKey implements RSAPrivateKey {
	private static final long serialVersionUID = 5187144804936595022L;

	protected PGPPubKeyContext m_PubkeyContext;
	protected BigInteger m_Modulus,
						m_PrivateExponent;

	PGPRSAPrivateKey(PGPPubKeyContext pPubKey) {
		m_PubkeyContext = pPubKey;
	}

	public PGPPubKeyContext getPGPPubKeyContext(){
		return m_PubkeyContext;
	}
	
	@Override
	final public BigInteger getPrivateExponent() {
		BigInteger bigBuf;
		// Slot 2 is read as the private exponent, an unsigned big-endian magnitude.
		bigBuf = new BigInteger(1, m_PubkeyContext.getParam(2));
		if(bigBuf != null)
		{
			m_PrivateExponent = bigBuf;
			return m_PrivateExponent;
		}
		throw new UnsupportedOperationException("private exponent cannot be extracted");
	}

	@Override
	final public BigInteger getModulus() {
		BigInteger bigBuf;
		// Slot 0 holds the modulus. A missing slot fails inside getParam with
		// UnsupportedOperationException.
		bigBuf = new BigInteger(1, m_PubkeyContext.getParam(0));
		if(bigBuf != null)
		{
			m_Modulus = bigBuf;
			return m_Modulus;
		}

		throw new UnsupportedOperationException("modulus cannot be extracted");
	}

	@Override
	final public byte[] getEncoded() {
		// A null context gives a null encoding. Otherwise the native PKCS#8 bytes are returned.
		if(m_PubkeyContext == null) {
			return null;
		} else {
			return m_PubkeyContext.GetPKCS8PrivateKey();
		}
	}

	@Override
	final public String getFormat() {
		return "PKCS#8";
	}

	@Override
	final public String getAlgorithm() {
		return "RSA";
	}
};

/*
 * Presents a native key context as an RSAPrivateKey. The modulus and private exponent are rebuilt
 * on each call from parameter slots 0 and 2 and stored in the fields. getEncoded fetches the
 * PKCS#8 encoding from the context.
 */
package com.gallara.csp;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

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
		// Slot 2 is read as the private exponent, an unsigned big-endian magnitude.
		m_PrivateExponent = new BigInteger(1, m_PubkeyContext.getParam(2));
		return m_PrivateExponent;
	}

	@Override
	final public BigInteger getModulus() {
		// The bytes are read as an unsigned magnitude, so a leading high bit does not make the
		// modulus negative; an unset slot makes getParam throw.
		m_Modulus = new BigInteger(1, m_PubkeyContext.getParam(0));
		return m_Modulus;
	}

	@Override
	final public byte[] getEncoded() {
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

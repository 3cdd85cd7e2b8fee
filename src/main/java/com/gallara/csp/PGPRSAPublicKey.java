/*
 * Presents a native key context as an RSAPublicKey that carries only its X.509 encoding, fetched
 * from the context on each getEncoded call; the exponent and modulus getters return null.
 */
package com.gallara.csp;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class PGPRSAPublicKey implements RSAPublicKey {

	private static final long serialVersionUID = -8727434096241101194L;

	protected PGPPubKeyContext m_PubkeyContext;
	PGPRSAPublicKey(PGPPubKeyContext pPubKey) {
		m_PubkeyContext = pPubKey;
	}

	public PGPPubKeyContext getPGPPubKeyContext(){
		return m_PubkeyContext;
	}

	@Override
	final public BigInteger getPublicExponent() {
		return null;
	}

	@Override
	final public BigInteger getModulus() {
		return null;
	}

	@Override
	final public byte[] getEncoded() {
		// A key built with a null context has no encoding and returns null.
		if(m_PubkeyContext == null) {
			return null;
		} else {
			return m_PubkeyContext.GetSubjectKeyInfo();
		}
	}

	@Override
	final public String getFormat() {
		return "X.509";
	}

	@Override
	final public String getAlgorithm() {
		return "RSA";
	}	
};

package com.gallara.csp;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * Presents a native key context as an ECPrivateKey whose only real data is the PKCS#8 encoding
 * fetched from that context; getS and getParams return null.
 */
public class PGPECPrivateKey implements ECPrivateKey {
	private static final long serialVersionUID = -7896394956925609184L;
	protected PGPPubKeyContext m_PubkeyContext;

	PGPECPrivateKey(PGPPubKeyContext pubkeyContext) {
		m_PubkeyContext = pubkeyContext;
	};

	public PGPPubKeyContext getPGPPubKeyContext() {
		return m_PubkeyContext;
	};

	final public BigInteger getS() { return null; };
	final public ECParameterSpec getParams() { return null; };


	@Override
	final public byte[] getEncoded() { 
		// A key built with a null context has no encoding, so null is returned without calling
		// into it.
		if(m_PubkeyContext == null) return null;
		else return m_PubkeyContext.GetPKCS8PrivateKey(); 
	};
	
	@Override
	final public String getFormat() {
		return "PKCS#8";
	}

	@Override
	final public String getAlgorithm() {
		return "ECC";
	}

};

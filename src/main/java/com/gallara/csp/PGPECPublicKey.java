package com.gallara.csp;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Presents a native key context as an ECPublicKey whose only real data is the X.509
 * SubjectPublicKeyInfo encoding fetched from that context; getW and getParams return null.
 */
public class PGPECPublicKey implements ECPublicKey {
	private static final long serialVersionUID = -3314988629879632826L;

	protected PGPPubKeyContext m_PubkeyContext;

	PGPECPublicKey(PGPPubKeyContext pubkeyContext) {
		m_PubkeyContext = pubkeyContext;
	}

	public PGPPubKeyContext getPGPPubKeyContext() {
		return m_PubkeyContext;
	}

	@Override
	final public ECPoint getW() {
		return null;
	}

	@Override
	final public ECParameterSpec getParams() {
		return null;
	}

	@Override
	final public byte[] getEncoded() {
		// Each call asks the context for a fresh encoding; a null context yields null.
		if (m_PubkeyContext == null)
			return null;
		else
			return m_PubkeyContext.GetSubjectKeyInfo();
	}

	@Override
	final public String getFormat() {
		return "X.509";
	}
	
	@Override
	final public String getAlgorithm(){
		return "ECC";
	}
};

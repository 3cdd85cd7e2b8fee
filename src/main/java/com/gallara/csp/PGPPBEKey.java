package com.gallara.csp;

import java.util.Arrays;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * Holds derived key bytes together with the PBEKeySpec they came from. Password, salt and
 * iteration count are read from that spec, and the algorithm name is the one given at
 * construction.
 */
public class PGPPBEKey implements PBEKey {
	private static final long serialVersionUID = -1430015993304333921L;

	PGPPBEKey(String algorithm, PBEKeySpec pbeSpec, byte[] key) {
		m_Algorithm = algorithm;
		m_pbeSpec = pbeSpec;
		m_key = key;
	};

	@Override
	public String getAlgorithm() {
		return m_Algorithm;
	};

	@Override
	public String getFormat() {
		return "RAW";
	};

	@Override
	public byte[] getEncoded() {
		// Returns a copy, so callers cannot change the stored key.
		return m_key.clone();
	};

	@Override
	public char[] getPassword() {
		return m_pbeSpec.getPassword();
	}

	@Override
	public byte[] getSalt() {
		return m_pbeSpec.getSalt();
	}

	@Override
	public int getIterationCount() {
		return m_pbeSpec.getIterationCount();
	}

	String m_Algorithm;
	PBEKeySpec m_pbeSpec;
	byte[] m_key;
	
	protected void finalize() throws Throwable {
       try {
    	   if (m_key != null)
    	   {
    		   // Zero-fills the key bytes before dropping the reference.
    		   Arrays.fill(m_key, (byte) 0);
    		   m_key = null;
    	   }
       } finally {
           super.finalize();
       }
    };

};

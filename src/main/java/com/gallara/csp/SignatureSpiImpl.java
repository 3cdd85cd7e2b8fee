/*
 * Implements the JCA Signature engine for RSA and ECDSA. Data is hashed in a PGPHash and the
 * digest is signed or checked by the PGPPubKeyContext taken from the key. The constructor creates
 * the context and the hash for the chosen algorithm. initSign or initVerify then takes the key's
 * context and resets the hash, update calls feed the hash, and sign or verify finalizes the hash
 * and hands the digest to the key context. Each nested class fixes one hash algorithm and is
 * registered by the provider. After resetCipher the hash is null and nothing here creates it
 * again, so later init calls throw.
 */
package com.gallara.csp;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

public class SignatureSpiImpl extends SignatureSpi {
	/**
	 * Numeric codes passed to PGPHash.create to choose the digest.
	 */
	protected enum HashAlgorithm
	{
		MD5(1),
		SHA1(2),
		SHA256(8),
		SHA384(9),
		SHA512(10),
		SHA224(11);
		
		private final int m_value;
		
		HashAlgorithm(int value) { m_value = value; }
		
		public final int value() { return m_value; }
	};
	
	protected enum PublicAlgorithm
	{
		RSA(1),
		DSA(17),
		ECDSA(19);
		
		private final int m_value;
		
		PublicAlgorithm(int value) { m_value = value; }
		
		public final int value() { return m_value; }
	};
	
	// PGP related member variables
	private PGPContext m_pgpContext;
	/**
	 * This is null when PGPContext.create failed or after resetCipher. Most methods throw on null,
	 * but the ByteBuffer update returns without doing anything.
	 */
	private PGPHash m_pgpHash;
    /**
     * Set by whichever of initSign or initVerify ran last.
     */
    protected PGPPubKeyContext m_PubkeyContext;
    /**
     * Length of the array that engineSign() allocates. For RSA it equals the context's key size;
     * for EC it is twice that, so a key size of 32 gives a 64-byte buffer. Only initSign sets it.
     */
    private int m_SigSize;
    
    private SecureRandom m_Random;
    protected SecureRandom appRandom;
    int doFinal;
	
	/**
	 * If the context cannot be created the hash stays null, and the failure surfaces later as an
	 * InvalidKeyException from init.
	 */
	protected SignatureSpiImpl(HashAlgorithm hashAlg)
	{	
		m_pgpContext = PGPContext.create();
		if (m_pgpContext != null)
			m_pgpHash = PGPHash.create(m_pgpContext, hashAlg.value());
	}
	
	/**
	 * Clears the hash and the key context, so sign, verify and update all fail their null checks
	 * until new state is set.
	 */
	protected void resetCipher()
	{
		m_pgpHash = null;
		m_PubkeyContext = null;
		doFinal = 0;
	}

	/**
	 * No parameters are supported, so both getters return null.
	 */
	@Override
	@Deprecated
	protected Object engineGetParameter(String param) {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * The key is checked before the hash, so an unsupported key is reported even when the hash is
	 * missing. Resetting the hash discards any data fed before init.
	 */
	@Override
	protected void engineInitSign(PrivateKey privKey) throws InvalidKeyException {
		if (privKey instanceof PGPRSAPrivateKey)
        {
            m_PubkeyContext = ((PGPRSAPrivateKey)privKey).getPGPPubKeyContext();
            if (m_PubkeyContext == null)
                throw new InvalidKeyException("PGPPubKeyContext returned null");
            else
                m_SigSize = m_PubkeyContext.getKeySize();
        }
        else if (privKey instanceof PGPECPrivateKey)
        {
            m_PubkeyContext = ((PGPECPrivateKey)privKey).getPGPPubKeyContext();
            if (m_PubkeyContext == null)
                throw new InvalidKeyException("PGPPubKeyContext returned null");
            else
                m_SigSize = m_PubkeyContext.getKeySize() * 2;
        }
        else
            throw new InvalidKeyException("Only PGPRSAPrivateKey or PGPECPrivateKey are supported");
        
		
		if (m_pgpHash == null)
			throw new InvalidKeyException("PGPHash context is null");
		else
			m_pgpHash.resetHash();

	}

	/**
	 * The random source is stored and everything else is delegated to the one-argument form.
	 */
	@Override
	protected void engineInitSign(PrivateKey privKey, SecureRandom random)
			throws InvalidKeyException {
		m_Random = random;
		engineInitSign(privKey);
	}

	/**
	 * Verification never sets m_SigSize, because only signing allocates a buffer.
	 */
	@Override
	protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
		if (pubKey instanceof PGPRSAPublicKey)
        {
            m_PubkeyContext = ((PGPRSAPublicKey)pubKey).getPGPPubKeyContext();
            if (m_PubkeyContext == null)
                throw new InvalidKeyException("PGPPubKeyContext returned null");
        }
        else if (pubKey instanceof PGPECPublicKey)
        {
            m_PubkeyContext = ((PGPECPublicKey)pubKey).getPGPPubKeyContext();
            if (m_PubkeyContext == null)
                throw new InvalidKeyException("PGPPubKeyContext returned null");
        }
        else
            throw new InvalidKeyException("Only PGPRSAPublicKey or PGPECPublicKey are supported");
        
         
		if (m_pgpHash == null)
			throw new InvalidKeyException("PGPHash context is null");
		else
			m_pgpHash.resetHash();

	}

	/**
	 * Parameter settings are ignored without any error.
	 */
	@Override
	@Deprecated
	protected void engineSetParameter(String arg0, Object arg1) {
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec param) {
	}

	/**
	 * The array is returned at the full m_SigSize length. The byte count from the inner call is
	 * only tested against zero.
	 */
	@Override
	protected byte[] engineSign() throws SignatureException {

        if (m_PubkeyContext == null)
            throw new SignatureException("m_Pubkey context is null");
 
        byte[] signature = new byte[m_SigSize];
        
        if (engineSign(signature,0, signature.length) == 0)
            throw new SignatureException("Sign operation failed");

		return signature;
	}

	/**
	 * offset plus len must fit in outBuf. For example, with length 64, offset 10 and len 60, 64 -
	 * 10 = 54 < 60, so it throws.
	 */
	@Override
	protected int engineSign(byte[] outBuf, int offset, int len)
			throws SignatureException {
		if ((outBuf.length - offset) < len)
			throw new SignatureException("Buffer too short to hold encrypted data");
		
		if (m_pgpHash == null)
			throw new SignatureException("PGPHash context is null");
		else if (m_PubkeyContext == null)
			throw new SignatureException("m_Pubkey context is null");
			  
		byte[] hashedData = m_pgpHash.finalizeHash();
	    
        return m_PubkeyContext.sign(hashedData, 0, hashedData.length, outBuf, offset, 0);
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		if (m_pgpHash == null)
			throw new SignatureException("PGPHash context is null");
		
		// A single byte is wrapped in a one-element array so it takes the same path as a block
		// update.
		m_pgpHash.update(new byte[] { b }, 0, 1);

	}

	@Override
	protected void engineUpdate(byte[] data, int off, int len)
			throws SignatureException {
		// The same bounds rule as in signing: off plus len must not pass the array's end.
		if ((data.length - off) < len)
			throw new SignatureException("wrong size");
		
		if (m_pgpHash == null)
			throw new SignatureException("PGPHash context is null");
		
			m_pgpHash.update(data, off, len);

	}

	@Override
	protected void engineUpdate(ByteBuffer input) {
		if (m_pgpHash == null)
			return;
		
		// PGPHash hashes a direct buffer up to its position, so a direct copy of the caller's
		// remaining bytes, heap or direct, signs exactly those and consumes them.
		m_pgpHash.update(ByteBuffer.allocateDirect(input.remaining()).put(input));
		return;
	}

	/**
	 * A zero result from the key context means the signature matched. Any other result gives false
	 * rather than an exception.
	 */
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		
		if (m_pgpHash == null)
			throw new SignatureException("PGPHash context is null");
		
		// The digest length is taken from getHashsize, not from the array that finalizeHash
		// returns.
		if(m_PubkeyContext.verify(m_pgpHash.finalizeHash(),0,m_pgpHash.getHashsize(),sigBytes, 0) == 0)
			return true;
		else
			return false;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes, int offset, int length)
			throws SignatureException {
		
		if (m_pgpHash == null)
			throw new SignatureException("PGPHash context is null");
		
		// The context reads the signature from offset to the array's end, so the array ends at
		// offset + length.
		if(m_PubkeyContext.verify(m_pgpHash.finalizeHash(),0,m_pgpHash.getHashsize(),Arrays.copyOf(sigBytes, offset + length),offset) == 0)
			return true;
		
		
		return false;
	}
	
	/**
	 * Registered under both the "RSAwithSHA256" and "SHA256withRSA" name forms.
	 */
	public static class RSA extends SignatureSpiImpl
	{
		protected RSA(HashAlgorithm hashAlg) {
			super(hashAlg);
		}
		public static class MD5 extends RSA{
			public MD5() {
				super(HashAlgorithm.MD5);
			}
		}
		public static class SHA1 extends RSA{
			public SHA1() {
				super(HashAlgorithm.SHA1);
			}
		}
		public static class SHA224 extends RSA{
			public SHA224() {
				super(HashAlgorithm.SHA224);
			}
		}
		public static class SHA256 extends RSA{
			public SHA256() {
				super(HashAlgorithm.SHA256);
			}
		}
		public static class SHA384 extends RSA{
			public SHA384() {
				super(HashAlgorithm.SHA384);
			}
		}
		public static class SHA512 extends RSA{
			public SHA512() {
				super(HashAlgorithm.SHA512);
			}
		}
	}
	
	/**
	 * Unlike RSA, ECDSA has no MD5 variant.
	 */
	public static class ECDSA extends SignatureSpiImpl
	{
		protected ECDSA(HashAlgorithm hashAlg) {
			super(hashAlg);
		}
		public static class SHA1 extends ECDSA{
			public SHA1() {
				super(HashAlgorithm.SHA1);
			}
		}
		public static class SHA224 extends ECDSA{
			public SHA224() {
				super(HashAlgorithm.SHA224);
			}
		}
		public static class SHA256 extends ECDSA{
			public SHA256() {
				super(HashAlgorithm.SHA256);
			}
		}
		public static class SHA384 extends ECDSA{
			public SHA384() {
				super(HashAlgorithm.SHA384);
			}
		}
		public static class SHA512 extends ECDSA{
			public SHA512() {
				super(HashAlgorithm.SHA512);
			}
		}
	}
}

/*
 * Supplies PBKDF2 password-based key derivation to the JCA SecretKeyFactory framework for HMAC
 * with SHA-1, SHA-256 and SHA-384. The constructor turns the algorithm name into a KDFType, and
 * its numeric code goes to PGPKDF.CreateKDF along with the iteration count, salt, password and key
 * length from a PBEKeySpec. The derived bytes come back wrapped in a PGPPBEKey that keeps the name
 * and the spec, which engineGetKeySpec later turns back into a PBEKeySpec. The public nested
 * subclasses fix the name, so the provider can build each one through its no-argument constructor.
 */
package com.gallara.csp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

public class SecretKeyFactorySpiImpl extends SecretKeyFactorySpi {
	/**
	 * Numeric codes handed to CreateKDF. The constructor is the only place that sets the type, and
	 * it picks only PBKDF, PBKDF_SHA2 or HMAC_SHA384, so PGP and PGP16 are never chosen here.
	 */
	protected enum  KDFType { 
		PGP(1),
		PGP16(2),
		PBKDF(3),
		PBKDF_SHA2(4),
		HMAC_SHA384(10);
	
	    private final int m_value;

    	KDFType(int value) { m_value = value;}
    
		public final int value() { return m_value; }
	 }

    /**
     * Both fields are set once in the constructor and only read afterwards.
     */
    private String m_algString;
    private KDFType m_kdfType;

    /**
     * The match is exact and case-sensitive: "PBKDF2WithHmacSHA256" gives PBKDF_SHA2, so code 4
     * reaches CreateKDF, while "pbkdf2withhmacsha256" throws NoSuchAlgorithmException. A null name
     * throws NullPointerException from equals.
     */
    protected SecretKeyFactorySpiImpl(String algString) throws NoSuchAlgorithmException {
        if(algString.equals("PBKDF2WithHmacSHA256")) {
            m_kdfType = KDFType.PBKDF_SHA2;
        } else if(algString.equals("PBKDF2WithHmacSHA384")) {
            m_kdfType = KDFType.HMAC_SHA384;
        } else if(algString.equals("PBKDF2WithHmacSHA1")) {
            m_kdfType = KDFType.PBKDF;
        } else {
            throw new NoSuchAlgorithmException("Unknown algorithm");
        }
        this.m_algString = algString;
    }
    
 
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
                    throws InvalidKeySpecException {
        // instanceof is false for null, so a null spec is also rejected here.
        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException("Invalid key spec");
        }
        
        PBEKeySpec pbeKeySpec = (PBEKeySpec)keySpec;
        // A new context is created on every call and is never shared between derivations.
        PGPContext pgpContext = PGPContext.create();
        if(pgpContext ==null) {
            throw new InvalidKeySpecException("PGPContext is null");
        }
        
        PGPKDF pgpKDF = new PGPKDF();

        // The key length is passed unchanged from the spec, and PBEKeySpec reports 0 when none was
        // given.
        byte[] key = pgpKDF.CreateKDF(pgpContext, m_kdfType.value(),
                                pbeKeySpec.getIterationCount(), 
                                pbeKeySpec.getSalt(), 
                                pbeKeySpec.getPassword(), 
                                pbeKeySpec.getKeyLength());

        // The key carries the original spec, so the password, salt and count can be read back from
        // it.
        return new PGPPBEKey(m_algString, pbeKeySpec, key);
    }

 
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)
                    throws InvalidKeySpecException {
        if (!(key instanceof PBEKey)) {
            throw new InvalidKeySpecException("Invalid key ");
        }
        
        // The class must be PBEKeySpec or a subclass of it, and a null class is refused before
        // isAssignableFrom is called on it.
        if ((keySpec == null) || 
                !(PBEKeySpec.class.isAssignableFrom(keySpec))) {
            throw new InvalidKeySpecException("Invalid key spec");
        }
        
        PBEKey pbeKey = (PBEKey)key;
        // PBEKeySpec gives the key length in bits, as generateSecret reads it.
        return new PBEKeySpec(pbeKey.getPassword(), 
                                        pbeKey.getSalt(), 
                                        pbeKey.getIterationCount(), 
                                        pbeKey.getEncoded().length * 8);
     }

    
    @Override
    protected SecretKey engineTranslateKey(SecretKey secretKey)
                    throws InvalidKeyException {
        // The null test comes first, so getAlgorithm is never called on null. Unlike the
        // constructor, names are compared case-insensitively here, and the key's format must be
        // RAW.
        if ((secretKey == null) || 
                 ((!secretKey.getAlgorithm().equalsIgnoreCase("PBKDF2WithHmacSHA1"))&&
                 (!secretKey.getAlgorithm().equalsIgnoreCase("PBKDF2WithHmacSHA256"))&&
                 (!secretKey.getAlgorithm().equalsIgnoreCase("PBKDF2WithHmacSHA384")))||
                 (!secretKey.getFormat().equalsIgnoreCase("RAW"))){
            throw new InvalidKeyException("Invalid key algorithm");
        }
            
        // A key already of this provider's type is returned unchanged.
        if (secretKey instanceof PGPPBEKey) {
            return secretKey;
        } else if (secretKey instanceof PBEKey) {
            PBEKey pbeKey = (PBEKey)secretKey;
            PBEKeySpec pbeKeySpec = new PBEKeySpec(pbeKey.getPassword(), 
                                            pbeKey.getSalt(), 
                                            pbeKey.getIterationCount(), 
                                            pbeKey.getEncoded().length);
            return new PGPPBEKey(secretKey.getAlgorithm(), pbeKeySpec,
                    pbeKey.getEncoded());
        }
        
        // Reached by keys that pass the name and format test but are not PBEKey instances.
        throw new InvalidKeyException("Invalid key algorithm");
    }
    
    /**
     * This class implements PBKDF2WithHmacSHA1 generation
     * based on PKCS#5
     *
     */
    static public class PBKDF2WithHmacSHA1 extends SecretKeyFactorySpiImpl{
        /**
         * The provider registers this under SecretKeyFactory.PBKDF2WithHmacSHA1, and the framework
         * calls this no-argument constructor.
         */
        public PBKDF2WithHmacSHA1() throws NoSuchAlgorithmException {
            super("PBKDF2WithHmacSHA1");
        }
    }
    
    /**
     * This class implements PBKDF2WithHmacSHA256 generation
     * based on PKCS#5
     *
     */
    static public class PBKDF2WithHmacSHA256 extends SecretKeyFactorySpiImpl{
        public PBKDF2WithHmacSHA256() throws NoSuchAlgorithmException {
            super("PBKDF2WithHmacSHA256");
        }
    }
    
    /**
     * This class implements PBKDF2WithHmacSHA384 generation
     * based on PKCS#5
     *
     */
    static public class PBKDF2WithHmacSHA384 extends SecretKeyFactorySpiImpl{
        public PBKDF2WithHmacSHA384() throws NoSuchAlgorithmException {
            super("PBKDF2WithHmacSHA384");
        }
    }


}

/*
 * A JCA provider named "Symantec" that maps standard algorithm names to engine classes in this
 * package. The framework reads these entries when getInstance asks this provider for a service. A
 * name containing $ is the binary name of a nested class. Each "Alg.Alias" entry points an
 * alternate name at a primary one. A static initializer loads a JNI library when the class is
 * initialized, before any instance is built, and ends the process if that load fails.
 */
package com.gallara.csp;

import java.security.Provider;

public class Symantec extends Provider {
	/**
	 * Needed because Provider is Serializable.
	 */
	private static final long serialVersionUID = -67123468678911408L;
	public Symantec() {
		// Passes the provider name, the version number 1.0 and a description to Provider.
		super("Symantec", 1.0, "Symantec Cryptographic Provider v1.0");
		
		// The package prefix is read at run time, so the entries follow the class if the package
		// is renamed. Here it gives "com.gallara.csp.", and adding
		// "CipherSpiImpl$AES$ECB$NoPadding" yields a binary name that Class.forName accepts.
		String provName = this.getClass().getPackage().getName() + ".";
		
		// Register Symmetric Ciphers
		put("Cipher.Symantec", CipherSpiImpl.class.getName());
		// Keys use the standard algorithm/mode/padding transformation form.
		put("Cipher.AES/ECB/NoPadding", provName + "CipherSpiImpl$AES$ECB$NoPadding");
		put("Cipher.AES/ECB/PKCS5Padding", provName + "CipherSpiImpl$AES$ECB$PKCS5Padding");
		put("Cipher.AES/CBC/NoPadding", provName + "CipherSpiImpl$AES$CBC$NoPadding");
		put("Cipher.AES/CBC/PKCS5Padding", provName + "CipherSpiImpl$AES$CBC$PKCS5Padding");
		put("Cipher.AES/CFB/NoPadding", provName + "CipherSpiImpl$AES$CFB$NoPadding");
		put("Cipher.AES/CFB/PKCS5Padding", provName + "CipherSpiImpl$AES$CFB$PKCS5Padding");
		put("Cipher.DESede/CBC/NoPadding", provName + "CipherSpiImpl$DESede$CBC$NoPadding");
		put("Cipher.DESede/CBC/PKCS5Padding", provName + "CipherSpiImpl$DESede$CBC$PKCS5Padding");
		put("Cipher.DESede/ECB/NoPadding", provName + "CipherSpiImpl$DESede$ECB$NoPadding");
		put("Cipher.DESede/ECB/PKCS5Padding", provName + "CipherSpiImpl$DESede$ECB$PKCS5Padding");
		put("Cipher.DESede/CFB/NoPadding", provName + "CipherSpiImpl$DESede$CFB$NoPadding");
		put("Cipher.DESede/CFB/PKCS5Padding", provName + "CipherSpiImpl$DESede$CFB$PKCS5Padding");
		put("Cipher.AESWrap", provName + "CipherSpiImpl$AES$AESWrap$NoPadding");
		// Cipher.getInstance takes a name of one or three parts, so the padded wrap goes by the
		// JDK's name for it.
		put("Cipher.AES/KW/PKCS5Padding", provName + "CipherSpiImpl$AES$AESWrap$PKCS5Padding");
		// Register Asymmetric Ciphers
		put("Cipher.Symantec", CipherPublicSpiImpl.class.getName());
		// A bare "RSA" maps to the unpadded variant.
		put("Cipher.RSA", provName + "CipherPublicSpiImpl$RSA$NoPadding");
		put("Cipher.RSA/ECB/PKCS1Padding", provName + "CipherPublicSpiImpl$RSA$PKCS1Padding");
		// Both spellings of the SHA-1 OAEP name lead to the same class.
		put("Cipher.RSA/ECB/OAEPWithSHA1AndMGF1Padding", provName + "CipherPublicSpiImpl$RSA$OAEPSHA1Padding");
		put("Cipher.RSA/ECB/OAEPWithSHA-1AndMGF1Padding", provName + "CipherPublicSpiImpl$RSA$OAEPSHA1Padding");
		put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", provName + "CipherPublicSpiImpl$RSA$OAEPSHA256Padding");
		
		// Register Message Digests
		put("MessageDigest.Symantec", MessageDigestSpiImpl.class.getName());
		put("MessageDigest.MD5", provName + "MessageDigestSpiImpl$MD5");
		put("Alg.Alias.MessageDigest.MD5", "MD5");
		// The aliases let "SHA1" and "SHA" resolve to the SHA-1 entry.
		put("MessageDigest.SHA-1", provName + "MessageDigestSpiImpl$SHA1");
		put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
		put("Alg.Alias.MessageDigest.SHA", "SHA-1");
		put("MessageDigest.SHA-256", provName + "MessageDigestSpiImpl$SHA256");
		put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
		put("MessageDigest.SHA-384", provName + "MessageDigestSpiImpl$SHA384");
		put("Alg.Alias.MessageDigest.SHA384", "SHA-384");
		put("MessageDigest.SHA-512", provName + "MessageDigestSpiImpl$SHA512");
		put("Alg.Alias.MessageDigest.SHA512", "SHA-512");
		put("MessageDigest.SHA-224", provName + "MessageDigestSpiImpl$SHA224");
		put("Alg.Alias.MessageDigest.SHA224", "SHA-224");
		
		// Register Random Number Generators
		put("SecureRandom.Symantec", SecureRandomSpiImpl.class.getName());
		// The same engine class serves both the provider-named entry and the "CTR/AES256" name.
		put("SecureRandom.CTR/AES256", provName + "SecureRandomSpiImpl");
		
		// Register Key Generators
		put("KeyGenerator.Symantec", KeyGeneratorSpiImpl.class.getName());
		put("KeyGenerator.AES", provName + "KeyGeneratorSpiImpl$AES");
		put("KeyGenerator.DESede", provName + "KeyGeneratorSpiImpl$DESede");
		
		// Register Key Pair Generators
		put("KeyPairGenerator.Symantec", KeyPairGeneratorSpiImpl.class.getName());
		// The EC and RSA key pair generators match the EC and RSA key factories registered below.
		put("KeyPairGenerator.EC", provName + "KeyPairGeneratorSpiImpl$EC");
		put("KeyPairGenerator.RSA", provName + "KeyPairGeneratorSpiImpl$RSA");
		
		// Register Key Agreements
		put("KeyAgreement.Symantec", KeyAgreementSpiImpl.class.getName());
		// ECDH is the only key agreement offered.
		put("KeyAgreement.ECDH", provName + "KeyAgreementSpiImpl$ECDH");
		
		// Register Key Factory
		put("KeyFactory.Symantec", KeyFactorySpiImpl.class.getName());
		put("KeyFactory.EC", provName + "KeyFactorySpiImpl$EC");
		put("KeyFactory.RSA", provName + "KeyFactorySpiImpl$RSA");

		// Register MAC
		put("Mac.Symantec", MacSpiImpl.class.getName());
		put("Mac.HmacSHA1", provName + "MacSpiImpl$HmacSHA1");
		put("Mac.HmacMD5", provName + "MacSpiImpl$HmacMD5");
		put("Mac.HmacSHA256", provName + "MacSpiImpl$HmacSHA256");
		put("Mac.HmacSHA384", provName + "MacSpiImpl$HmacSHA384");
		put("Mac.HmacSHA512", provName + "MacSpiImpl$HmacSHA512");
		put("Mac.HmacSHA224", provName + "MacSpiImpl$HmacSHA224");

		// Register Secret Key Factory
		put("SecretKeyFactory.Symantec", SecretKeyFactorySpiImpl.class.getName());
		// Each name maps to the nested subclass that fixes its HMAC hash.
		put("SecretKeyFactory.PBKDF2WithHmacSHA384", provName + "SecretKeyFactorySpiImpl$PBKDF2WithHmacSHA384");
		put("SecretKeyFactory.PBKDF2WithHmacSHA256", provName + "SecretKeyFactorySpiImpl$PBKDF2WithHmacSHA256");
		put("SecretKeyFactory.PBKDF2WithHmacSHA1", provName + "SecretKeyFactorySpiImpl$PBKDF2WithHmacSHA1");

		//Register Signature
		put("Signature.Symantec", SignatureSpiImpl.class.getName());
		
		// Algorithm-first names. The entries below register the same classes again.
		put("Signature.RSAwithSHA1", provName + "SignatureSpiImpl$RSA$SHA1");
		put("Signature.RSAwithMD5", provName + "SignatureSpiImpl$RSA$MD5");
		put("Signature.RSAwithSHA256", provName + "SignatureSpiImpl$RSA$SHA256");
		put("Signature.RSAwithSHA384", provName + "SignatureSpiImpl$RSA$SHA384");
		put("Signature.RSAwithSHA512", provName + "SignatureSpiImpl$RSA$SHA512");
		put("Signature.RSAwithSHA224", provName + "SignatureSpiImpl$RSA$SHA224");
		
		// Same signatures under the hash-first names
        put("Signature.SHA1withRSA", provName + "SignatureSpiImpl$RSA$SHA1");
        put("Signature.MD5withRSA", provName + "SignatureSpiImpl$RSA$MD5");
        put("Signature.SHA256withRSA", provName + "SignatureSpiImpl$RSA$SHA256");
        put("Signature.SHA384withRSA", provName + "SignatureSpiImpl$RSA$SHA384");
        put("Signature.SHA512withRSA", provName + "SignatureSpiImpl$RSA$SHA512");
        put("Signature.SHA224withRSA", provName + "SignatureSpiImpl$RSA$SHA224");
        
		// ECDSA is registered only in the algorithm-first form, so a name such as
		// "SHA256withECDSA" has no entry here.
		put("Signature.ECDSAwithSHA1", provName + "SignatureSpiImpl$ECDSA$SHA1");
		put("Signature.ECDSAwithSHA256", provName + "SignatureSpiImpl$ECDSA$SHA256");
		put("Signature.ECDSAwithSHA384", provName + "SignatureSpiImpl$ECDSA$SHA384");
		put("Signature.ECDSAwithSHA512", provName + "SignatureSpiImpl$ECDSA$SHA512");
		put("Signature.ECDSAwithSHA224", provName + "SignatureSpiImpl$ECDSA$SHA224");
	}
	
	/**
	 * System.loadLibrary turns "PGPCE-jni" into the platform file name, such as libPGPCE-jni.so on
	 * Linux, and searches java.library.path for it. It runs once, when the class is initialized.
	 * On failure it prints the error and System.exit(1) stops the whole JVM, not just this
	 * provider.
	 */
	static
	{
	    try {
	    
	        System.loadLibrary("PGPCE-jni");
	    } catch (UnsatisfiedLinkError e) {
	        System.err.println("Native code library failed to load\n" + e);
	        System.exit(1);
	    }
	}
}

/*
 * Generates EC key pairs, runs ECDH key agreement, and applies AES-CBC, AES key wrap and PBKDF2
 * key derivation through the JCA, requesting every engine by name from the one provider that main
 * registers. main shows the intended path. Two parties each generate a secp256r1 pair, and each
 * combines its own private key with the other's public key. The two shared secrets are equal and
 * serve directly as AES keys for a wrap/unwrap and an encrypt/decrypt round trip. Every helper
 * catches its checked exceptions, prints the stack trace and returns null, so callers must check
 * for null, and the provider must be added before any helper runs.
 */
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.gallara.csp.Symantec;

public class PGPECDH
{
    /**
     * Selects the curve for generateECKeyPair, which maps each constant to the r1 curve of that
     * bit size, e.g. secp384 to secp384r1.
     */
    public static enum CurveName
    {
        secp256,
        secp384,
        secp521;
    };
    
    /**
     * Writes each byte as exactly two lowercase hex digits; masking with 0xff stops negative bytes
     * from sign-extending, so {1, -1} prints as 01ff, and an empty array gives an empty string.
     */
    public static String byteArrayToHex(byte[] a) {
       StringBuilder sb = new StringBuilder(a.length * 2);
       for(byte b: a)
          sb.append(String.format("%02x", b & 0xff));
       return sb.toString();
    }
    
    public static void main(String[] args)
    {
        // Must come first: each helper names this provider, and without it would hit
        // NoSuchProviderException and return null.
        Security.addProvider(new Symantec());
        
        KeyPair localKP = generateECKeyPair(CurveName.secp256);
        KeyPair remoteKP = generateECKeyPair(CurveName.secp256);
        
        // ECDH is symmetric, so each private key combined with the other side's public key yields
        // the same bytes and localDH equals remoteDH; on secp256r1 the secret is 32 bytes, which
        // SecretKeySpec accepts as an AES-256 key.
        byte[] localDH = generateSharedSecret(localKP.getPrivate(), remoteKP.getPublic());
        byte[] remoteDH = generateSharedSecret(remoteKP.getPrivate(), localKP.getPublic());
        
        // Test simple wrap and unwrap
        {
            // 64 bytes filled with 0..63, a multiple of 8 as AESWrap requires, so the wrapped
            // result printed next is 72 bytes.
            byte[] keyToWrap = new byte[64];
            
            for (int i=0 ; i<keyToWrap.length ; i++)
                keyToWrap[i] = (byte)i;
            
            System.out.println("key to wrap: " + byteArrayToHex(keyToWrap));
            
            byte[] wrappedKey = AESWrap(localDH, keyToWrap);
            
            System.out.println("wraped key: " + byteArrayToHex(wrappedKey));
            
            byte[] unwrappedKey = AESUnWrap(localDH, wrappedKey);
            
            System.out.println("Unwrapped key: " + byteArrayToHex(unwrappedKey));
        }
        
        // Test Raw encrypt
        {
            // 16 bytes, the AES block size that CBC needs for its IV; decryption must use this
            // same IV.
            byte[] iv = new byte[] {10, 11, 12, 13, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 28};
            byte[] plainText = new byte[64];
            
            for (int i=0 ; i<plainText.length ; i++)
                plainText[i] = (byte)i;
            
            System.out.println("Plain text: " + byteArrayToHex(plainText));
            
            byte[] cipherText = AESEncrypt(localDH,iv, plainText);
            
            System.out.println("Encrypted cipher text: " + byteArrayToHex(cipherText));
            
            // Decrypting with remoteDH instead of localDH shows that both parties derived the same
            // key.
            cipherText = AESDecrypt(remoteDH, iv, cipherText);
            
            System.out.println("Decrypted cipher text: " + byteArrayToHex(cipherText));
        }
    }
    
    public static KeyPair generateECKeyPair(CurveName curveName)
    {
        KeyPair keyPair = null;
        
        try
        {
            ECGenParameterSpec ecSpec;
            
            // The final else is reached only when curveName is null, because the three tests cover
            // every constant.
            if (curveName == CurveName.secp256)
            {
                ecSpec = new ECGenParameterSpec("secp256r1");
            }
            else if (curveName == CurveName.secp384)
            {
                ecSpec = new ECGenParameterSpec("secp384r1");
            }
            else if (curveName == CurveName.secp521)
            {
                ecSpec = new ECGenParameterSpec("secp521r1");
            }
            else
            {
                return null;
            }
            
            // A missing provider or an unknown curve name raises an exception that is caught
            // below, leaving keyPair null.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "Symantec");
            keyPairGenerator.initialize(ecSpec);
            
            keyPair = keyPairGenerator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException err)
        {
            err.printStackTrace();
        }
        
        return keyPair;
    }
    
    public static byte[] generateSharedSecret(PrivateKey localPrivateKey, PublicKey remotePublicKey)
    {
        byte[] sharedSecret = null;
        
        try
        {
            KeyAgreement ecdh = KeyAgreement.getInstance("ECDH", "Symantec");
            // init takes our private key and doPhase the peer's public key; true marks the last
            // phase, which generateSecret needs in two-party ECDH.
            ecdh.init(localPrivateKey);
            ecdh.doPhase(remotePublicKey, true);
            
            sharedSecret = ecdh.generateSecret();
        }
        catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException err)
        {
            err.printStackTrace();
        }
        
        return sharedSecret;
    }
    
    /**
     * Same agreement for encoded keys: the remote public key as X.509 SubjectPublicKeyInfo DER and
     * the local private key as PKCS#8 DER, both parsed by one EC KeyFactory; a malformed encoding
     * raises InvalidKeySpecException, so null is returned.
     */
    public static byte[] generateSharedSecret(byte[] localPrivateKeyEnc, byte[] remotePublicKeyEnc)
    {
        byte[] sharedSecret = null;
        
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "Symantec");
            
            PublicKey remotePubKey = keyFactory.generatePublic(new X509EncodedKeySpec(remotePublicKeyEnc));
            PrivateKey localPrivKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(localPrivateKeyEnc));

            KeyAgreement ecdh = KeyAgreement.getInstance("ECDH", "Symantec");
            ecdh.init(localPrivKey);

            ecdh.doPhase(remotePubKey, true);

            sharedSecret = ecdh.generateSecret();
        }
        catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException err)
        {
            err.printStackTrace();
        }
        
        return sharedSecret;
    }
    
    public static byte[] AESEncrypt(byte[] key, byte[] iv, byte[] plainText)
    {
        byte[] cipherText = null;
        
        try
        {
            // The whole array becomes the AES key, so its length must be 16, 24 or 32 bytes, or
            // init throws InvalidKeyException and null comes back.
            SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            
            // With NoPadding, plainText must be a whole number of 16-byte blocks, e.g. main's 64
            // bytes are four blocks.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", "Symantec");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParam);
            // The result array has the length getOutputSize reports, and update fills it from
            // offset 0.
            cipherText = new byte[cipher.getOutputSize(plainText.length)];
            cipher.update(plainText, 0, plainText.length, cipherText, 0);
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | ShortBufferException err)
        {
            err.printStackTrace();
        }
        
        return cipherText;
    }
    
    public static byte[] AESDecrypt(byte[] key, byte[] iv, byte[] cipherText)
    {
        byte[] plainText = null;
        
        try
        {
            // Must be called with the key, IV and transformation used by AESEncrypt, and
            // cipherText must be a multiple of 16 bytes.
            SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
            IvParameterSpec ivParam = new IvParameterSpec(iv);
            
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", "Symantec");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParam);
            plainText = new byte[cipher.getOutputSize(cipherText.length)];
            cipher.update(cipherText, 0, cipherText.length, plainText, 0);
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | ShortBufferException err)
        {
            err.printStackTrace();
        }
        
        return plainText;
    }
    
    /**
     * derivedKeyLength is in bits, as PBEKeySpec expects, so 256 yields 32 bytes; the same
     * password, salt and count always reproduce the same bytes.
     */
    public static byte[] DeriveKey(char[] password, byte[] salt, int iterationCount, int derivedKeyLength)
    {
        byte[] derivedKey = null;
        
        try
        {
            PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterationCount, derivedKeyLength);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "Symantec");
            derivedKey = keyFactory.generateSecret(keySpec).getEncoded();
        }
        catch(NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException err)
        {
            err.printStackTrace();
        }
        
        return derivedKey;
    }

    public static byte[] AESWrap(byte[] kek, byte[] keyToWrap)
    {
        byte[] wrappedKey = null;
        
        try
        {
            // kek is the key-encryption key and must be a valid AES key length. keyToWrap is the
            // material being wrapped and must be a multiple of 8 bytes. The output is 8 bytes
            // longer.
            SecretKeySpec kekSpec = new SecretKeySpec(kek, 0, kek.length, "AES");
            // cipher.wrap accepts only a Key, so the raw bytes are placed in a SecretKeySpec, and
            // its encoding is what gets wrapped.
            SecretKeySpec keySpec = new SecretKeySpec(keyToWrap, 0, keyToWrap.length, "AES");
            
            Cipher c = Cipher.getInstance("AESWrap", "Symantec");
            c.init(Cipher.WRAP_MODE, kekSpec);
            wrappedKey = c.wrap(keySpec);
        }
        catch(NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException err)
        {
            err.printStackTrace();
        }
        
        return wrappedKey;
    }
    
    public static byte[] AESUnWrap(byte[] kek, byte[] wrappedKey)
    {
        byte[] unwrappedKey = null;
        
        try
        {
            SecretKeySpec kekSpec = new SecretKeySpec(kek, 0, kek.length, "AES");
            
            Cipher c = Cipher.getInstance("AESWrap", "Symantec");
            c.init(Cipher.UNWRAP_MODE, kekSpec);
            // unwrap verifies the wrapped block and rebuilds a secret key labelled AES; getEncoded
            // returns its raw bytes, 8 fewer than the input, e.g. 72 back to 64.
            unwrappedKey = c.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY).getEncoded();
        }
        catch(NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException err)
        {
            err.printStackTrace();
        }
        
        return unwrappedKey;
    }
}

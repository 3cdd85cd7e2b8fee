/*
 * Implements a JCA CipherSpi for RSA encryption by handing the arithmetic to a PGPPubKeyContext
 * taken from the key. engineInit must run first. It takes the context from a PGPRSAPublicKey for
 * encrypt or wrap, or from a PGPRSAPrivateKey for decrypt or unwrap, and records the mode and the
 * key size in bytes, which also acts as the block size. Update and doFinal check lengths against
 * that size and call the context with the padding's integer code. doFinal then clears the context
 * and size, so every operation needs a new init. Each nested RSA class fixes one padding at
 * construction.
 */
package com.gallara.csp;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class CipherPublicSpiImpl extends CipherSpi
{
    /**
     * Created once per instance; engineInit only checks that it is non-null.
     */
    private PGPContext m_pgpContext;
    /**
     * Performs every encrypt and decrypt; null until engineInit succeeds and again after
     * resetCipher.
     */
    protected PGPPubKeyContext m_PubkeyContext;
    
    protected enum PublicAlgorithm
    {
        RSA(1),
        ElGamal(16); 
        
        private final int m_value;

        PublicAlgorithm(int value)
        {
            m_value = value;
        }
        
        public final int value() { return m_value; }
    };
    
    /**
     * value() is the integer passed as the last argument of PGPPubKeyContext.encrypt and decrypt
     * to pick the scheme.
     */
    protected enum Padding
    {
        NOPADDING(0),
        PKCS1PADDING(1),
        OAEPSHA1PADDING(2),
        OAEPSHA256PADDING(3);
     
        private final int m_value;
        
        Padding(int value)
        {
            m_value = value;
        }
        
        public final int value() { return m_value; }
    }
     
    private Padding m_padding;
    private int m_OPMode;
    /**
     * Key size in bytes, also reported as the block size, e.g. 256 for a 2048-bit key.
     */
    private int m_keySize;

    /**
     * Set to 1 only inside doFinal.
     */
    int doFinal;

    protected CipherPublicSpiImpl(Padding inPadding)
    {
        m_pgpContext = PGPContext.create();
        m_padding = inPadding;
    }
    
    /**
     * Keeps m_OPMode and m_padding, so a padding set by the constructor or engineSetPadding
     * survives later inits.
     */
    protected void resetCipher() 
    {
        m_keySize = 0;
        m_PubkeyContext = null;
        doFinal = 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                    throws IllegalBlockSizeException, BadPaddingException 
    {
        // Unpadded RSA takes only whole key-size blocks: with a 256-byte key, 512 bytes pass and
        // 300 fail; state is reset before throwing.
        if (m_padding == Padding.NOPADDING && inputLen % m_keySize != 0)
        {
            resetCipher();
            throw new IllegalBlockSizeException("InputLen has to be a multiple of blockSize!");
        }

        // Padded decryption also needs whole blocks, and a ragged ciphertext is reported as a
        // padding failure.
        if (m_padding != Padding.NOPADDING && m_OPMode == Cipher.DECRYPT_MODE && inputLen % m_keySize != 0)
        {
            resetCipher();
            throw new BadPaddingException("decrypted data is not bounded by the appropriate padding bytes");
        }

        doFinal = 1;

        byte[] output = engineUpdate(input, inputOffset, inputLen);

        resetCipher();

        return output;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        // Same checks and reset as the array-returning overload, but writes into the caller's
        // buffer and returns the byte count.
        if (m_padding == Padding.NOPADDING && inputLen % m_keySize != 0)
        {
            resetCipher();
            throw new IllegalBlockSizeException("InputLen has to be a multiple of blockSize!");
        }

        if (m_padding != Padding.NOPADDING && m_OPMode == Cipher.DECRYPT_MODE && inputLen % m_keySize != 0)
        {
            resetCipher();
            throw new BadPaddingException("decrypted data is not bounded by the appropriate padding bytes");
        }

        doFinal = 1;

        int retLen = engineUpdate(input, inputOffset, inputLen, output, outputOffset);

        resetCipher();

        return retLen;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException 
    {
        if (m_OPMode != Cipher.WRAP_MODE)
            throw new UnsupportedOperationException("Wrong operation mode");

        if (key instanceof SecretKey)
        {
            // The wrapped form is always a single key-size block.
            byte[] output = new byte[m_keySize];
            m_PubkeyContext.encrypt(key.getEncoded(), 0, key.getEncoded().length, output, 0, m_padding.value());
            return output;
        }
        else
            throw new InvalidKeyException("Invalid Key");
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
                    throws InvalidKeyException, NoSuchAlgorithmException 
    {
        if (m_OPMode != Cipher.UNWRAP_MODE)
          throw new UnsupportedOperationException("Wrong operation mode");

        if (wrappedKeyType == Cipher.SECRET_KEY)
        {
            byte[] tmp = new byte[wrappedKey.length];
            // tmp is as long as the input, an upper bound for the plaintext; decrypt returns the
            // true length, so a 256-byte block holding a 32-byte key yields a 32-byte
            // SecretKeySpec.
            int outputLen = m_PubkeyContext.decrypt(wrappedKey, 0, wrappedKey.length, tmp, 0, m_padding.value());

            return new SecretKeySpec(Arrays.copyOfRange(tmp, 0, outputLen), wrappedKeyAlgorithm);
        }
        else
            throw new InvalidKeyException("Invalid Key Type");
    }

    @Override
    protected int engineGetBlockSize() 
    {
        return m_keySize;
    }

    @Override
    protected byte[] engineGetIV() 
    {
        // There is no IV and there are no parameters, so this getter and engineGetParameters
        // return null.
        return null;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) 
    {
        if (m_padding == Padding.NOPADDING)
          return inputLen;

        // Each block carries the key size less the padding's overhead (11 bytes for PKCS#1, twice
        // the hash plus 2 for OAEP): with a 256-byte key, 100 bytes become 256 and 246 bytes or
        // 256 bytes become 512.
        int room = m_keySize - (m_padding == Padding.PKCS1PADDING ? 11 : m_padding == Padding.OAEPSHA1PADDING ? 42 : 66);
        // Math.max keeps at least one block, so even empty input yields m_keySize bytes.
        return Math.max(1, (inputLen + room - 1) / room) * m_keySize;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() 
    {
        return null;
    }

    @Override
    protected void engineInit(int inOpmode, Key key, SecureRandom random) throws InvalidKeyException 
    {
        // Resetting first means a rejected key leaves no context from an earlier init.
        resetCipher();

        // The pairing is strict: a public key only for encrypt or wrap, a private key only for
        // decrypt or unwrap, so a PGPRSAPublicKey in DECRYPT_MODE is rejected.
        if (((inOpmode == Cipher.ENCRYPT_MODE) || (inOpmode == Cipher.WRAP_MODE)) && (key instanceof PGPRSAPublicKey))
        {
            m_PubkeyContext = ((PGPRSAPublicKey)key).getPGPPubKeyContext();

            if (m_PubkeyContext == null)
                throw new InvalidKeyException("PGPPubKeyContext returned null");
        }            
        else if (((inOpmode == Cipher.UNWRAP_MODE) || (inOpmode == Cipher.DECRYPT_MODE)) && (key instanceof PGPRSAPrivateKey))
        {
            m_PubkeyContext = ((PGPRSAPrivateKey)key).getPGPPubKeyContext();

            if (m_PubkeyContext == null)
                throw new InvalidKeyException("PGPPubKeyContext returned null");
        }
        else
            throw new InvalidKeyException("Only PGPRSAPublicKey is supported");

        m_keySize = m_PubkeyContext.getKeySize();
        m_OPMode = inOpmode;

        if (m_pgpContext == null)
            throw new IllegalArgumentException("pgp context is null.");
    }

    @Override
    protected void engineInit(int inOpmode, Key key, AlgorithmParameterSpec params, SecureRandom random)  
                    throws InvalidKeyException, InvalidAlgorithmParameterException 
    {
        // params is ignored; both parameter overloads just forward to the three-argument init.
        engineInit(inOpmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException 
    {
        // Every mode string is rejected, since the cipher works on whole key-size blocks with no
        // chaining.
        throw new NoSuchAlgorithmException();
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException 
    {
        // Names match case-sensitively, and two spellings select SHA-1 OAEP; no name selects
        // OAEPSHA256PADDING, which only the OAEPSHA256Padding class sets.
        if (padding.equals("NoPadding"))
            m_padding = Padding.NOPADDING;
        else if (padding.equals("PKCS1Padding"))
            m_padding = Padding.PKCS1PADDING;
        else if (padding.equals("OAEPWithSHA1AndMGF1Padding"))
            m_padding = Padding.OAEPSHA1PADDING;
        else if (padding.equals("OAEPWithSHA-1AndMGF1Padding"))
            m_padding = Padding.OAEPSHA1PADDING;
        else
            throw new NoSuchPaddingException();
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) 
    {
        // For decryption inputLen bounds the output, since an RSA plaintext does not exceed its
        // block; the returned count trims the array below.
        int outLen = inputLen;

        if (m_OPMode == Cipher.ENCRYPT_MODE)
        {
            // Every encrypt, final or not, writes whole padded blocks.
            outLen = engineGetOutputSize(inputLen);
        }

        byte[] output = new byte[outLen];

        try 
        {
          // A ShortBufferException, e.g. unpadded input that is not whole blocks, is swallowed and
          // null is returned; in wrap or unwrap mode the count is 0, giving an empty array.
          return Arrays.copyOfRange(output, 0, engineUpdate(input, inputOffset, inputLen, output, 0));
        }
        catch(ShortBufferException err)
        {
        }

        return null;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                    throws ShortBufferException 
    {
        // Cipher.doFinal() with no arguments passes a null input.
        if (input == null)
            input = new byte[0];

        if (m_OPMode == Cipher.ENCRYPT_MODE)
        {
            // Room is checked against whole padded blocks, e.g. 300 bytes under PKCS#1 with a
            // 256-byte key need 512.
            if ((output.length - outputOffset) < engineGetOutputSize(inputLen))
              throw new ShortBufferException("Buffer too short to hold encrypted data");

            if (m_padding == Padding.NOPADDING && inputLen % m_keySize != 0)
              throw new ShortBufferException("InputLen has to be a multiple of blockSize");

            m_PubkeyContext.encrypt(input, inputOffset, inputLen, output, outputOffset, m_padding.value());

            return engineGetOutputSize(inputLen);
        }
        else if (m_OPMode == Cipher.DECRYPT_MODE)
        {
            // The count returned is what decrypt reports, which can be less than inputLen once
            // padding is stripped.
            if (inputLen % m_keySize != 0)
              throw new ShortBufferException("InputLen has to be a multiple of blockSize");

            return m_PubkeyContext.decrypt(input, inputOffset, inputLen, output, outputOffset, m_padding.value());
        }
        else
        {
            // Wrap and unwrap go through engineWrap and engineUnwrap, so update writes nothing in
            // those modes.
            return 0;
        }
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException 
    {
        if (key instanceof PGPRSAPublicKey)
        {
            PGPPubKeyContext ctx = ((PGPRSAPublicKey)key).getPGPPubKeyContext();
            if (ctx == null)
                throw new InvalidKeyException("PGPPubKeyContext returned null");

            // Converted to bits for the JCA: 256 bytes gives 2048.
            return ctx.getKeySize() * 8;
        }
        else if (key instanceof PGPRSAPrivateKey)
        {
            PGPPubKeyContext ctx = ((PGPRSAPrivateKey)key).getPGPPubKeyContext();

            if (ctx == null)
                throw new InvalidKeyException("PGPPubKeyContext returned null");

            return ctx.getKeySize() * 8;
        }
        else
            throw new InvalidKeyException("Invalid Key");  
    }

    /**
     * One class per padding, each with a public no-arg constructor so the provider can create it
     * by reflection with its padding already fixed.
     */
    public static class RSA extends CipherPublicSpiImpl 
    {
        protected RSA(Padding inPadding)
        {
          super(inPadding);
        }

        public static class NoPadding extends RSA
        {
            public NoPadding()
            {
                super(Padding.NOPADDING);
            }
        }

        public static class PKCS1Padding extends RSA
        {
            public PKCS1Padding()
            {
                super(Padding.PKCS1PADDING);
            }
        }

        public static class OAEPSHA1Padding extends RSA
        {
            public OAEPSHA1Padding()
            {
                super(Padding.OAEPSHA1PADDING);
            }
        }

        public static class OAEPSHA256Padding extends RSA
        {
            public OAEPSHA256Padding()
            {
                super(Padding.OAEPSHA256PADDING);
            }
        }
    }
}

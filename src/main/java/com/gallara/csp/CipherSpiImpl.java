/*
 * Encrypts and decrypts for the javax.crypto Cipher framework by buffering input here and passing
 * only runs of whole blocks to one PGPCipher. Each init creates that PGPCipher afresh, choosing
 * the algorithm from the key length and from the block size fixed by the nested class. update
 * moves ready blocks through take and crypt. doFinal takes the rest, adds or strips PKCS5 bytes
 * and re-inits the native cipher with the stored key and IV. AESWrap instead overrides wrap and
 * unwrap to call the native key wrap with the stored key. init must come before any other
 * operation, since they all use m_pgpCipher or m_key.
 */
package com.gallara.csp;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher service over PGPCipher: AES and DESede in ECB, CBC and CFB, and AES key wrap.
 * The native cipher gets whole blocks and keeps the chaining state between them; PKCS5Padding is
 * added and checked here. After doFinal the cipher starts over with the same key and IV.
 */
public class CipherSpiImpl extends CipherSpi
{
    /**
     * One context per instance, made in the constructor; PGPCipher.create and the key wrap calls
     * both receive it.
     */
    protected PGPContext m_pgpContext;
    /**
     * Null until the first init; each init closes the old one before creating its replacement.
     */
    protected PGPCipher m_pgpCipher;

    /**
     * value() is the algorithm number passed to PGPCipher.create.
     */
    protected enum CipherAlgorithm
    {
        /**
         * algorithmFor picks TRIPLEDES for 8-byte blocks and the AES entries by key length: a
         * 16-byte block with a 24-byte key gives AES192, so create receives 8.
         */
        TRIPLEDES(2),
        AES128(7),
        AES192(8),
        AES256(9);

        private final int m_value;

        CipherAlgorithm(int value)
        {
            m_value = value;
        }

        public final int value() { return m_value; }
    }

    /**
     * value() is the mode number passed to PGPCipher.setMode.
     */
    protected enum Mode
    {
        /**
         * engineInit passes value() to setMode only when the mode is not null, which leaves out
         * AESWrap.
         */
        ECB(1),
        CBC(2),
        CFB(3);

        private final int m_value;

        Mode(int value)
        {
            m_value = value;
        }

        public final int value() { return m_value; }
    }

    /**
     * value() is the padding code the native key wrap receives.
     */
    protected enum Padding
    {
        /**
         * Only key wrap sends value() to native code; the block ciphers pad in Java by comparing
         * m_padding with PKCS5PADDING.
         */
        NOPADDING(0),
        PKCS5PADDING(1);

        private final int m_value;

        Padding(int value)
        {
            m_value = value;
        }

        public final int value() { return m_value; }
    }

    /**
     * 8 for DESede and 16 for AES, set by the nested constructors; it sizes the IV and the
     * padding, and the length checks compare against it.
     */
    private int m_blockSize;
    /**
     * null for key wrap, which sets no mode.
     */
    private Mode m_mode;
    protected Padding m_padding;
    /**
     * The opmode from init; crypt encrypts only for Cipher.ENCRYPT_MODE and decrypts for any other
     * value.
     */
    private int m_OPMode;
    /**
     * Encoded key bytes from the last init, reused to re-init after each doFinal and as the
     * wrapping key.
     */
    protected byte[] m_key;
    /**
     * Null for ECB and key wrap; otherwise the one-block IV given or generated at init.
     */
    private byte[] m_iv;
    /**
     * Input not yet handed to the native cipher.
     */
    private byte[] m_buffered = new byte[0];

    /**
     * Mode, padding and block size are fixed for the life of the object; init changes only the
     * key, IV, opmode and buffer.
     */
    protected CipherSpiImpl(int blockSize, Mode inMode, Padding inPadding)
    {
        m_pgpContext = PGPContext.create();
        m_blockSize = blockSize;
        m_mode = inMode;
        m_padding = inPadding;
    }

    /**
     * DESede takes 24-byte keys; AES takes 16, 24 or 32 bytes.
     */
    private CipherAlgorithm algorithmFor(int keyLen) throws InvalidKeyException
    {
        // The block size stands for the algorithm family, so a 24-byte key means DESede in an
        // 8-byte-block instance and AES192 in a 16-byte one.
        if (m_blockSize == 8 && keyLen == 24)
            return CipherAlgorithm.TRIPLEDES;
        if (m_blockSize == 16 && keyLen == 16)
            return CipherAlgorithm.AES128;
        if (m_blockSize == 16 && keyLen == 24)
            return CipherAlgorithm.AES192;
        if (m_blockSize == 16 && keyLen == 32)
            return CipherAlgorithm.AES256;
        throw new InvalidKeyException("Invalid key length " + keyLen);
    }

    /**
     * Checks the key length and IV before the old native cipher is closed, so a rejected init
     * leaves the previous state in place.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        byte[] keyBytes = key.getEncoded();
        CipherAlgorithm alg = algorithmFor(keyBytes.length);
        byte[] iv = null;

        // ECB and key wrap take no IV and never look at params.
        if (m_mode == Mode.CBC || m_mode == Mode.CFB)
        {
            // Decryption without params, or params of another kind or length, reaches the
            // exception below; for AES a 12-byte IV is rejected because 16 bytes are required.
            if (params == null && (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE))
            {
                // Encryption without parameters makes its own random IV of one block.
                iv = new byte[m_blockSize];
                (random == null ? new SecureRandom() : random).nextBytes(iv);
            }
            else if (!(params instanceof IvParameterSpec) || ((IvParameterSpec)params).getIV().length != m_blockSize)
                throw new InvalidAlgorithmParameterException("An IV of " + m_blockSize + " bytes is required");
            else
                iv = ((IvParameterSpec)params).getIV();
        }

        if (m_pgpCipher != null)
            m_pgpCipher.close();

        m_pgpCipher = PGPCipher.create(m_pgpContext, alg.value());
        m_key = keyBytes;
        m_iv = iv;
        m_OPMode = opmode;
        // Discards input left over from an unfinished operation under the previous key.
        m_buffered = new byte[0];

        // Key wrap leaves the new native cipher without a mode or init here; its wrap and unwrap
        // calls pass m_key themselves.
        if (m_mode != null)
        {
            m_pgpCipher.setMode(m_mode.value());
            m_pgpCipher.init(m_key, m_iv);
        }
    }

    /**
     * Delegates with null params, so CBC and CFB encryption gets a random IV, and an IV error
     * comes out as InvalidKeyException, the only checked type this overload may throw.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
        // Decryption in CBC and CFB cannot start without an IV.
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException err)
        {
            throw new InvalidKeyException(err.getMessage());
        }
    }

    /**
     * Extracts an IvParameterSpec from params; params that cannot yield one become
     * InvalidAlgorithmParameterException, and null params take the same path as no parameters.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        try
        {
            engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
        }
        catch (InvalidParameterSpecException err)
        {
            throw new InvalidAlgorithmParameterException(err);
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        // Every registered name fixes its mode.
        throw new NoSuchAlgorithmException();
    }

    /**
     * Padding is fixed by the registered class, so any requested change is refused.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException();
    }

    @Override
    protected int engineGetBlockSize()
    {
        return m_blockSize;
    }

    @Override
    protected byte[] engineGetIV()
    {
        // Returns a copy so callers cannot change the IV that each doFinal re-inits with.
        return m_iv == null ? null : m_iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        return null;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        // Buffered bytes count too: with 16-byte blocks, 4 buffered plus 16 new gives 20, padded
        // to 32 on encryption; 32 would become 48, since a whole block of padding is added.
        int len = m_buffered.length + inputLen;

        // Padding adds 1 to blockSize bytes on encryption.
        if (m_padding == Padding.PKCS5PADDING && m_OPMode == Cipher.ENCRYPT_MODE)
            return len + m_blockSize - len % m_blockSize;

        return len;
    }

    /**
     * The number of buffered and new bytes that update hands on: every whole block, except that
     * padded decryption keeps back the last one, which holds the padding, for doFinal.
     */
    private int updateLength(int inputLen)
    {
        // With 16-byte blocks, 5 buffered and 30 new give len 35 and ready 32, leaving 3 buffered;
        // a padded decrypt with len 32 hands on 16 and keeps 16.
        int len = m_buffered.length + inputLen;
        int ready = len - len % m_blockSize;

        // The hold-back applies only when len is an exact multiple, because otherwise the trailing
        // partial block already stays buffered.
        if (ready == len && ready > 0 && m_padding == Padding.PKCS5PADDING && m_OPMode == Cipher.DECRYPT_MODE)
            ready -= m_blockSize;

        return ready;
    }

    /**
     * Returns the first ready bytes of the buffered bytes followed by the input, and buffers the
     * rest.
     */
    private byte[] take(byte[] input, int inputOffset, int inputLen, int ready)
    {
        // Joins buffer and input into one array so ready can span both; ready must not exceed
        // their total length.
        byte[] data = Arrays.copyOf(m_buffered, m_buffered.length + inputLen);
        if (inputLen > 0)
            System.arraycopy(input, inputOffset, data, m_buffered.length, inputLen);

        // Everything past ready becomes the new buffer, replacing the old one.
        m_buffered = Arrays.copyOfRange(data, ready, data.length);
        return Arrays.copyOf(data, ready);
    }

    private byte[] crypt(byte[] in)
    {
        // Output has the input's length; an empty input skips the native call and yields an empty
        // array.
        byte[] out = new byte[in.length];

        if (in.length > 0)
        {
            if (m_OPMode == Cipher.ENCRYPT_MODE)
                m_pgpCipher.encrypt(in, 0, in.length, out, 0, out.length);
            else
                m_pgpCipher.decrypt(in, 0, in.length, out, 0, out.length);
        }

        return out;
    }

    private static int copyOut(byte[] out, byte[] output, int outputOffset)
    {
        // Throws IndexOutOfBoundsException if output is too small, so both callers check its size
        // first.
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // Order matters: updateLength reads the buffer before take replaces it.
        return crypt(take(input, inputOffset, inputLen, updateLength(inputLen)));
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                    throws ShortBufferException
    {
        // Compares against the bytes this update will produce, buffered input included, before any
        // state changes.
        if (output.length - outputOffset < updateLength(inputLen))
            throw new ShortBufferException("Buffer too short to hold the output");

        return copyOut(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                    throws IllegalBlockSizeException, BadPaddingException
    {
        // Takes every buffered and new byte, leaving the buffer empty for the next message.
        byte[] in = take(input, inputOffset, inputLen, m_buffered.length + inputLen);
        boolean padded = (m_padding == Padding.PKCS5PADDING);

        try
        {
            if (padded && m_OPMode == Cipher.ENCRYPT_MODE)
            {
                // Always adds 1 to blockSize bytes: 20 input bytes with 16-byte blocks get 12
                // bytes of value 12, and 32 bytes get a full block of 16s.
                int pad = m_blockSize - in.length % m_blockSize;
                in = Arrays.copyOf(in, in.length + pad);
                Arrays.fill(in, in.length - pad, in.length, (byte)pad);
            }

            // CFB is a stream mode: its last block may be partial.
            if (m_mode != Mode.CFB && in.length % m_blockSize != 0)
                throw new IllegalBlockSizeException("Input length must be a multiple of " + m_blockSize);

            byte[] out = crypt(in);

            // An empty decryption skips the check and returns no bytes. Otherwise the last byte
            // gives the pad length and each of those bytes must equal it: a final 0x05 requires
            // the last 5 bytes to be 0x05, and 0 or more than blockSize is rejected.
            if (padded && m_OPMode == Cipher.DECRYPT_MODE && out.length > 0)
            {
                int pad = out[out.length - 1] & 0xff;
                if (pad < 1 || pad > m_blockSize)
                    throw new BadPaddingException("Invalid padding");
                for (int i = out.length - pad; i < out.length; i++)
                    if (out[i] != (byte)pad)
                        throw new BadPaddingException("Invalid padding");

                // Drops the padding; a whole final block of padding leaves the message one block
                // shorter.
                out = Arrays.copyOf(out, out.length - pad);
            }

            return out;
        }
        finally
        {
            // Whether it succeeds or not, the next message starts from the same key and IV.
            m_pgpCipher.init(m_key, m_iv);
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        // Uses the same size rule as getOutputSize, which for padded decryption still counts the
        // padding that will be stripped.
        if (output.length - outputOffset < engineGetOutputSize(inputLen))
            throw new ShortBufferException("Buffer too short to hold the output");

        return copyOut(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
    }

    /**
     * 16-byte blocks; mode and padding come from the leaf classes, which alone have public
     * constructors.
     */
    public static class AES extends CipherSpiImpl
    {
        protected AES(Mode inMode, Padding inPadding)
        {
            super(16, inMode, inPadding);
        }

        public static class ECB extends AES
        {
            protected ECB(Padding inPadding)
            {
                super(Mode.ECB, inPadding);
            }

            public static class NoPadding extends ECB
            {
                public NoPadding()
                {
                    super(Padding.NOPADDING);
                }
            }

            public static class PKCS5Padding extends ECB
            {
                public PKCS5Padding()
                {
                    super(Padding.PKCS5PADDING);
                }
            }
        }

        public static class CBC extends AES
        {
            protected CBC(Padding inPadding)
            {
                super(Mode.CBC, inPadding);
            }

            public static class NoPadding extends CBC
            {
                public NoPadding()
                {
                    super(Padding.NOPADDING);
                }
            }

            public static class PKCS5Padding extends CBC
            {
                public PKCS5Padding()
                {
                    super(Padding.PKCS5PADDING);
                }
            }
        }

        public static class CFB extends AES
        {
            protected CFB(Padding inPadding)
            {
                super(Mode.CFB, inPadding);
            }

            public static class NoPadding extends CFB
            {
                public NoPadding()
                {
                    super(Padding.NOPADDING);
                }
            }

            public static class PKCS5Padding extends CFB
            {
                public PKCS5Padding()
                {
                    super(Padding.PKCS5PADDING);
                }
            }
        }

        /**
         * RFC 3394 key wrap through PGPCipher.aeswrap and aesunwrap, which take the padding code.
         */
        public static class AESWrap extends AES
        {
            /**
             * No mode, so engineInit creates the native cipher but neither sets a mode nor inits
             * it, and no IV is read or generated.
             */
            protected AESWrap(Padding inPadding)
            {
                super(null, inPadding);
            }

            /**
             * With a 24-byte key, out is 32 bytes without padding and 40 with PKCS5Padding (24
             * rounded up to 32, plus 8); a padded 16-byte key also gets a full extra block, 32
             * plus 8.
             */
            @Override
            protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
            {
                byte[] in = key.getEncoded();
                // Wrapping adds one 8-byte block, after PKCS5Padding pads to whole AES blocks.
                int padded = (m_padding == Padding.NOPADDING) ? in.length : in.length + 16 - in.length % 16;
                byte[] out = new byte[padded + 8];

                int outLen = m_pgpCipher.aeswrap(m_pgpContext, m_key, in, 0, out, m_padding.value());
                // A return of 0 counts as failure; otherwise the first outLen bytes are the
                // result, which may be fewer than were allocated.
                if (outLen == 0)
                    throw new IllegalBlockSizeException("Key of " + in.length + " bytes cannot be wrapped");

                return Arrays.copyOf(out, outLen);
            }

            @Override
            protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
                            throws InvalidKeyException, NoSuchAlgorithmException
            {
                // Only secret keys can be rebuilt here, since the result is a SecretKeySpec.
                if (wrappedKeyType != Cipher.SECRET_KEY)
                    throw new InvalidKeyException("Invalid Key Type");

                // The buffer is as long as the wrapped input, and the result is trimmed to outLen
                // afterwards.
                byte[] out = new byte[wrappedKey.length];
                // A wrong key or altered input unwraps to 0 bytes.
                int outLen = m_pgpCipher.aesunwrap(m_pgpContext, m_key, wrappedKey, 0, out, m_padding.value());
                if (outLen == 0)
                    throw new InvalidKeyException("Key unwrap failed");

                // Copies outLen bytes under the caller's algorithm name, which is not checked
                // against the key length.
                return new SecretKeySpec(out, 0, outLen, wrappedKeyAlgorithm);
            }

            public static class NoPadding extends AESWrap
            {
                public NoPadding()
                {
                    super(Padding.NOPADDING);
                }
            }

            public static class PKCS5Padding extends AESWrap
            {
                public PKCS5Padding()
                {
                    super(Padding.PKCS5PADDING);
                }
            }
        }
    }

    /**
     * 8-byte blocks, so only 24-byte keys pass algorithmFor and IVs must be 8 bytes.
     */
    public static class DESede extends CipherSpiImpl
    {
        protected DESede(Mode inMode, Padding inPadding)
        {
            super(8, inMode, inPadding);
        }

        public static class ECB extends DESede
        {
            protected ECB(Padding inPadding)
            {
                super(Mode.ECB, inPadding);
            }

            public static class NoPadding extends ECB
            {
                public NoPadding()
                {
                    super(Padding.NOPADDING);
                }
            }

            public static class PKCS5Padding extends ECB
            {
                public PKCS5Padding()
                {
                    super(Padding.PKCS5PADDING);
                }
            }
        }

        public static class CBC extends DESede
        {
            protected CBC(Padding inPadding)
            {
                super(Mode.CBC, inPadding);
            }

            public static class NoPadding extends CBC
            {
                public NoPadding()
                {
                    super(Padding.NOPADDING);
                }
            }

            public static class PKCS5Padding extends CBC
            {
                public PKCS5Padding()
                {
                    super(Padding.PKCS5PADDING);
                }
            }
        }

        public static class CFB extends DESede
        {
            protected CFB(Padding inPadding)
            {
                super(Mode.CFB, inPadding);
            }

            public static class NoPadding extends CFB
            {
                public NoPadding()
                {
                    super(Padding.NOPADDING);
                }
            }

            public static class PKCS5Padding extends CFB
            {
                public PKCS5Padding()
                {
                    super(Padding.PKCS5PADDING);
                }
            }
        }
    }
}

/*
 * newKeyPair makes the RSA pair that E2EKeyStore stores. encrypt seals bytes to a Base64 public
 * key, and decrypt reverses it with the matching Base64 private key. Both sides must pass the same
 * seed, because the seed alone fixes the IV. Neither method throws: any failure is logged and
 * gives an empty array, so callers must check the length rather than catch exceptions.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a message to a public key: a fresh AES key encrypts the text (CBC, the IV taken from
 * the seed), and RSA wraps the AES key. The result is Base64 text, so it travels in SIP bodies and
 * headers: the wrapped key's length (2 bytes), the wrapped key, then the ciphertext.
 */
public final class End2EndEncryption {
    private End2EndEncryption() {
    }

    /**
     * Any failure is rethrown as an unchecked IllegalStateException, so callers such as
     * E2EKeyStore.load need no try block.
     */
    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The IV is the first 16 bytes of the seed's SHA-256 hash, which is one AES block. The same
     * seed always yields the same IV.
     */
    private static IvParameterSpec iv(String seed) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new IvParameterSpec(Arrays.copyOf(hash, 16));
    }

    public static byte[] encrypt(byte[] data, String publicKey, String seed) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 128-bit key encodes to 16 bytes, which fit well inside one PKCS#1 block of a
            // 2048-bit RSA key.
            generator.init(128);
            SecretKey key = generator.generateKey();
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, key, iv(seed));
            byte[] text = aes.doFinal(data);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            byte[] wrapped = rsa.doFinal(key.getEncoded());
            // With a 2048-bit key the wrapped key is 256 bytes, and 11 bytes of data pad to 16
            // bytes of ciphertext. The buffer is then 2 + 256 + 16 = 274 bytes before Base64.
            ByteBuffer out = ByteBuffer.allocate(2 + wrapped.length + text.length);
            out.putShort((short) wrapped.length).put(wrapped).put(text);
            return Base64.getEncoder().encode(out.array());
        } catch (Exception e) {
            Log.e("End2EndEncryption", "cannot encrypt", e);
            return new byte[0];
        }
    }

    /** Returns the plain text, or an empty array when the key does not open it. */
    public static byte[] decrypt(byte[] data, String privateKey, String seed) {
        try {
            // The input is Base64 ASCII; trim drops surrounding whitespace, such as a trailing
            // newline, before decoding.
            ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(new String(data, StandardCharsets.US_ASCII).trim()));
            // The signed 2-byte prefix sizes the wrapped key. A negative or overlong value, or a
            // key that does not match, throws and so ends in the empty result.
            byte[] wrapped = new byte[in.getShort()];
            in.get(wrapped);
            byte[] text = new byte[in.remaining()];
            in.get(text);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The RSA step recovers the raw 16 AES key bytes, which are used directly as the key.
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(wrapped), "AES"), iv(seed));
            return aes.doFinal(text);
        } catch (Exception e) {
            Log.w("End2EndEncryption", "cannot decrypt: " + e);
            return new byte[0];
        }
    }
}

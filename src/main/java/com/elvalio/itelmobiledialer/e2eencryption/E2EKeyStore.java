package com.elvalio.itelmobiledialer.e2eencryption;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This user's own keys (Base64): the public key that the switch hands to others (encryptKey), the
 * private key (decryptKey) and the seed (secretKey). They are made once and kept in DialerPref.
 * pendingThreads holds the retry thread of each key request that waits for its answer.
 */
public final class E2EKeyStore {
    public static final ConcurrentHashMap<String, Thread> pendingThreads = new ConcurrentHashMap<>();
    public static volatile String encryptKey, decryptKey, secretKey;

    private E2EKeyStore() {
    }

    public static synchronized void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        if (!prefs.contains("e2e_private_key")) {
            KeyPair pair = End2EndEncryption.newKeyPair();
            byte[] seed = new byte[16];
            new SecureRandom().nextBytes(seed);
            prefs.edit().putString("e2e_public_key", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))
                    .putString("e2e_private_key", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()))
                    .putString("e2e_seed", Base64.getEncoder().encodeToString(seed)).commit();
        }
        encryptKey = prefs.getString("e2e_public_key", null);
        decryptKey = prefs.getString("e2e_private_key", null);
        secretKey = prefs.getString("e2e_seed", null);
    }
}

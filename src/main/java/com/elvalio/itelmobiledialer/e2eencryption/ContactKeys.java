package com.elvalio.itelmobiledialer.e2eencryption;

/**
 * The keys the switch gave for a contact (public key and seed) or for a group (its public key,
 * seed and private key), Base64 as stored.
 */
public final class ContactKeys {
    public String buddyPublicKey;
    public String buddySeed;
    public String groupPrivateKey;
}

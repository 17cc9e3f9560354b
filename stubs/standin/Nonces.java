package standin;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in servers' nonce scheme: a nonce is issued, then a request proves the password with
 * MD5(nonce + user + password). A nonce serves one request and expires after a time.
 */
public final class Nonces {
    private final Map<String, Long> issued = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lifetimeMillis = 60000;
    private int bornExpired;

    public synchronized String issue() {
        String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        long expiry = System.currentTimeMillis() + lifetimeMillis;
        if (bornExpired > 0) {
            bornExpired--;
            expiry = 0;
        }
        issued.put(nonce, expiry);
        return nonce;
    }

    /** The next count nonces are issued already expired (a slow client, as a test drives it). */
    public synchronized void expireNext(int count) {
        bornExpired = count;
    }

    /** True when the nonce was issued, is still fresh, and is now used up. */
    public boolean consume(String nonce) {
        Long expiry = nonce == null ? null : issued.remove(nonce);
        return expiry != null && expiry >= System.currentTimeMillis();
    }

    public static String digest(String nonce, String user, String password) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest((nonce + user + password).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

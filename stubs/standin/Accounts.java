package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in servers' shared account store: the users that signed up with the stand-ins, their
 * passwords, and the numbers (DIDs) the operator gave them.
 */
public final class Accounts {
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, String> dids = new ConcurrentHashMap<>();

    private Accounts() {
    }

    public static void put(String user, String password) {
        passwords.put(user, password);
    }

    public static String password(String user) {
        return user == null ? null : passwords.get(user);
    }

    /** The operator gives user the number did (a purchase made outside the app). */
    public static void putDid(String user, String did) {
        dids.put(user, did);
    }

    /** The user's DID, or null: the gate of every number service. */
    public static String did(String user) {
        return user == null ? null : dids.get(user);
    }

    /** The user a DID or user name stands for, when that user holds a DID; else null. */
    public static String holder(String userOrDid) {
        if (did(userOrDid) != null) return userOrDid;
        for (Map.Entry<String, String> e : dids.entrySet()) if (e.getValue().equals(userOrDid)) return e.getKey();
        return null;
    }
}

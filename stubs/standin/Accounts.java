package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in servers' shared account store: the users that signed up with the stand-ins and
 * their passwords.
 */
public final class Accounts {
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();

    private Accounts() {
    }

    public static void put(String user, String password) {
        passwords.put(user, password);
    }

    public static String password(String user) {
        return user == null ? null : passwords.get(user);
    }
}

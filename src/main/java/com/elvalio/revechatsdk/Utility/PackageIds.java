package com.elvalio.revechatsdk.Utility;

/**
 * Package ids from the login reply (pkgid) whose accounts offer voice and video calls.
 */
public final class PackageIds {
    public static final int CALL_PACKAGE = 3;
    public static final int CALL_PACKAGE_EXTENDED = 4;
}

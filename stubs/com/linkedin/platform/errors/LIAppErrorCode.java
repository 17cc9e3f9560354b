package com.linkedin.platform.errors;

/**
 * Stand-in for the LinkedIn SDK (not served): why authorization failed on this side.
 */
public enum LIAppErrorCode {
    USER_CANCELLED
}

package com.linkedin.platform.errors;

/**
 * Stand-in for the LinkedIn SDK (not served): a failed authorization.
 */
public class LIAuthError {
    private final String errorInfo;
    private final String errorDescription;

    public LIAuthError(LIAppErrorCode code, String errorDescription) {
        this(code.name(), errorDescription);
    }

    public LIAuthError(String errorInfo, String errorDescription) {
        this.errorInfo = errorInfo;
        this.errorDescription = errorDescription;
    }

    @Override
    public String toString() {
        return errorInfo + ": " + errorDescription;
    }
}

package com.linkedin.platform.errors;

/**
 * Stand-in for the LinkedIn SDK (not served): a failed API request.
 */
public class LIApiError extends Exception {
    public enum ErrorType {
        accessTokenIsNotSet, other
    }

    private final ErrorType errorType;

    public LIApiError(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public LIApiError(String message, Throwable cause) {
        this(ErrorType.other, message, cause);
    }

    @Override
    public String toString() {
        return errorType + ": " + getMessage();
    }
}

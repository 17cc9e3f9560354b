package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

/**
 * Stand-in for the LinkedIn SDK (not served): told how LinkedIn's authorization ended.
 */
public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}

package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

/**
 * Stand-in for the LinkedIn SDK (not served): told how an API request ended.
 */
public interface ApiListener {
    void onApiSuccess();

    void onApiError(LIApiError error);
}

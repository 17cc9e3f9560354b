/*
 * Holds the shared worker pool that Uploader.worker creates lazily and FileApi.shutdown stops.
 */
package com.elvalio.api.fileApi;

import java.util.concurrent.ExecutorService;

final class ExecutorHolder {
    static volatile ExecutorService executor;
}

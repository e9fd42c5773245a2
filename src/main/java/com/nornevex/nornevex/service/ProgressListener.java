/*
 * Callback that reports bytes read against the content length and whether reading is done.
 */
package com.nornevex.nornevex.service;

public interface ProgressListener {
    void update(long bytesRead, long contentLength, boolean done);
}

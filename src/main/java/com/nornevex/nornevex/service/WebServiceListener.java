package com.nornevex.nornevex.service;

public interface WebServiceListener {
    /**
     * Gets the response body; it is called off the UI thread.
     */
    void onResponse(String response);
}

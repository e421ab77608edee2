/*
 * Mutable holder pairing an HTTP status code with its response string; toString shows both.
 */
package com.minolin.tapsdk.internal.utils;

public final class HttpResult {
    public int httpResponseCode;
    public String response;

    @Override
    public String toString() {
        return "httpResponseCode: " + httpResponseCode + "  response: " + response;
    }
}

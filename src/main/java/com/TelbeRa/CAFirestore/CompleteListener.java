/*
 * Callback pair for asynchronous results: data on success, message on error.
 */
package com.TelbeRa.CAFirestore;

public interface CompleteListener {
    public void success(Object data);
    public void error(String message);
}

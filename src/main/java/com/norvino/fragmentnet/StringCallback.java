/*
 * Callback interface whose one method receives a single String result when called.
 */
package com.norvino.fragmentnet;

public interface StringCallback {
    void onResult(String result);
}

/*
 * Callback that receives a Throwable reported by the code it is registered with.
 */
package com.privitra;

public interface ErrorListener {
    public void onError(Throwable t);
}

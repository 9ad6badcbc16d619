/*
 * Checked exception for store failures, such as an attachment not found while online or a
 * transform string that fails to parse.
 */
package com.google.apps.dots.android.dotslib.store;

/**
 * DotsStore exception type
 */
public class DotsStoreException extends Exception {

    public DotsStoreException() {
        super();
    }

    public DotsStoreException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DotsStoreException(String detailMessage) {
        super(detailMessage);
    }

    public DotsStoreException(Throwable throwable) {
        super(throwable);
    }
}

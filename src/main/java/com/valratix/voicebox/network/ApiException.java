/*
 * Failure carrying a numeric code next to its message; ApiObserver builds one from each stream
 * error.
 */
package com.valratix.voicebox.network;

public class ApiException extends Exception {

    private int code;


    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}

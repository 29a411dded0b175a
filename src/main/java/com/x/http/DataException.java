/*
 * Checked exception pairing a numeric code with its message; the one-argument form uses code 0.
 */
package com.x.http;

public class DataException extends Exception {
    private int code;
    private String message;

    public DataException(String message) {
        this(0, message);
    }

    public DataException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}

package com.lanmenex.util.server.web;

/**
 * Passes a value on to the caller, which uses it as the value itself.
 */
public class SecureCheck {

    public String getString(String value) {
        return value;
    }

    public byte[] getByteArray(byte[] value) {
        return value;
    }
}

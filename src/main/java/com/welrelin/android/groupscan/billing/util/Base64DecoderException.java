package com.welrelin.android.groupscan.billing.util;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 *
 */
public class Base64DecoderException extends Exception {
	public Base64DecoderException() {}

    /**
     * Carries a message describing the bad input, for callers that report where decoding failed.
     */
    public Base64DecoderException(String s) {
        super(s);
    }
}

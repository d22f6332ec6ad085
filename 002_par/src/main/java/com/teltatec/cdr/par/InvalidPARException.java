package com.teltatec.cdr.par;

/**
 * A pushed authorization request that is refused, with the OAuth error code to answer.
 */
public class InvalidPARException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * The OAuth error code answered for this refusal. The message holds the detail.
     */
    private final String errorCode;

    public InvalidPARException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

/*
 * Checked exception that carries an integer error code; toString turns the three public code
 * constants into fixed messages and maps every other code to a generic one.
 */
package io.nold.log;

public class CacheException extends Exception {
    public static final int NO_CACHE = 1;
    public static final int MD5_NOT_FOUND = 2;
    public static final int IO_INTERFACE_ERROR = 3;


    /**
     * Set once by the constructor; any int is accepted, not just the three constants.
     */
    private int errorCode;

    public CacheException(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Codes other than the three constants fall through to the generic message.
        switch (errorCode) {
            case NO_CACHE:
                return "No cache!";
            case MD5_NOT_FOUND:
                return "MD5 not found!";
            case IO_INTERFACE_ERROR:
                return "IO interface errrr!";
        }
        return "Unexpected error!";
    }
}

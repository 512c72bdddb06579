/*
 * Checked exception that carries a status code as a string, and its toString reports only that
 * code.
 */
package io.nold.log;

public class StatusException extends Exception {
    protected String statusCode;

    public StatusException(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return String.format("statusCode: %s", statusCode);
    }

}

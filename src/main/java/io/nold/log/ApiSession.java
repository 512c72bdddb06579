/*
 * An abstract class with no behavior; it holds only a log tag.
 */
package io.nold.log;

public abstract class ApiSession {
    /**
     * Resolves to "ApiSession", the class's simple name.
     */
    private static final String tag = ApiSession.class.getSimpleName();
}

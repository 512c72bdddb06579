package io.nold.log;

/**
 * Holds only a private log tag and declares nothing for subclasses.
 */
public abstract class NavigatorBase {
    private static final String tag = NavigatorBase.class.getSimpleName();
}

package com.Torravel.DjLaguDayakHaning;

/**
 * Singleton implemented with a nested holder class.
 */
public final class Singleton {
    // Private Singleton constructor
    private Singleton() {}

    /**
     * The instance is created when the holder class is first accessed.
     */
    static final class InstanceHolder {
        /**
         * Created on first access to InstanceHolder. Class initialization makes this lazy and
         * thread-safe.
         */
        public static final Singleton INSTANCE = new Singleton();
    }
}

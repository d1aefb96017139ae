/*
 * Process-wide singleton that keeps whichever UUIDImpl setImpl was last given; a later call
 * replaces the earlier one.
 */
package com.melrerix.uuid;

/**
 * Holds the UUIDImpl that the activity sets at start.
 */
public class UUIDHelper {
    private static final UUIDHelper INSTANCE = new UUIDHelper();

    private UUIDImpl mImpl;

    public static UUIDHelper getInstance() {
        return INSTANCE;
    }

    public void setImpl(UUIDImpl impl) {
        mImpl = impl;
    }
}

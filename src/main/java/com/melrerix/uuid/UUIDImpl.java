package com.melrerix.uuid;

/**
 * The device id source that UnityPlayerActivity hands to UUIDHelper.
 */
public class UUIDImpl {
}

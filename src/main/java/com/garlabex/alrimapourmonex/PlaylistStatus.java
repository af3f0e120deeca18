/*
 * The load, expand and save stages of a playlist, each with its success, error and cancelled
 * outcomes.
 */
package com.garlabex.alrimapourmonex;

/**
 * Status of a playlist manager, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

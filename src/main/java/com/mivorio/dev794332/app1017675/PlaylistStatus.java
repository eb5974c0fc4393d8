package com.mivorio.dev794332.app1017675;

/**
 * The step a playlist manager is at, or how its last step ended. The managers keep it in their
 * shared preferences by name and send it in their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded from a file no older than the load's max age. */
	FRESH,
	/** The file is older than the load's max age (or stamped in the future). */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}

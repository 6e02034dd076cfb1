package net.mivorio.dev734845.app812532;

/**
 * What the playlist manager last did, as it broadcasts and stores it.
 */
enum PlaylistStatus {
	/**
	 * Loading, expanding and saving each have their own outcome values.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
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

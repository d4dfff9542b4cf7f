/*
 * Names the steps of a playlist manager's load, expand and save work, with in-progress, done,
 * error and cancelled outcomes for each; the stored and broadcast names must stay fixed.
 */
package com.mivorio.dev844351.app983815;

/**
 * What a playlist manager last did with its playlist. The managers persist the constant's name in
 * their preferences and broadcast it as a String extra, so the names must not change.
 */
public enum PlaylistStatus {
	/** Nothing has been written yet. */
	UNKNOWN,
	LOADING,
	/** Loaded, and younger than the maximum age. */
	FRESH,
	/** Loaded, but older than the maximum age or saved in the future. */
	STALE,
	/** No saved file. */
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

/*
 * Holds process-wide mutable static settings: ids, a default snooze length, a use counter,
 * vibration timing patterns with their pause lengths, and a playback-stopped flag.
 */
package com.melretia;

public class TimingConfig{
	
	public static int primaryId = 61324974;
	public static int secondaryId = 61324974+1;

	public static int tertiaryId = 61324974+2;
	public static int quaternaryId = 61324974+2;

	/**
	 * 1800000 ms is 30 minutes.
	 */
	public static long defaultSnoozeMillis = 1800000L;

	public static long countedUses = 0;

	// durations in milliseconds
	public static final long[][] vibrationPatterns ={
	       { 0, 90, 45, 90, 45, 90, 2140 }, 
	       { 0,333,333,333,333,167,167,167,167, 333, 2667},
	       { 208, 208 ,70, 139, 70, 208 ,347, 278 ,139, 208, 139, 486, 2500},
	       { 0, 2667, 333, 333, 333, 333, 333, 333, 333 } };

	public static final long[] pauseDurations = { 2500L, 5000L ,5000L, 5000L };
	public static boolean playbackStopped = false;

}

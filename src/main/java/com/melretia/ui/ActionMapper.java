/*
 * Translates a string key plus a flag value into an integer action code.
 */
package com.melretia.ui;

import com.melretia.DebugUtils;

public class ActionMapper {
	private static final String TAG = ActionMapper.class.getSimpleName(); 
	
    public static String eventTypeName(int e) {
    	return "eventType#" + e;
    }

	/**
	 * Known keys give one code when v is 1 and another otherwise; unknown keys are logged and give
	 * 0.
	 */
	public static int mapAction(String o, int v) {
		switch (o) {
		case "es_alert_snooze":
			return (1 == v ? 2 : 8);
			
		case "es_alert_repeat":
			return 1 == v ? 3 : 4;
			
		case "es_row_pb_one_event":
			return 1 == v ? 24 : 26;

		default:
			DebugUtils.logCrashFormat("todo: set action for (%s, %s)", o, v);
			return 0;
		}
	}
	
}

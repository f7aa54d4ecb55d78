/*
 * Maps an integer user-action code to a readable name through a single switch. Codes without a
 * case get a generated "UA#" name, so the result is never null.
 */
package com.melretia.model;

public class UserActionNames {

    public static String actionName(int action) {
        final String name;
        switch (action) {
            // Code 0 maps to the undefined-action name rather than falling to the default.
            case 0: name = "_UA_UNDEF"; break;
            case 1: name = "UA_DISMISS"; break;
            case 2: name = "UA_ABORT"; break;
            case 3: name = "UA_REPEAT_MANUAL"; break;
            case 4: name = "UA_SNOOZE"; break;
            case 5: name = "FLEX_SNOOZE"; break;
            case 6: name = "UA_ZERO"; break;
            case 7: name = "UA_START"; break;
            case 8: name = "UA_START_STOPWATCH"; break;
            case 9: name = "UA_STOP"; break;
            case 10: name = "UA_PAUSE"; break;
            case 11: name = "UA_RESUME"; break;
            case 12: name = "UA_ROLLBACK"; break;
            case 13: name = "SPLIT"; break;
            case 14: name = "UA_SYNC"; break;
            case 15: name = "UA_NEW_SESSION"; break;
            case 16: name = "OPEN_SCREEN"; break;
            case 17: name = "TOGGLE_FRAG"; break;
            // 18 has no case and falls to the default.
            case 19: name = "UPDATE_NOTIFICATION"; break;
            case 20: name = "UPDATE_WIDGET"; break;
            case 21: name = "DELETE_SESSION"; break;
            case 22: name = "AFTER_EVENT"; break;
            case 23: name = "AUTO_ACTION"; break;
            // Unknown codes append the number, so 18 becomes "UA#18" and -1 becomes "UA#-1".
            default: name = "UA#" + action;
        }
        return name;
    }
}

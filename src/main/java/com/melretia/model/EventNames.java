/*
 * Maps an integer event code to a readable constant name for display or logging. A single switch
 * assigns one string per known code. Any code without a case falls through to a generated name
 * built from the number, so the method never returns null and never throws.
 */
package com.melretia.model;

public class EventNames{

    /** @return the name of an event code */
    public static String eventName(int click) {
        // Every branch assigns this final local exactly once, including the default branch. The
        // compiler therefore guarantees it is set before the return.
        final String name;
        switch (click) {
            // Codes 10 through 33 carry the AB_ prefix. 28 has no case, so it takes the default
            // name.
            case 10: name = "AB_BACK"; break;
            case 11: name = "AB_CANCEL"; break;
            case 12: name = "AB_CONFIG_SESSION"; break;
            case 13: name = "AB_OK"; break;
            case 14: name = "AB_OPEN_ACTIVE_SESSIONS_FRAG"; break;
            case 15: name = "AB_OPEN_APP_SETTINGS"; break;
            case 16: name = "AB_OPEN_HELP"; break;
            case 17: name = "AB_OPEN_PICKER"; break;
            case 18: name = "AB_PAUSE_SESSION"; break;
            case 19: name = "AB_RESET_WHEEL"; break;
            case 20: name = "AB_SESSION_INFO"; break;
            case 21: name = "AB_SHOW_HISTORY"; break;
            case 22: name = "AB_START_SESSION"; break;
            case 23: name = "AB_STOP_AND_RESET_WHEEL"; break;
            case 24: name = "AB_STOP_SESSION"; break;
            case 25: name = "AB_TOGGLE_OVERFLOW"; break;
            case 26: name = "AB_TOGGLE_REPEAT_TYPE"; break;
            case 27: name = "AB_ZERO_WHEEL"; break;
            case 29: name = "AB_STOP_AND_RESTART"; break;
            case 30: name = "AB_ROLL_N_RESTART"; break;
            case 31: name = "AB_SYNC"; break;
            case 32: name = "AB_PLUS_1"; break;
            case 33: name = "AB_MINUS_1"; break;
            // 52 is the only AB_ code outside the 10 to 33 block.
            case 52: name = "AB_OPEN_REPETITION_PICKER"; break;
            // Codes 240 through 276 carry the HC_ prefix. 252 has no case, so it falls to the
            // default.
            case 240: name = "HC_BATTERY_STATE_CHANGED"; break;
            case 241: name = "HC_CHANGE_FG_SESSION"; break;
            case 242: name = "HC_COUNTDOWN"; break;
            case 243: name = "HC_EDIT_SESSION_PREFS"; break;
            case 244: name = "HC_ERROR"; break;
            case 245: name = "HC_EXIT_APP"; break;
            case 246: name = "HC_INSTRUCTIONS_ENABLEMENT"; break;
            case 247: name = "HC_INVALIDATE_SESSION_DATA"; break;
            case 248: name = "HC_INVALIDATE_SESSION_PB"; break;
            case 249: name = "HC_INVALIDATE_VIEWS"; break;
            case 250: name = "HC_NOTIFY_SESSIONS_LIST_CHANGE"; break;
            case 251: name = "HC_OPEN_LABEL_EDITOR"; break;
            case 253: name = "HC_OP_APPLY_VISUAL"; break;
            case 254: name = "HC_PB_EDITED"; break;
            case 255: name = "HC_POPULATE_SELF"; break;
            case 256: name = "HC_RELEASE_LOCK"; break;
            case 257: name = "HC_SCREEN_FLAG_KEEP_ON"; break;
            case 258: name = "HC_SCREEN_IS_OFF"; break;
            case 259: name = "HC_SCREEN_IS_ON"; break;
            case 260: name = "HC_SETUP_HMS"; break;
            case 261: name = "HC_SETUP_TOOLBAR"; break;
            case 262: name = "HC_SHOW_RATER"; break;
            case 263: name = "HC_SHOW_UNDO_DELETE"; break;
            case 264: name = "HC_SOUND_ICON_CHANGE"; break;
            case 265: name = "HC_SWITCH_TO_SESSION"; break;
            case 266: name = "HC_SYSTEM_TIME_CHANGED"; break;
            case 267: name = "HC_TIME_CHANGED"; break;
            case 268: name = "HC_TOAST_LONG"; break;
            case 269: name = "HC_TOGGLE_ACTIONBAR"; break;
            case 270: name = "HC_TOGGLE_FG_FRAG"; break;
            case 271: name = "HC_UPDATE_MISSED_ALERTS_COUNTER"; break;
            case 272: name = "HC_UX_CALLBACK"; break;
            case 273: name = "HC_WHEEL_EDITED"; break;
            case 274: name = "HC_WHEEL_HELP_EVENT"; break;
            case 275: name = "HC_WHEEL_OP"; break;
            case 276: name = "HC_REQUEST_OVERLAY"; break;
            // Unknown codes get a fixed prefix followed by the decimal number. For example, 28
            // becomes the prefix plus "28", and a negative code such as -5 keeps its minus sign.
            default: name = "\u2318H" + click; break;
        }
        return name;
    }
}

/*
 * Builds protobuf ActionButton descriptions for a fixed set of string uids and keeps each built
 * button in a static map. getButton checks that map and, on a miss, calls createButtonByUid. Its
 * switch sends each known uid to a private builder method, sets the uid on the returned builder
 * and builds it. Each builder method returns a fresh, unbuilt ActionButton.Builder holding a label
 * code, portrait and landscape locations, one or more ButtonModes and visibility settings. A
 * ButtonMode names an icon by svg name or inline path data, and may carry an action code, states
 * or a preference value. buildLabelButton builds directly and bypasses both the uid switch and the
 * cache.
 */
package com.melretia.ui;

import com.melretia.DebugUtils;
import com.melretia.pb.PB.ActionButton;
import com.melretia.pb.PB.ButtonMode;

import java.util.HashMap;

/**
 * Create (or recall from cache) standard/reusable ActionButtons.
 */

public class ActionButtonFactory {

    private final static String TAG = ActionButtonFactory.class.getSimpleName();

    /**
     * A single mode with the back_arrow icon and action 10, at location 7 in both orientations,
     * the same location used by mainButton and buildLabelButton.
     */
    private static ActionButton.Builder backButton() {
        return ActionButton.newBuilder()
                .setLocationLand(7)
                .setLocationPort(7)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("back_arrow").setAction(10));
    }

    /**
     * Shares its location (portrait 22, landscape 29), action 22, FAB sizes (portrait 2, landscape
     * 1) and running-visibility false with timeToButton, yearlyButton and the start buttons. Only
     * the label code and icon differ: here label 17 with the start_stopper icon that
     * startStopwatchButton also uses.
     */
    private static ActionButton.Builder timeFromButton() {
        return ActionButton.newBuilder()
                .setLocationPort(22)
                .setLocationLand(29)
                .setLabelCode(17)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("start_stopper").setAction(22)
                )
                .setVisibilityWhenRunning(false)
                .setFabSizePort(2).setFabSizeLand(1);
    }

    /**
     * Same layout and action as timeFromButton, differing only in label 16 and the start_time_to
     * icon.
     */
    private static ActionButton.Builder timeToButton() {
        return ActionButton.newBuilder()
                .setLocationPort(22)
                .setLocationLand(29)
                .setLabelCode(16)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("start_time_to").setAction(22)
                )
                .setVisibilityWhenRunning(false)
                .setFabSizePort(2).setFabSizeLand(1);
    }

    /**
     * Same layout as timeFromButton with label 1. It reuses the ok icon that okButton shows with
     * action 13, but fires action 22 like the other buttons in this location.
     */
    private static ActionButton.Builder yearlyButton() {
        return ActionButton.newBuilder()
                .setLocationPort(22)
                .setLocationLand(29)
                .setLabelCode(1)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("ok").setAction(22)
                )
                .setVisibilityWhenRunning(false)
                .setFabSizePort(2).setFabSizeLand(1);
    }

    /**
     * Location 11 in both orientations, shared with helpButton, infoButton and
     * sessionConfigButton. No visibility flags are set, so those fields keep their builder
     * defaults.
     */
    private static ActionButton.Builder settingsButton() {
        return ActionButton.newBuilder()
                .setLabelCode(2)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("settings").setAction(15))
                .setLocationLand(11)
                .setLocationPort(11);
    }

    /**
     * Location 9 with action 11, the location also used by okButton, zeroButton, historyButton,
     * restartActiveButton, rollbackInactiveButton and the non-FAB pause countdown.
     */
    private static ActionButton.Builder cancelButton() {
        return ActionButton.newBuilder()
                .setLabelCode(3)
                .setLocationLand(9)
                .setLocationPort(9)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("cancel").setAction(11));
    }

    /**
     * Three modes (no_repeat, infinite_repeat, repeat) all fire action 52, so they differ only in
     * icon. Nothing in this class selects which one is current.
     */
    private static ActionButton.Builder dateRepeatButton() {
        return ActionButton.newBuilder()
                .setLabelCode(9)
                .setLocationLand(1)
                .setLocationPort(1)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("no_repeat").setAction(52))
                .addButtonMode(ButtonMode.newBuilder().setSvgName("infinite_repeat").setAction(52))
                .addButtonMode(ButtonMode.newBuilder().setSvgName("repeat").setAction(52))
                .setVisibilityWhenRunning(false);
    }

    /**
     * Location 11 with the help icon, action 16 and label 18.
     */
    private static ActionButton.Builder helpButton() {
        return ActionButton.newBuilder()
                .setLabelCode(18)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("help").setAction(16)
                )
                .setLocationLand(11)
                .setLocationPort(11);
    }

    /**
     * Location 11 with the info icon, action 20 and label 4.
     */
    private static ActionButton.Builder infoButton() {
        return ActionButton.newBuilder()
                .setLabelCode(4)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("info").setAction(20)
                )
                .setLocationLand(11)
                .setLocationPort(11);
    }

    /**
     * Location 9 with the ok icon, action 13 and label 8.
     */
    private static ActionButton.Builder okButton() {
        return ActionButton.newBuilder()
                .setLabelCode(8)
                .setLocationLand(9)
                .setLocationPort(9)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("ok").setAction(13));
    }

    /**
     * Location 3 in both orientations with the overflow icon and action 25.
     */
    private static ActionButton.Builder overflowButton() {
        return ActionButton.newBuilder()
                .setLabelCode(4)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("overflow").setAction(25)
                )
                .setLocationLand(3)
                .setLocationPort(3);
    }

    /**
     * Visibility is set true while running and false at zero, in the FAB location (22/29, sizes
     * 2/1). It uses the same pause icon, label 7 and action 18 as the first mode of
     * pauseCountdownButton.
     */
    private static ActionButton.Builder pauseStopwatchButton() {
        return ActionButton.newBuilder()
                .setLabelCode(7)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("pause").setAction(18)
                )
                .setVisibilityWhenRunning(true).setVisibilityWhenZero(false)
                .setLocationLand(29)
                .setLocationPort(22)
                .setFabSizePort(2)
                .setFabSizeLand(1);
    }

    /**
     * The icon comes from inline SVG path data through setRawSvg rather than a named asset. Its
     * only mode is tied to state 40 and fires action 32. It sits at location 1, shared with
     * minus1Button and the two repeat buttons.
     */
    private static ActionButton.Builder plus1Button() {
        return ActionButton.newBuilder()
                .setLabelCode(20)
                .addButtonMode(
                        ButtonMode.newBuilder().setRawSvg("M 20 0 A 20.001061 20.001061 0 0 0 0 20 A 20.001061 20.001061 0 0 0 20 40 A 20.001061 20.001061 0 0 0 40.003906 20 A 20.001061 20.001061 0 0 0 20 0 z M 28.642578 9.0351562 L 29.109375 9.0351562 L 29.109375 30.966797 L 24.019531 30.966797 L 24.019531 14.757812 L 19.017578 16.21875 L 19.017578 12.361328 L 28.642578 9.0351562 z M 9.5625 13.953125 L 13.521484 13.953125 L 13.521484 18.732422 L 17.8125 18.732422 L 17.8125 22.365234 L 13.521484 22.365234 L 13.521484 27.28125 L 9.5625 27.28125 L 9.5625 22.365234 L 5.2617188 22.365234 L 5.2617188 18.732422 L 9.5625 18.732422 L 9.5625 13.953125 z").setAction(32).addOnStates(40)
                )
                .setVisibilityWhenRunning(true).setVisibilityWhenZero(false)
                .setLocationLand(1)
                .setLocationPort(1);
    }

    /**
     * Same shape as plus1Button, with action 33 and label 21, and also tied to state 40. It
     * additionally sets the HideLastMin visibility rule, which syncButton uses too.
     */
    private static ActionButton.Builder minus1Button() {
        return ActionButton.newBuilder()
                .setLabelCode(21)
                .addButtonMode(
                        ButtonMode.newBuilder().setRawSvg("M 20.003906 0 A 20.001061 20.001061 0 0 0 0 20 A 20.001061 20.001061 0 0 0 20.003906 40 A 20.001061 20.001061 0 0 0 40.003906 20 A 20.001061 20.001061 0 0 0 20.003906 0 z M 27.601562 9.0351562 L 28.068359 9.0351562 L 28.068359 30.966797 L 22.976562 30.966797 L 22.976562 14.757812 L 17.974609 16.21875 L 17.974609 12.361328 L 27.601562 9.0351562 z M 6.7890625 18.650391 L 15.84375 18.650391 L 15.84375 22.583984 L 6.7890625 22.583984 L 6.7890625 18.650391 z").setAction(33).addOnStates(40)
                )
                .setVisibilityWhenRunning(true).setVisibilityWhenZero(false).setVisibilityRule("HideLastMin")
                .setLocationLand(1)
                .setLocationPort(1);
    }

    /**
     * Four modes, one per repeat icon, each with action 17 and alternate action 26, so changing
     * mode changes only the icon. dateRepeatButton has one mode fewer and no alternate action.
     */
    private static ActionButton.Builder repeatIntervalButton() {
        return ActionButton.newBuilder()
                .setLabelCode(9)
                .setLocationLand(1)
                .setLocationPort(1)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("no_repeat").setAction(17).setAltAction(26))
                .addButtonMode(ButtonMode.newBuilder().setSvgName("infinite_repeat").setAction(17).setAltAction(26))
                .addButtonMode(ButtonMode.newBuilder().setSvgName("repeat").setAction(17).setAltAction(26))
                .addButtonMode(ButtonMode.newBuilder().setSvgName("repeat_blocking").setAction(17).setAltAction(26))
                .setVisibilityWhenRunning(false);
    }

    /**
     * Location 11 with the config icon, action 12 and label 11.
     */
    private static ActionButton.Builder sessionConfigButton() {
        return ActionButton.newBuilder()
                .setLabelCode(11)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("config").setAction(12)
                )
                .setLocationLand(11)
                .setLocationPort(11);
    }

    /**
     * The start_countdown mode has no state while the resume_down mode is tied to state 36; both
     * fire action 22. Visibility is false both at zero and while running, and it takes the FAB
     * location like the other start buttons.
     */
    private static ActionButton.Builder startCountdownButton() {
        return ActionButton.newBuilder()
                .setLabelCode(15)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("start_countdown").setAction(22))
                .addButtonMode(ButtonMode.newBuilder().setSvgName("resume_down").setAction(22).addOnStates(36))
                .setVisibilityWhenZero(false)
                .setVisibilityWhenRunning(false)
                .setLocationPort(22)
                .setLocationLand(29)
                .setFabSizePort(2)
                .setFabSizeLand(1);
    }

    /**
     * Like startCountdownButton, but the resume_up mode is tied to state 50 instead of 36. Only
     * the running flag is set, so visibility at zero keeps its builder default.
     */
    private static ActionButton.Builder startStopwatchButton() {
        return ActionButton.newBuilder()
                .setLocationPort(22)
                .setLocationLand(29)
                .setLabelCode(14)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("start_stopper").setAction(22))
                .addButtonMode(ButtonMode.newBuilder().setSvgName("resume_up").setAction(22).addOnStates(50))
                .setVisibilityWhenRunning(false)
                .setFabSizePort(2)
                .setFabSizeLand(1);
    }

    /**
     * Stop icon with action 24 in the FAB location; visibility is true while running and false at
     * zero. pauseCountdownButton has a stop mode with the same icon and action, limited to state
     * 41.
     */
    private static ActionButton.Builder stopButton() {
        return ActionButton.newBuilder()
                .setLabelCode(12)
                .setLocationPort(22)
                .setLocationLand(29)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("stop")
                                .setAction(24)
                )
                .setVisibilityWhenZero(false)
                .setVisibilityWhenRunning(true)
                .setFabSizePort(2)
                .setFabSizeLand(1);
    }

    /**
     * Two modes tied to different states: the inline-SVG mode on state 40 fires action 31, and the
     * stopnroll mode on state 38 fires action 23. Icon and action of the second mode match
     * restartActiveButton and the onPref 1 mode of pauseCountdownButton. Uses the FAB location and
     * the HideLastMin rule.
     */
    private static ActionButton.Builder syncButton() {
        return ActionButton.newBuilder()
                .setLabelCode(19)
                .addButtonMode(
                        ButtonMode.newBuilder().setRawSvg("M 22.724609 0.005859375 A 5.6679136 5.6679136 0 0 0 22.158203 0.0078125 A 5.6679136 5.6679136 0 0 0 19.621094 0.76171875 A 5.6679136 5.6679136 0 0 0 17.550781 8.5019531 A 5.6679136 5.6679136 0 0 0 25.291016 10.580078 A 5.6679136 5.6679136 0 0 0 27.365234 2.8359375 A 5.6679136 5.6679136 0 0 0 22.724609 0.005859375 z M 21.796875 5.0078125 L 23.121094 5.0078125 L 23.121094 6.3300781 L 21.796875 6.3300781 L 21.796875 5.0078125 z M 7.7539062 6.7910156 L 9.0449219 9.0332031 C 3.5604649 13.125695 1.0000003e-06 19.646608 0 27.007812 C -1.9999997e-06 39.400053 10.066744 49.466797 22.458984 49.466797 C 34.851224 49.466797 44.916018 39.400054 44.916016 27.007812 C 44.916015 19.645394 41.355 13.121894 35.869141 9.0292969 L 37.160156 6.7910156 L 29.972656 6.7910156 L 33.570312 13.017578 L 34.900391 10.710938 C 39.80726 14.45432 42.97656 20.350052 42.976562 27.007812 C 42.976563 38.351112 33.802285 47.525391 22.458984 47.525391 C 11.115683 47.525391 1.9414043 38.351122 1.9414062 27.007812 C 1.9414072 20.349964 5.1104312 14.454051 10.017578 10.710938 L 11.347656 13.017578 L 14.943359 6.7910156 L 7.7539062 6.7910156 z M 20.197266 20.835938 C 19.425387 20.835938 18.718704 21.011374 18.074219 21.371094 C 17.437226 21.730804 16.871561 22.270482 16.376953 22.982422 L 16.376953 21.136719 L 12.332031 21.136719 L 12.332031 33.726562 L 16.376953 33.726562 L 16.376953 27.533203 C 16.376953 26.356633 16.584246 25.451766 17.003906 24.822266 C 17.423572 24.185286 18.024988 23.869141 18.796875 23.869141 C 19.411383 23.869141 19.832466 24.069929 20.072266 24.474609 C 20.312076 24.871789 20.433594 25.770162 20.433594 27.164062 L 20.433594 33.726562 L 24.480469 33.726562 L 24.480469 27.544922 C 24.495469 26.353372 24.712825 25.443943 25.125 24.814453 C 25.544668 24.184963 26.134052 23.869141 26.898438 23.869141 C 27.482965 23.869141 27.905683 24.069929 28.167969 24.474609 C 28.430266 24.871789 28.5625 25.520319 28.5625 26.412109 C 28.5625 26.606949 28.556498 26.752512 28.548828 26.857422 C 28.548828 26.962322 28.545129 27.066622 28.537109 27.164062 L 28.537109 33.726562 L 32.585938 33.726562 L 32.585938 26.060547 C 32.585938 24.359407 32.210019 23.061702 31.453125 22.169922 C 30.696232 21.278132 29.59088 20.835938 28.144531 20.835938 C 27.305206 20.835938 26.536461 21.042898 25.832031 21.455078 C 25.135082 21.859748 24.531076 22.449156 24.021484 23.228516 C 23.676756 22.471626 23.168913 21.882571 22.501953 21.462891 C 21.834982 21.043221 21.066579 20.835937 20.197266 20.835938 z")
                                .addOnStates(40)
                                .setAction(31)
                )
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("stopnroll").addOnStates(38)
                                .setAction(23)
                )
                .setVisibilityWhenRunning(true).setVisibilityWhenZero(false).setVisibilityRule("HideLastMin")
                .setLocationLand(29)
                .setLocationPort(22)
                .setFabSizePort(2)
                .setFabSizeLand(1);
    }

    /**
     * Location 9 with the zero icon and action 27; both visibility flags are false.
     */
    private static ActionButton.Builder zeroButton() {
        return ActionButton.newBuilder()
                .setLabelCode(13)
                .addButtonMode(ButtonMode.newBuilder().setSvgName("zero").setAction(27))
                .setVisibilityWhenZero(false).setVisibilityWhenRunning(false)
                .setLocationLand(9)
                .setLocationPort(9);
    }

    // fabby: place the button in the FAB slot instead of the regular menu slot
    private static ActionButton.Builder pauseCountdownButton(boolean fabby) {
        // Four modes: pause (action 18, no state), stop (action 24, state 41), and two on state 38
        // that differ by onPref. onPref 1 gives stopnroll with action 23, onPref 2 gives
        // stopnstart with action 29. The same prefKey/onPref pairing appears in
        // restartActiveButton and rollbackInactiveButton. Location is left for the branch below.
        ActionButton.Builder pdown = ActionButton.newBuilder()
                .setPrefKey("button_pause_countown")
                .setLabelCode(7)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("pause").setAction(18)
                )
                 .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("stop")
                                .setAction(24).addOnStates(41)
                )
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("stopnroll").addOnStates(38)
                                .setAction(23).setOnPref(1)
                )
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("stopnstart").addOnStates(38)
                                .setAction(29).setOnPref(2)
                )
                .setVisibilityWhenRunning(true)
                ;
        // For example, uid PauseCountdown takes this branch and gets the FAB location and sizes of
        // the other FAB buttons. PauseCountdown_NF takes the else branch: location 9 with both FAB
        // sizes left unset.
        if (fabby) {
            pdown.setLocationLand(29)
                    .setLocationPort(22)
                    .setFabSizePort(2)
                    .setFabSizeLand(1);
        }
        else {
            pdown.setLocationLand(9).setLocationPort(9);
        }
        // Returned unbuilt so createButtonByUid can still set the uid before build.
        return pdown;
    }

    /**
     * Location 9 with the history icon and action 21, with the label shown as in mainButton.
     */
    private static ActionButton.Builder historyButton() {
        return ActionButton.newBuilder()
                .setLabelCode(6)
                .setLocationLand(9).setLocationPort(9)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("history").setAction(21)
                ).setShowLabel(true);
    }

    /**
     * Location 7 with the active icon, action 14 and label 5, label shown.
     */
    private static ActionButton.Builder mainButton() {
        return ActionButton.newBuilder()
                .setLabelCode(5)
                .setLocationLand(7).setLocationPort(7)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("active").setAction(14)
                )
                .setShowLabel(true);
    }

    /**
     * Carries no label code. Its two modes are distinguished only by onPref under key
     * button_restart: 1 gives stopnroll with action 23, 2 gives stopnstart with action 29. Neither
     * mode is tied to a state.
     */
    private static ActionButton.Builder restartActiveButton() {
        return ActionButton.newBuilder()
                .setPrefKey("button_restart")
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("stopnroll")
                                .setAction(23).setOnPref(1)
                )
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("stopnstart")
                                .setAction(29).setOnPref(2)
                )
                .setVisibilityWhenRunning(true)
                .setLocationLand(9).setLocationPort(9);
    }

    /**
     * Both modes are tied to state 36 and distinguished by onPref under key button_reset: 1 gives
     * reset with action 19, 2 gives restart with action 30. It also sets the SmartReset rule and
     * visibility false while running.
     */
    private static ActionButton.Builder rollbackInactiveButton() {
        return ActionButton.newBuilder()
                .setLabelCode(10)
                .setPrefKey("button_reset")
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("reset").addOnStates(36)
                                .setAction(19).setOnPref(1)
                )
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName("restart").addOnStates(36)
                                .setAction(30).setOnPref(2)
                )
                .setVisibilityWhenRunning(false)
                .setVisibilityRule("SmartReset")
                .setLocationLand(9).setLocationPort(9);
    }

    /**
     * Returns a finished button rather than a builder, with no uid and no cache entry, so each
     * call yields a separate object. Its single mode sets only the svg name, so no action is
     * assigned. It always uses location 7 with the label shown.
     */
    public static ActionButton buildLabelButton(int labelCode, String svgName) {
        return ActionButton.newBuilder()
                .setLabelCode(labelCode)
                .setLocationLand(7).setLocationPort(7)
                .addButtonMode(
                        ButtonMode.newBuilder().setSvgName(svgName)
                ).setShowLabel(true)
                .build();
    }


    /* built buttons, keyed by uid */
    private static final HashMap<String, ActionButton> buttonCache = new HashMap<>();

    /**
     * Returns the cached button for uid, building and caching it on first request. A null uid or
     * an unknown uid is logged through DebugUtils.logCrashFormat and yields null.
     */
    public static ActionButton getButton(String uid) {
        ActionButton button= null;
        if (uid == null) {
            DebugUtils.logCrashFormat("null uid");
        }
        else {
            // A miss builds the button once; later calls with the same uid return that same
            // instance from the map.
            if (!buttonCache.containsKey(uid)) {
                ActionButton newButton = createButtonByUid(uid);
                // Unknown uids are never stored, so every request for one repeats the switch and
                // logs again. Each such request logs twice: once from the switch default and once
                // here.
                if (newButton == null) {
                    DebugUtils.logCrashFormat("missing uid (%s)", uid);
                    return button;
                }
                buttonCache.put(uid, newButton);
            }
            // After the put above, this lookup finds a value for every uid the switch knows.
            button = buttonCache.get(uid);
        }

        return button;
    }


    /**
     * Maps a uid to its builder method and sets that uid on the fresh builder, so the built button
     * carries the key it is cached under; returns null for any uid not listed. Matching is exact
     * and case-sensitive. getButton screens out null first, which matters because switching on a
     * null String throws NullPointerException.
     */
    private static ActionButton createButtonByUid(String uid) {
        ActionButton button = null;
        switch (uid) {
            case "Back":
                button = backButton().setUid(uid).build();
                break;

            case "ActivateTimeTo":
                button = timeToButton().setUid(uid).build();
                break;
            case "ActivateTimeFrom":
                button = timeFromButton().setUid(uid).build();
                break;
            case "ActivateYearly":
                button = yearlyButton().setUid(uid).build();
                break;

            case "AppSettings":
                button = settingsButton().setUid(uid).build();
                break;
            case "Cancel":
                button = cancelButton().setUid(uid).build();
                break;
            case "DateRepeat":
                button = ActionButtonFactory.dateRepeatButton().setUid(uid).build();
                break;
            case "Help":
                button = ActionButtonFactory.helpButton().setUid(uid).build();
                break;
            case "Info":
                button = ActionButtonFactory.infoButton().setUid(uid).build();
                break;
            case "Ok":
                button = ActionButtonFactory.okButton().setUid(uid).build();
                break;
            case "Overflow":
                button = ActionButtonFactory.overflowButton().setUid(uid).build();
                break;

            // Two uids share one builder method: the _NF uid passes false for location 9, the
            // plain one true for the FAB location.
            case "PauseCountdown_NF":
                button = ActionButtonFactory.pauseCountdownButton(false).setUid(uid).build();
                break;
            case "PauseCountdown":
                button = ActionButtonFactory.pauseCountdownButton(true).setUid(uid).build();
                break;

            case "PauseStopwatch":
                button = ActionButtonFactory.pauseStopwatchButton().setUid(uid).build();
                break;
            case "RepeatInterval":
                button = ActionButtonFactory.repeatIntervalButton().setUid(uid).build();
                break;
            case "SessionConfig":
                button = ActionButtonFactory.sessionConfigButton().setUid(uid).build();
                break;

            case "StartCountdown":
                button = ActionButtonFactory.startCountdownButton().setUid(uid).build();
                break;
            case "StartStopwatch":
                button = ActionButtonFactory.startStopwatchButton().setUid(uid).build();
                break;
            case "Stop":
                button = ActionButtonFactory.stopButton().setUid(uid).build();
                break;


            case "Zero":
                button = ActionButtonFactory.zeroButton().setUid(uid).build();
                break;

            case "History":
                button = historyButton().setUid(uid).build();
                break;

            case "Main":
                button = mainButton().setUid(uid).build();
                break;

            case "RestartActive":
                button = restartActiveButton().setUid(uid).build();
                break;

            case "RollbackInactive":
                button = rollbackInactiveButton().setUid(uid).build();
                break;

            case "Sync":
                button = syncButton().setUid(uid).build();
                break;


            case "Plus1":
                button = plus1Button().setUid(uid).build();
                break;
            case "Minus1":
                button = minus1Button().setUid(uid).build();
                break;

            default:
                DebugUtils.logCrashFormat("didn't find uid (%s)", uid);
                break;
        }
        return button;

    }
}

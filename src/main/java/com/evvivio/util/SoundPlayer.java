/*
 * Wraps one Android MediaPlayer in a process-wide singleton and mirrors the platform playback
 * state machine in a PlayerState field, so most operations first check that the current state
 * allows the matching MediaPlayer call and otherwise return a failure value instead of throwing.
 * The usual call order is reset, then setUriSource or setFileSource, then prepare or prepareAsync,
 * then start, with stop, seekTo and setLooping accepted in the later states. Failures log
 * diagnostics and set AlarmSoundPlayer.playbackFailed mostly only when
 * DebugUtils.soundDebugEnabled is on; reset's exception path sets the flag regardless. The
 * platform error, prepared and completion listeners update the same state under the class lock,
 * and getInstance rebuilds the player whenever the state is ERROR or ENDED.
 */
package com.evvivio.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.melretia.CdApplication;
import com.melretia.DebugUtils;

import java.io.IOException;
import java.util.EnumSet;

/*
Долгоживущий синглтон-обёртка над MediaPlayer, которая отслеживает состояние плеера
и проверяет его перед каждым вызовом.
 */
public class SoundPlayer {

    private static String TAG = SoundPlayer.class.getSimpleName();

    /**
     * Created lazily by getInstance; the error and info listeners call back through this field
     * rather than through the enclosing object.
     */
    private static SoundPlayer instance;
    /**
     * Replaced by init, and also overwritten by the prepared and completion listeners with the
     * MediaPlayer they are handed.
     */
    private MediaPlayer player;

    // состояние плеера
    private static PlayerState state = null;

    /**
     * Mirrors the MediaPlayer life cycle; PREPARING is set only by prepareAsync, and ENDED marks a
     * released player. getInstance treats both ERROR and ENDED as a need to rebuild.
     */
    public enum PlayerState {
        IDLE, ERROR,
        INITIALIZED,
        PREPARING, PREPARED, STARTED,
        STOPPED,
        PLAYBACK_COMPLETE,
        PAUSED,
        ENDED
    }

    /**
     * Private, so getInstance is the only way to obtain the wrapper; a fresh MediaPlayer is built
     * right away by init.
     */
    private SoundPlayer() {
        init();
    }

    /**
     * Discards any existing player and builds a new one in IDLE with a partial wake lock and the
     * error and info listeners attached. A failure while releasing the old player is only logged,
     * so a new player is created regardless. The prepared and completion listeners are not
     * attached here, so setPreparedCallback and setCompletionCallback must be called again after
     * any init, including the ones triggered by reset or getInstance.
     */
    public synchronized void init() {
        Log.d(TAG, "init>");
        try {
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception e) {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("createNewPlayer: failed to release old player");
                CrashlyticsWrapper.log(e.getMessage());
            }
        }

        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off; the
        // platform requires the WAKE_LOCK permission for this call.
        player.setWakeMode(CdApplication.appContext, PowerManager.PARTIAL_WAKE_LOCK);
        // The state is static, so setting it here makes every later state check start from IDLE
        // for the new player.
        state = PlayerState.IDLE;
        player.setOnErrorListener(errorListener);
        player.setOnInfoListener(infoListener);
        Log.d(TAG, "<init");
    }

    /**
     * On the first call this creates the singleton; on every call it also rebuilds the MediaPlayer
     * when the last known state is ERROR or ENDED. Example: after release the state is ENDED, so
     * the next getInstance runs init and hands back a player in IDLE.
     */
    public static SoundPlayer getInstance() {
        // This is the same class lock the error, prepared and completion listeners take, so a
        // rebuild cannot interleave with their state updates.
        synchronized (SoundPlayer.class) {
            if (instance == null) {
                instance = new SoundPlayer();
            }
            if (state == PlayerState.ERROR || state == PlayerState.ENDED) {
                instance.init();
            }
        }
        return instance;
    }

    /**
     * Releases the platform player once; a second call sees ENDED and does nothing. Even when
     * release throws IllegalStateException the state still becomes ENDED, so the next getInstance
     * call builds a new player.
     */
    public synchronized void release() {
        if (state != PlayerState.ENDED) {
            try {
                player.release();
                state = PlayerState.ENDED;
            } catch (IllegalStateException e) {
                Log.e(TAG, "failed release player", e);
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("Avoided MediaWrapper IllegalStateException - cought exception");
                    CrashlyticsWrapper.log(state.name());
                }
                state = PlayerState.ENDED;
            }
        }
    }

    /**
     * Brings the player back to IDLE. In states where MediaPlayer.reset is legal it resets in
     * place; from PREPARING, ENDED or a null state, or when reset throws, it rebuilds through
     * init, which also ends in IDLE. Any data source, prepared content or looping setting is lost
     * either way.
     */
    public synchronized void reset() {
        if (EnumSet.of(
                PlayerState.IDLE,
                PlayerState.INITIALIZED,
                PlayerState.PREPARED,
                PlayerState.STARTED,
                PlayerState.PAUSED,
                PlayerState.STOPPED,
                PlayerState.ERROR,
                PlayerState.PLAYBACK_COMPLETE
        ).contains(state)) {
            try {
                player.reset();
                state = PlayerState.IDLE;
            } catch (Exception e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("snd failed resetNew. err:");
                    CrashlyticsWrapper.log(e.getMessage());
                }
                // Unlike most failure paths here, this flag is set even when debug logging is off.
                AlarmSoundPlayer.playbackFailed = true;
                init();
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd resetNew skipped. state:");
                CrashlyticsWrapper.log(state.name());
            }
            init();
        }
    }

    /**
     * Outcome of the two source setters; WTF covers a wrong state, a null uri in setUriSource and
     * any throwable other than IllegalStateException or IOException.
     */
    public enum SetSourceResult {
        SUCCESS, ILLEGAL_STATE, IOEX, WTF
    }

    /**
     * Only valid in IDLE with a non-null uri. Returns WTF for a wrong state, a null uri or an
     * unexpected throwable. The playbackFailed flag is set only when DebugUtils.soundDebugEnabled is true.
     */
    public synchronized SetSourceResult setUriSource(Context context, Uri uri) {
        // Requires IDLE, so callers normally call reset first; a null uri skips the platform call
        // entirely and falls through to WTF.
        if (state == PlayerState.IDLE && uri != null) {
            try {
                player.setDataSource(context.getApplicationContext(), uri);
                state = PlayerState.INITIALIZED;
                return SetSourceResult.SUCCESS;
            } catch (IllegalStateException e) {
                Log.e(TAG, "failed setting data source", e);
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("! snd setUriDataSource_fail_ISX:");
                    CrashlyticsWrapper.log(uri.toString());
                    CrashlyticsWrapper.log(state.name());
                    CrashlyticsWrapper.log("sound_impl " + DebugUtils.pending);
                    AlarmSoundPlayer.playbackFailed = true;
                }
                return  SetSourceResult.ILLEGAL_STATE;
            } catch (IOException e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("snd setUriDataSource_fail_IOX:");
                    CrashlyticsWrapper.log(uri.toString());
                    CrashlyticsWrapper.log(e.getMessage());
                    CrashlyticsWrapper.log("sound_impl " + DebugUtils.pending);
                    CrashlyticsWrapper.log(e.getMessage());
                    AlarmSoundPlayer.playbackFailed = true;
                }
                return SetSourceResult.IOEX;
            } catch (Throwable e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("snd setDataSource_uri_fail_other:");
                    CrashlyticsWrapper.log(uri.toString());
                    CrashlyticsWrapper.log("sound_impl " + DebugUtils.pending);
                    CrashlyticsWrapper.log(e.getMessage());
                    AlarmSoundPlayer.playbackFailed = true;
                }
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd can't setDataSource from url. state:");
                CrashlyticsWrapper.log(state.name());
            }
        }
        // Reached only from the wrong-state branch or the catch-all throwable branch, because the
        // IllegalStateException and IOException branches return earlier.
        if (DebugUtils.soundDebugEnabled)
            AlarmSoundPlayer.playbackFailed = true;

        return SetSourceResult.WTF;
    }

    /**
     * File-path counterpart of setUriSource with the same IDLE rule and result codes; unlike it,
     * the path is not checked for null before use.
     */
    public synchronized SetSourceResult setFileSource(String file) {
        if (state == PlayerState.IDLE) {
            try {
                player.setDataSource(file);
                state = PlayerState.INITIALIZED;
                return SetSourceResult.SUCCESS;
            } catch (IllegalStateException e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("! snd setFileDataSource_fail_ISX:");
                    CrashlyticsWrapper.log(file);
                    CrashlyticsWrapper.log(state.name());
                    CrashlyticsWrapper.log("sound_impl " + DebugUtils.pending);
                    CrashlyticsWrapper.log(e.getMessage());
                    AlarmSoundPlayer.playbackFailed = true;
                }
                return  SetSourceResult.ILLEGAL_STATE;
            } catch (IOException e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("snd setFileDataSource_file_fail_IOX:");
                    CrashlyticsWrapper.log(file);
                    CrashlyticsWrapper.log("sound_impl " + DebugUtils.pending);
                    CrashlyticsWrapper.log(e.getMessage());
                    AlarmSoundPlayer.playbackFailed = true;
                }
                return SetSourceResult.IOEX;
            } catch (Throwable e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("snd setDataSource_file_fail_OTHER:");
                    CrashlyticsWrapper.log(file);
                    CrashlyticsWrapper.log("sound_impl " + DebugUtils.pending);
                    CrashlyticsWrapper.log(e.getMessage());
                    AlarmSoundPlayer.playbackFailed = true;
                }
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd can't setDataSource from file. state:");
                CrashlyticsWrapper.log(state.name());
            }
        }
        if (DebugUtils.soundDebugEnabled)
            AlarmSoundPlayer.playbackFailed = true;

        return SetSourceResult.WTF;
    }

    /**
     * Seeks only in PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETE; in any other state the request
     * is dropped and the caller gets no result. The time is in milliseconds, as for
     * MediaPlayer.seekTo, and exceptions from that call are not caught here.
     */
    public synchronized void seekTo(int time) {
        if (EnumSet.of(
                PlayerState.PREPARED,
                PlayerState.STARTED,
                PlayerState.PAUSED,
                PlayerState.PLAYBACK_COMPLETE
        ).contains(state)) {
            player.seekTo(time);
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd seekTo illegal state");
                CrashlyticsWrapper.log(state.name());
                AlarmSoundPlayer.playbackFailed = true;
            }
        }
    }

    /**
     * Applies looping first, then starts from PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETE and
     * records STARTED; it returns false for any other state or a thrown error. Example: after
     * prepare the state is PREPARED, so setLooping(true) succeeds, start moves to STARTED and sets
     * AlarmSoundPlayer.lastStatusMessage to played.
     */
    public synchronized boolean start(boolean looping) {
        // результат установки зацикливания не влияет на запуск
        setLooping(looping);

        // STOPPED is not accepted here, so after stop the player must be prepared again before it
        // can start.
        if (EnumSet.of(
                    PlayerState.PREPARED,
                    PlayerState.STARTED,
                    PlayerState.PAUSED,
                    PlayerState.PLAYBACK_COMPLETE
        ).contains(state)) {
            try {
                player.start();
                state = PlayerState.STARTED;
                AlarmSoundPlayer.lastStatusMessage = "played";
            } catch (Throwable e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("! snd start WTF ex:");
                    CrashlyticsWrapper.log(e.getMessage());
                    AlarmSoundPlayer.playbackFailed = true;
                }
                return false;
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd start illegal state");
                CrashlyticsWrapper.log(state.name());
                AlarmSoundPlayer.playbackFailed = true;
            }
            return false;
        }

        return true;
    }

    /**
     * Clears looping first, then stops from any prepared or playing state, including one that is
     * already STOPPED, and records STOPPED. A wrong state or a thrown error returns false.
     */
    public synchronized  boolean stop() {
        boolean result = true;
        setLooping(false);

        if (EnumSet.of(
                       PlayerState.PREPARED,
                       PlayerState.STARTED,
                       PlayerState.STOPPED,
                       PlayerState.PAUSED,
                       PlayerState.PLAYBACK_COMPLETE
        ).contains(state)) {
            try {
                player.stop();
                state = PlayerState.STOPPED;
            } catch (Throwable e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("! snd stop ex");
                    CrashlyticsWrapper.log(e.getMessage());
                    AlarmSoundPlayer.playbackFailed = true;
                }
                return false;
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd stop illegal state");
                CrashlyticsWrapper.log(state.name());
                AlarmSoundPlayer.playbackFailed = true;
            }
            return false;
        }

        return result;
    }

    /**
     * Allowed only in INITIALIZED, PREPARED, STARTED, STOPPED, PAUSED and PLAYBACK_COMPLETE; it
     * returns false when the state forbids the call or the platform call throws. Both start and
     * stop ignore this result.
     */
    public synchronized boolean setLooping(boolean looping) {
        if (EnumSet.of(
                PlayerState.INITIALIZED,
                PlayerState.PREPARED,
                PlayerState.STARTED,
                PlayerState.STOPPED,
                PlayerState.PAUSED,
                PlayerState.PLAYBACK_COMPLETE
        ).contains(state)) {
            try {
                player.setLooping(looping);
            } catch (Throwable e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("! snd setLooping err");
                    CrashlyticsWrapper.log(e.getMessage());
                    AlarmSoundPlayer.playbackFailed = true;
                }
                return false;
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("! snd setLooping illegal state");
                CrashlyticsWrapper.log(state.name());
                AlarmSoundPlayer.playbackFailed = true;
            }
            return false;
        }
        return  true;
    }

    public synchronized PlayerState getState() {
        return state;
    }

    // при неудаче сбрасывает плеер и пробует ещё раз
    public synchronized boolean setAudioStreamType(int type) {
        boolean result = true;
        // The first attempt is made only in states where the platform accepts a stream type, and
        // success returns true at once.
        if (EnumSet.of(
                           PlayerState.IDLE,
                           PlayerState.INITIALIZED,
                           PlayerState.STOPPED,
                           PlayerState.PREPARED,
                           PlayerState.STARTED,
                           PlayerState.PAUSED,
                           PlayerState.PLAYBACK_COMPLETE
        ).contains(state)) {
            try {
                player.setAudioStreamType(type);
                return result;
            } catch (Exception e) {
                Log.e(TAG, "failed setting audio stream", e);
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("snd setAudioStreamType illegal state ex");
                    CrashlyticsWrapper.log(state.name());
                    AlarmSoundPlayer.playbackFailed = true;
                }
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd setAudioStreamType illegal state logic");
                CrashlyticsWrapper.log(state.name());
            }
        }
        // Fallback for both a wrong state and a failed first attempt: reset brings the player to
        // IDLE, rebuilding it when needed, and the stream type is set again; only a failure here
        // returns false. Any data source already set is lost, so the source has to be set again
        // afterwards.
        try {
            reset();
            player.setAudioStreamType(type);
        } catch (Exception e) {
            Log.e(TAG, "failed setting audio stream", e);
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd setAudioStreamType failed reset 2nd try");
                CrashlyticsWrapper.log(state.name());
                AlarmSoundPlayer.playbackFailed = true;
            }
            result = false;
        }
        return result;
    }

    /**
     * Synchronous prepare from INITIALIZED or STOPPED that moves to PREPARED. Only
     * IllegalStateException and IOException are caught; either one, or a wrong state, returns
     * false after the shared debug logging below.
     */
    public synchronized boolean prepare() {
        if (EnumSet.of(
                PlayerState.INITIALIZED,
                PlayerState.STOPPED
        ).contains(state)) {
            try {
                player.prepare();
                state = PlayerState.PREPARED;
                return true;
            } catch (IllegalStateException | IOException e) {
                Log.e(TAG, "failed prepare", e);
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.logException(e, null);
                }
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd prepareSync illegal state logic");
            }
        }
        if (DebugUtils.soundDebugEnabled) {
            CrashlyticsWrapper.log(state.name());
            AlarmSoundPlayer.playbackFailed = true;
        }

        return false;
    }

    // требует заранее заданного PreparedCallback
    public synchronized boolean prepareAsync() {
        // Starts preparation from INITIALIZED or STOPPED and then waits for preparedListener to
        // set PREPARED. It refuses without a callback, because setPreparedCallback is also what
        // attaches that listener, and without the listener nothing would move the state out of
        // PREPARING.
        boolean result = true;
        if (EnumSet.of(
                PlayerState.INITIALIZED,
                PlayerState.STOPPED
        ).contains(state)) {
            if (preparedCallback != null) {
                player.prepareAsync();
                // While PREPARING, reset goes through init, and start, stop, seekTo and setLooping
                // all refuse.
                state = PlayerState.PREPARING;
            } else {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("prepareAsync called without mOnPreparedListenerExternal");
                    AlarmSoundPlayer.playbackFailed = true;
                }
                result = false;
            }
        } else {
            if (DebugUtils.soundDebugEnabled) {
                CrashlyticsWrapper.log("snd prepareAsync illegal state");
                AlarmSoundPlayer.playbackFailed = true;
            }
            result = false;
        }
        return result;
    }

    /**
     * Marks ERROR under the class lock and then recovers through handleError; returning false
     * leaves the error unhandled as far as MediaPlayer is concerned.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized(SoundPlayer.class) {
                state = PlayerState.ERROR;
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("snd onError");
                }

                // handleError runs reset, which ends in IDLE, so the ERROR value set above is
                // normally replaced before getInstance can see it.
                instance.handleError(mp, what, extra);
                return false;
            }
        }
    };

    /**
     * Package-level hook called by the error listener; it takes the instance lock in reset while
     * the listener already holds the class lock, and it always returns false.
     */
    boolean handleError(MediaPlayer player, int what, int extra) {
        reset();
        return false;
    }


    /**
     * Forwards info events to handleInfo without changing the state or taking any lock.
     */
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer player, int what, int extra) {
            Log.d(TAG, "onInfo");
            instance.handleInfo(player, what, extra);
            return false;
        }
    };


    /**
     * Hook for info events that takes no action and returns false.
     */
    public boolean handleInfo(MediaPlayer player, int what, int extra) {
        return false;
    }

    // длительность из плеера; 5000, если состояние не позволяет её получить
    public synchronized int getDuration() {
        // The fallback of 5000 is returned when the state forbids the query or the query throws; a
        // throw also sets ERROR, so the next getInstance rebuilds the player.
        int result = 5000;
        if (EnumSet.of(
                           PlayerState.PREPARED,
                           PlayerState.STARTED,
                           PlayerState.PAUSED,
                           PlayerState.STOPPED,
                           PlayerState.PLAYBACK_COMPLETE
        ).contains(state)) {
            try {
                result = player.getDuration();
            } catch (Exception e) {
                if (DebugUtils.soundDebugEnabled) {
                    CrashlyticsWrapper.log("! getDuration err");
                    CrashlyticsWrapper.log(e.getMessage());
                }
                state = PlayerState.ERROR;
            }
        }
        return result;
    }

    /**
     * Completes prepareAsync: it stores the player it was handed, records PREPARED and then calls
     * the external callback while still holding the class lock, so the callback already sees
     * PREPARED and may call start directly.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            synchronized (SoundPlayer.class) {
                player = mp;
                state = PlayerState.PREPARED;
                if (preparedCallback != null) {
                    preparedCallback.onPrepared2(SoundPlayer.this);
                }
            }
        }
    };

    /**
     * prepareAsync checks that this is non-null before it starts preparing.
     */
    private PreparedCallback preparedCallback = null;

    /**
     * Records PLAYBACK_COMPLETE, from which start can replay without a new prepare, and then
     * notifies the external callback under the class lock.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            synchronized (SoundPlayer.class) {
                player = mp;
                state = PlayerState.PLAYBACK_COMPLETE;
                if (completionCallback != null) {
                    completionCallback.onCompleted(SoundPlayer.this);
                }
            }
        }
    };

    private CompletionCallback completionCallback = null;

    /**
     * Stores the callback and attaches the prepared listener to the MediaPlayer that exists at
     * this moment.
     */
    public synchronized void setPreparedCallback(PreparedCallback preparedCallback) {
        this.preparedCallback = preparedCallback;
        player.setOnPreparedListener(preparedListener);
    }

    /**
     * Stores the callback and attaches the completion listener to the MediaPlayer that exists at
     * this moment.
     */
    public synchronized void setCompletionCallback(CompletionCallback completionCallback) {
        this.completionCallback = completionCallback;
        player.setOnCompletionListener(completionListener);
    }

    /**
     * Called by the prepared listener with this wrapper once asynchronous preparation has
     * finished.
     */
    public  interface PreparedCallback {
        void onPrepared2(SoundPlayer player);
    }

    /**
     * Called by the completion listener with this wrapper when playback reaches the end of the
     * source.
     */
    public interface  CompletionCallback {
        void onCompleted(SoundPlayer player);
    }
}

/*
 * Plays alarm sounds through the shared SoundPlayer and falls back to a system Ringtone, then to a
 * tone synthesized in memory, while running vibration alongside. startPlayback posts one shared
 * PlaybackTask on WorkerHandler. The task picks a path from DebugUtils.pending: 1 prepares
 * synchronously, 2 uses a Ringtone, and any other value sets a data source and prepares
 * asynchronously. A prepared player goes to PreparedHandler, which starts it and reposts the task
 * from its completion callback so the sound loops. TimingConfig.playbackStopped is the shared stop
 * flag: stopPlayback sets it and cancels queued work, startPlayback clears it, and each loop
 * checks it before rescheduling.
 */
package com.evvivio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.AppPreferences.IntPref;
import com.evvivio.util.SoundPlayer.PlayerState;
import com.evvivio.util.SoundPlayer.SetSourceResult;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.DebugUtils.SoundStatus;
import com.melretia.TimingConfig;
import com.melretia.model.AppDefaults;
import com.melretia.model.AlertOperation;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

/**
 * Singleton reached through getInstance. Its player, task, ringtone and tone fields are read and
 * replaced both by public callers and by runnables posted on WorkerHandler.
 */
public class AlarmSoundPlayer {
	private static final String TAG = AlarmSoundPlayer.class.getSimpleName();
	private static final AlarmSoundPlayer INSTANCE = new AlarmSoundPlayer();

	/**
	 * Set when a sound step fails. When sound debugging is on, the next successful step reports
	 * lastStatusMessage once and clears this flag.
	 */
	public static boolean playbackFailed = false;
	public static String lastStatusMessage = null;
	
	private AudioManager audioManager;

	SoundPlayer player = null;
	PreparedHandler preparedHandler = null;
	PlaybackTask playbackTask = null;
	/**
	 * Delay in ms before a looped PlaybackTask is reposted. 0 means not yet computed:
	 * PreparedHandler fills it once, and loadDefaultSounds resets it to 0.
	 */
	static long pendingDelay = 0;

	/**
	 * When true, the next errorToneTask run releases the ToneGenerator and builds a new one.
	 */
	boolean needsNewTone = false;
	Ringtone ringtone = null;
	boolean silenced = false;
	ToneGenerator toneGenerator = null;

	/**
	 * Callback for a prepared SoundPlayer. It works out the loop delay, installs the completion
	 * callback that drives looping, and starts playback. If the start fails, it switches to
	 * synchronous mode once; after that it falls back to the synthesized tone.
	 */
	static class PreparedHandler implements SoundPlayer.PreparedCallback {
		private AlertOperation alarm;

		public void setAlarm(AlertOperation a1) {
			this.alarm = a1;
		}

		@Override
		public void onPrepared2(SoundPlayer g1) {
			final boolean loop = alarm.isLoopRingtone();
			// Computed only while pendingDelay is still 0, so the first clip's timing is reused
			// for later loops. The target is four vibration lengths, minus what is left of the
			// clip, minus 50 ms. With vibration 1000 and a 2500 ms clip, that gives 4000 - 500 -
			// 50 = 3450. With a 700 ms clip, it gives 4000 - 700 - 50 = 3250.
			if (loop && pendingDelay == 0 && alarm.isVibrationEnabled()) {
				int duration = g1.getDuration();
				if (duration > alarm.getVibrationDuration()) {
					// wait for next pulse
					pendingDelay = alarm.getVibrationDuration() * 4L - (duration % alarm.getVibrationDuration()) - 50L;
				} else {
					pendingDelay = alarm.getVibrationDuration() * 4L - duration - 50L;
				}
				// A non-positive result falls back to one vibration length.
				if (pendingDelay <= 0) {
					pendingDelay = alarm.getVibrationDuration();
				}
			} else if (!loop || !alarm.isVibrationEnabled()) {
				// Without both looping and vibration, the delay is 10 s. A looping, vibrating
				// alarm that already has a delay keeps it.
				pendingDelay = 10000;
			}

			// The completion callback is what drives looping: it releases the finished player and
			// schedules a new PlaybackTask unless stopPlayback has set TimingConfig.playbackStopped.
			g1.setCompletionCallback(new SoundPlayer.CompletionCallback() {

				@Override
				public void onCompleted(SoundPlayer completed) {
					// Each clip end cancels the vibration pattern. It only restarts when a later
					// PlaybackTask reaches its own vibrate call.
					if (vibrator != null) {
						vibrator.cancel();
					}

					if (completed != null) {
						// Stop is only attempted in PREPARED, and its exception is swallowed so
						// release always runs.
						if (completed.getState() == SoundPlayer.PlayerState.PREPARED) {
							try {
								completed.stop();
							} catch (Exception ex) {
							}
						}
						completed.release();
					}

					if (loop && !TimingConfig.playbackStopped) {
						// TAG doubles as the lock that startPlayback also uses, so the two never
						// create separate PlaybackTasks for the shared field.
						synchronized (TAG) {
							if (INSTANCE != null && INSTANCE.playbackTask == null) {
								INSTANCE.playbackTask = INSTANCE.new PlaybackTask();
								INSTANCE.playbackTask.setAlarm(alarm);
							}
						}
						if (INSTANCE.playbackTask != null) {
							if (pendingDelay > 0) {
								// hopefully, it'll be on the right beat
								WorkerHandler.postDelayed(INSTANCE.playbackTask, pendingDelay);
							} else {
								WorkerHandler.post(INSTANCE.playbackTask);
							}
						}
					}
				}
			});

			// If the start fails while pending is 0, pending becomes 1 and startPlayback runs
			// again. Its task then takes the prepareMedia path. A second failure plays the
			// synthesized tone instead.
			if (g1.start(false)) {
				if (DebugUtils.soundDebugEnabled) {
					CrashlyticsWrapper.log("played");
					lastStatusMessage = "played ok";
				}
				if (playbackFailed) {
				}
			} else {
				if (DebugUtils.pending == 0) {
					DebugUtils.pending = 1;
					if (DebugUtils.soundDebugEnabled) {
						CrashlyticsWrapper.log("..moving from async to sync");
					}
					AlarmSoundPlayer.getInstance().startPlayback(alarm);
				} else {
					// something went really wrong -- use backup tone
					if (DebugUtils.soundDebugEnabled) {
						CrashlyticsWrapper.log("can't start playing. played err tone 1");
						lastStatusMessage = "played err tone 1";
					}
					INSTANCE.playErrorTone(false);
				}
			}
			// A failure recorded earlier in this run is reported once here, then the flag is
			// cleared.
			if (DebugUtils.soundDebugEnabled) {
				if (playbackFailed) {
					String st = SessionUtil.isExternalStorageAvailable() ? "sd mounted" : "sd unmounted";
					CrashlyticsWrapper.log(st);

					CrashlyticsWrapper.logException(new RuntimeException(lastStatusMessage), null);

					reportError(lastStatusMessage);
					playbackFailed = false;
				}
			}
		}
	}
	
	/**
	 * Logs the storage state and the text, then records a NullPointerException carrying the text
	 * as a non-fatal report.
	 */
	protected static void reportError(String txt) {
		String st = SessionUtil.isExternalStorageAvailable() ? "sd mounted" : "sd unmounted";
		CrashlyticsWrapper.log(st);
		CrashlyticsWrapper.log(txt);
		CrashlyticsWrapper.logException(new NullPointerException(txt), null);
	}

	/**
	 * Plays a short beep on the alarm stream through a ToneGenerator.
	 */
	private Runnable errorToneTask = new Runnable() {
		 final boolean flag = false;
		 
		@Override
		public void run() {
			try {
				if (DebugUtils.soundDebugEnabled) {
					CrashlyticsWrapper.log("in error player");
				}
				// The ToneGenerator is created lazily on the alarm stream at full volume and
				// reused, unless needsNewTone asks for a fresh one.
				if (toneGenerator == null || needsNewTone) {
					if (toneGenerator != null) {
						toneGenerator.release();
					}
					toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, /*volume (0-100)*/ 100);
				}
				toneGenerator.startTone(83);
				needsNewTone = false;
			} catch (Exception ex) {
				// Records the current sound mode with the exception for diagnosis.
				CrashlyticsWrapper.setInt("sound_impl", DebugUtils.pending);
				CrashlyticsWrapper.logException(ex, null);
			}
		}
	};

	/**
	 * Builds 0.5 s of 16-bit mono PCM at 8 kHz and plays it through a static AudioTrack. That is
	 * numSamples = ceil(8000 * 0.5) = 4000 samples, with transitionPoint = 200 samples (25 ms) of
	 * fade at each end.
	 */
	private static Runnable fallbackToneTask = new Runnable() {

		 final float durationOfTone = 0.5f; /*500ms */
		 final int sampleRate = 8000;
		 // Number of total samples required
		 final int numSamples = (int) Math.ceil(sampleRate * durationOfTone);
		 final int transitionPoint = numSamples / 20;
		 
		@Override
		public void run() {
			// Audio samples
			double sample[] = new double[numSamples];
			
			// Buffer for audio (16 bit samples)
			byte generatedSnd[] = new byte[2 * numSamples];
			// Fill sample buffer with a sine wave whose frequency rises
			// from 200Hz towards 2KHz
			double freq = 200;
			final double finalFreq = 2000;// 2KHz
			// (2000 - 200) / 4000 = 0.45 Hz added per sample.
			final float freqIncrement = (float) ((finalFreq - freq) / (1.0f * sample.length)); 
			for (int i = 0; i < numSamples; ++i) {
				sample[i] = Math.sin(freq * 2 * Math.PI * i / (sampleRate));
				freq += freqIncrement;
			}


			// Convert to 16-bit pcm sound data, attenuate sound at the
			// beginning and the end of the buffer
			int idx = 0;
			short val;
			int i; // for loop from start to transition-point
			// Fade-in: sample i is scaled by i/200, so sample 0 is silent and sample 199 reaches
			// 199/200 of full scale. Each value is stored low byte first.
			for (i = 0; i < transitionPoint; ++i) {
				val = (short) ((sample[i] * 32767.0 * i) / transitionPoint);
				// in 16 bit wav PCM, first byte is the low order byte
				generatedSnd[idx++] = (byte) (val & 0x00ff);
				generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
			}
			// Samples 200 to 3799 play at full amplitude.
			for (; i < numSamples - transitionPoint; ++i) {
				val = (short) (sample[i] * 32767.0);
				generatedSnd[idx++] = (byte) (val & 0x00ff);
				generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
			}
			for (; i < numSamples; ++i) {
				// Fade-out: the scale (4000 - i)/200 drops from 1 at sample 3800 to 1/200 at
				// sample 3999.
				val = (short) ((sample[i] * 32767.0 * (numSamples - i)) / transitionPoint);
				generatedSnd[idx++] = (byte) (val & 0x00ff);
				generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
			}
			AudioTrack audioTrack = null; // Get audio track
			try {
				// Uses the music stream, unlike the alarm stream used elsewhere. In static mode
				// the buffer size must cover the whole clip (8000 bytes), and the data is written
				// before play.
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, // Stream type
						sampleRate, // Sample rate
						AudioFormat.CHANNEL_CONFIGURATION_MONO, // Mono, single channel
						AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, // Buffer (length in bytes)
						AudioTrack.MODE_STATIC); // Static playback -- WAV file in memory

				// Play the track
				audioTrack.write(generatedSnd, 0, generatedSnd.length); // Load the track
				// Loops the whole clip: the end frame 4000 equals numSamples, with a loop count of
				// 5.
				audioTrack.setLoopPoints(0, (int) (sampleRate * durationOfTone), 5);
				audioTrack.play(); // Play the track
			} catch (Exception e) {
				// failed to start playing the sound
				return;
			}

			// Spins on the posting thread until the playback head reaches numSamples, then
			// releases the track.
			do { // Montior playback to find when done
			} while ((audioTrack != null ? audioTrack.getPlaybackHeadPosition() : numSamples) < numSamples);
			
			// No longer need track
			if (audioTrack != null) {
				audioTrack.release();
			}
		}
	};

	/**
	 * prepareMedia calls loadDefaultSounds once, the first time it runs.
	 */
	private boolean defaultsLoaded = false;
	private static Vibrator vibrator = null;
	/**
	 * True while a muteTemporarily resume is pending. startPlayback clears it, and the
	 * vibration-only loop stops when it is set.
	 */
	private boolean muted = false;

	static {
		// Runs after vibrator's null initializer in textual order, so this lookup is kept. It
		// needs CdApplication.appContext to be set when the class first loads.
		initVibrator();
	}

	private AlarmSoundPlayer() {
	}

	@TargetApi(10)
	public static void calcRingtoneDuration2(String name, AlertOperation alert) {
		boolean ok = false;

		try {
			MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
			metaRetriver.setDataSource(CdApplication.appContext, Uri.parse(name));
			long duration;
			duration = Long.parseLong(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			String title = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			alert.setRingtoneDuration(duration);
			alert.setRingtoneLabel(title);
			ok = true;
		} catch (Exception ex) {
		}
		if (!ok) {
			try {
				INSTANCE.prepareMedia(alert);
				int duration = SoundPlayer.getInstance().getDuration();
				Uri uri = Uri.parse(name);
				Ringtone ringtone = RingtoneManager.getRingtone(CdApplication.appContext, uri);
				String title = ringtone.getTitle(CdApplication.appContext);
				alert.setRingtoneDuration(duration);
				alert.setRingtoneLabel(title);
				ok = true;
			} catch (Exception e) {
				DebugUtils.logCrashFormat("Second try calcRingtoneDuration(%s) failed. error=%s", name, e);
			}
			if (!ok) {
				alert.setRingtoneDuration(0);
				alert.setRingtoneLabel("Error@2");
			}
		}
	}

	public static AlarmSoundPlayer getInstance() {
		return INSTANCE;
	}

	/**
	 * Resets pendingDelay so the next prepared clip recomputes it. The default alarm URI comes
	 * from preferences, else from the system alarm, then notification, then ringtone defaults.
	 * That URI only decides DebugUtils.fading. The notification default is stored in
	 * AppDefaults.defaultUri.
	 */
	public static void loadDefaultSounds() {
		pendingDelay = 0;
		if (vibrator == null) {
			vibrator = (Vibrator) CdApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		}

		Uri defaultUri = null;
		String st = AppPreferences.getInstance().getDefaultAlarmUri();
		if (st != null) {
			defaultUri = Uri.parse(st);
		} else {
			if (DebugUtils.soundDebugEnabled) {
				CrashlyticsWrapper.log("! null ringtone");
			}
			defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (defaultUri != null) {
				if (DebugUtils.soundDebugEnabled) {
					CrashlyticsWrapper.log("snd set default alarm 1");
				}
			} else {
				defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (defaultUri != null) {
					if (DebugUtils.soundDebugEnabled) {
						CrashlyticsWrapper.log("snd set default notification 2");
					}
				} else {
					defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					if (DebugUtils.soundDebugEnabled) {
						CrashlyticsWrapper.log("snd set default ringtone 3");
						if (defaultUri == null) {
							CrashlyticsWrapper.logException(new RuntimeException("no default ringtones available!"), null);
						}
					}
				}
			}
		}

		st = AppPreferences.getInstance().getDefaultNotificationUri();
		if (st != null) {
			AppDefaults.defaultUri = Uri.parse(st);
		} else {
			AppDefaults.defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		// An empty stored URI counts the same as none. DebugUtils.fading then makes startPlayback
		// vibrate without sound and makes prepareMedia return early.
		if (defaultUri == null || "".equals(defaultUri.toString())) {
			DebugUtils.fading = true;
			SessionUtil.sendSessionMessage(264, SoundStatus.SOUND_SILENT_RT, 0);
		} else {
			DebugUtils.fading = false;
			SessionUtil.sendSessionMessage(264, SoundStatus.SOUND_NOT_SILENT_RT, 0);
		}
		INSTANCE.defaultsLoaded = true;
	}

	private static void initVibrator() {
		vibrator = (Vibrator) CdApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Opens the system picker for every ringtone type, with default and silent entries shown. The
	 * choice comes back to the activity's result handler under request code 12321.
	 */
	public static void pickRingtone(Activity activity, Uri existingUri) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		/* The type of Ringtone to be picked, or RingtoneManager.TYPE_ALL for all
		 * types. Should be one or more of {@link #TYPE_RINGTONE}, {@link #TYPE_NOTIFICATION},
		 * {@link #TYPE_ALARM}, {@link #TYPE_ALL}. */
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

		if (existingUri != null) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
		}
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			if (activity != null) {
				// request code of the picker result
				activity.startActivityForResult(intent, 12321);
			}
		} else {
			DebugUtils.logCrashFormat("not an activity - offer an alternative " + activity);
		}
	}

	/**
	 * Ringtone path. If the current ringtone is still playing, it only re-checks in 10 s for
	 * looping alarms and returns true. Otherwise it stops the old ringtone and plays a new one on
	 * the alarm stream. It returns false only when RingtoneManager gives no ringtone; a play
	 * exception plays the synthesized tone and still returns true.
	 */
	public static boolean playRingtone(AlertOperation alert) {
		boolean result = false;
		if (INSTANCE.ringtone != null) {
			if (INSTANCE.ringtone.isPlaying()) {
				if (alert.isLoopRingtone() && !TimingConfig.playbackStopped) {
					WorkerHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!TimingConfig.playbackStopped) {
								playRingtone(alert);
							}
						}
					}, 10000);
				}
				return true;
			}
			INSTANCE.ringtone.stop();
		}

		final boolean loop = alert.isLoopRingtone();
		INSTANCE.ringtone = RingtoneManager.getRingtone(CdApplication.appContext, alert.getRingtoneUri());
		if (INSTANCE.ringtone != null) {
			try {
				CompatHelper.setRingtoneStream(INSTANCE.ringtone, AudioManager.STREAM_ALARM);
				INSTANCE.ringtone.play();
			} catch (Exception e) {
				if (DebugUtils.soundDebugEnabled) {
					CrashlyticsWrapper.logException(e, null);
				}
				
				INSTANCE.playErrorTone(true);
			}
			if (alert.isVibrationEnabled() && vibrator != null) {
				// A repeat index of 0 repeats the pattern from its start; -1 plays it once.
				vibrator.vibrate(alert.getVibrationPattern(), loop ? 0 : -1);
			}
			// Ringtone has no completion callback, so looping is done by re-calling this every 10
			// s until stopPlayback sets TimingConfig.playbackStopped.
			if (loop && !TimingConfig.playbackStopped) {
				WorkerHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (loop && !TimingConfig.playbackStopped) {
							playRingtone(alert);
						}
					}
				}, 10000);
			}
			result = true;
		}
		return result;
	}

	/**
	 * One-shot vibration in ms. Failures are logged, not thrown.
	 */
	private static void vibrate(int duration) {
		if (vibrator == null) {
			DebugUtils.logCrashFormat("null vib");
			return;
		}
		try {
			vibrator.vibrate(duration);
		} catch (Throwable e) {
			Log.e(TAG, "can't vibrate", e);
		}
	}

	/**
	 * A 10 ms tick, given only while AppDefaults.defaultSize is positive.
	 */
	public static void vibrateTick() {
		if ((AppDefaults.defaultSize > 0)) {
			vibrate(10);
		}
	}

	public void setMuted(boolean b) {
		this.muted = b;
	}

	public void checkVolume() {
		if (audioManager == null) {
			audioManager = (AudioManager) CdApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
		}
		
		int level = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Warns below a third of the maximum. Level 2 of 7 warns (6 < 7); level 3 of 7 does not (9
		// ≥ 7).
		if (level * 3 < maxLevel) {
			SessionUtil.getInstance().showMessage(null,
					ResStrings.getString(R.string.low_volume) + " (" + level + "/" + maxLevel + ")\n" + ResStrings.getString(R.string.use_volume_up),
					Toast.LENGTH_SHORT);
			SessionUtil.sendSessionMessage(264, SoundStatus.SOUND_LOW_VOL, 0);
		}
	}

	/**
	 * Synchronously readies the shared player, relying on deliberate fall-through between cases.
	 * ERROR and ENDED re-init, IDLE sets a source, INITIALIZED prepares, and the ready states
	 * return true. STARTED and STOPPED leave the switch, re-prepare, rewind and return false, so
	 * PlaybackTask then takes its async path.
	 */
	private boolean prepareMedia(AlertOperation alert) {
		boolean b = false;
		Log.v(TAG, "prepareMedia>");
		if (!defaultsLoaded) {
			loadDefaultSounds();
			// With no default sound, it returns true without touching the player.
			if (DebugUtils.fading) {
				return true;
			}
		}
		player = SoundPlayer.getInstance();
		PlayerState state = player.getState();
		switch (state) {
			case STARTED:
				player.stop();
				break;
			case STOPPED:
				break;
			case ERROR:
			case ENDED:
				player.init();
			case IDLE:
				player.setAudioStreamType(AudioManager.STREAM_ALARM);

				int type = alert.getSoundType();
				// true means file source and false means URI. Sound type 1 tries the file first,
				// then the URI; any other type tries the URI first, then the file.
				boolean[] pickOrder = new boolean[]{type == 1, type != 1};
				int ret = setDataSourceWithFallback(alert, pickOrder, 0);
				if (ret < 0) {
					return b;
				}
				// The source that worked is saved as the sound type (1 file, 0 URI), so it is
				// tried first next time.
				b = pickOrder[ret];
				alert.setSoundType(b ? 1 : 0);
			case INITIALIZED:
				player.prepare();
			case PAUSED:
			case PLAYBACK_COMPLETE:
			case PREPARED:
				return true;
			case PREPARING:
				Log.e(TAG, "incompatible state for sync: " + state);
				return b;
			default:
				return b;
		}
		player.prepare();
		player.seekTo(0);
		return b;
	}

	/**
	 * Recursively tries pickOrder[pos] and the entries after it. It returns the index that
	 * succeeded, or -1 once every entry has failed. When it runs past the end, it shows an error
	 * message and sends SOUND_FAILED_LOAD. With two entries it recurses at most three levels.
	 */
	private int setDataSourceWithFallback(AlertOperation alert, boolean[] pickOrder, int pos) {
		int result = -1;
		String ringtoneName = null;
		if (pickOrder != null && pickOrder.length > pos) {
			try {
				SetSourceResult res;
				if (pickOrder[pos]) {
					ringtoneName = alert.getRingtoneName();
					res = player.setFileSource(ringtoneName);
				} else {
					res = player.setUriSource(CdApplication.appContext, alert.getRingtoneUri());
				}

				switch (res) {
					case SUCCESS:
						if (DebugUtils.soundDebugEnabled) {
							if (pickOrder[pos]) {
								CrashlyticsWrapper.log("snd set file");
							} else {
								CrashlyticsWrapper.log("snd set url");
							}
						}
						result = pos;
						break;
					// Resets the player and retries the same source once. If that retry fails,
					// control falls through to the next case.
					case ILLEGAL_STATE: {
						// reset and retry the same source once, otherwise fall back to the next option
						if (pickOrder[pos]) {
							player.reset();
							if (player.setFileSource(ringtoneName) == SetSourceResult.SUCCESS) {
								if (DebugUtils.soundDebugEnabled) {
									CrashlyticsWrapper.log("setDataSourceLogic success in try #2" + " f=" + pickOrder[pos]);
								}
								result = pos;
								break;
							}
						} else {
							player.reset();
							if (player.setUriSource(CdApplication.appContext, alert.getRingtoneUri()) == SetSourceResult.SUCCESS) {
								if (DebugUtils.soundDebugEnabled) {
									CrashlyticsWrapper.log("setDataSourceLogic success in try #2" + " f=" + pickOrder[pos]);
								}
								result = pos;
								break;
							}
						}
					}
					// Reached directly for these results, and by fall-through from a failed retry
					// above.
					case IOEX:
					case WTF:
					default: // just take the next available option
						result = setDataSourceWithFallback(alert, pickOrder, pos + 1);
						break;
				}
			} catch (Throwable ex) {
				if (DebugUtils.soundDebugEnabled) {
					CrashlyticsWrapper.log("! setDataSourceLogic exception" + " f=" + pickOrder[pos]);
					CrashlyticsWrapper.log(ex.getMessage());
					// playbackFailed is set here only when sound debugging is on. The next option
					// is still tried either way.
					playbackFailed = true;
				}
				result = setDataSourceWithFallback(alert, pickOrder, pos + 1);
			}
		} else {
			if (DebugUtils.soundDebugEnabled) {
				CrashlyticsWrapper.log("setDataSourceLogic fail. exit(-1)");
			}
			
			SessionUtil.getInstance().showMessage(null, ResStrings.getString(R.string.error_sound_dbg1), Toast.LENGTH_LONG);
			SessionUtil.sendSessionMessage(264, SoundStatus.SOUND_FAILED_LOAD, 0 );
			result = -1;
		}
		return result;
	}

	/**
	 * Cancels all queued WorkerHandler work, including looping reposts. The task is dropped so the
	 * next startPlayback creates a fresh one.
	 */
	public void release() {
		if (player != null) {
			try {
				player.release();
			} catch (Exception ex) {
				CrashlyticsWrapper.setString("sound_err", "destroy");
				CrashlyticsWrapper.setInt("sound_impl", DebugUtils.pending);
				CrashlyticsWrapper.logException(ex, null);
			}
		}

		WorkerHandler.cancelAll();
		playbackTask = null;
		releaseToneGenerator();
	}

	private void releaseToneGenerator() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}		
	}

	//TODO negative/positive..
	public void playErrorTone(boolean positive) {
		if (DebugUtils.soundDebugEnabled) {
			lastStatusMessage = positive ? "played err positive tone" : "played err negative tone";
		}
		WorkerHandler.post(fallbackToneTask);
	}

	/***
	 * Silences the sound for the alert's snooze duration, then resumes
	 * playback unless the alert was muted in the meantime.
	 */
	public void muteTemporarily(final AlertOperation alert) {
		// A second call while a resume is pending does nothing.
		if (!muted) {
			stopPlayback();
		} else {
			return;
		}
		TimingConfig.playbackStopped = false;
		final long snooze = alert.getSnoozeDuration();

		// A snooze of 0 only sends the muted message. muted stays false and playback does not
		// resume.
		if (snooze == 0) {
			SessionUtil.sendSessionMessage(268, ResStrings.getString(R.string.muted), 0);
		} else {
			// The snooze is in ms; 300000 shows as 5 minutes.
			final String toast = String.format(ResStrings.getString(R.string.toast_for_x_minutes), snooze / 60000).toString();
			SessionUtil.getInstance().showMessage(null, ResStrings.getString(R.string.muted) + " " + toast, Toast.LENGTH_LONG);
			WorkerHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The resume is skipped if the alert was muted again meanwhile.
					if (!alert.isMuted()) {
						muted = false;
						startPlayback(alert);
					} // else re-muted
				}
			}, snooze);
			muted = true;
		}
	}

	public void startPlayback(final AlertOperation alert) {
		final boolean loop = alert.isLoopRingtone();
		final boolean vibrate = alert.isVibrationEnabled();
		muted = false;

		// The task is shared and only created once, under the same lock as the completion
		// callback's repost.
		synchronized (TAG) {
			if (playbackTask == null) {
				playbackTask = new PlaybackTask();
			}
		}
		playbackTask.setAlarm(alert);
		// TimingConfig.playbackStopped is the stop flag set by stopPlayback. Clearing it re-arms the loop
		// checks in every task.
		TimingConfig.playbackStopped = false;

		// Without a default sound, vibration replaces playback. For looping alarms it is re-issued
		// every 10 s until stopped or muted.
		if (!DebugUtils.fading) {
			WorkerHandler.post(playbackTask);
		} else {
			if (vibrate) {
				if (vibrate && vibrator != null) {
					vibrator.vibrate(alert.getVibrationPattern(), loop ? 0 : -1);
				}
				if (loop) {
					WorkerHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (!TimingConfig.playbackStopped && !AlarmSoundPlayer.this.muted) {
								if (vibrate) {
									WorkerHandler.postDelayed(this, 10000);
									if (vibrate && vibrator != null) {
										vibrator.vibrate(alert.getVibrationPattern(), loop ? 0 : -1);
									}
								}
							}
						}
					}, 10000);
				}
			}
		}
	}

	/**
	 * Runs on WorkerHandler. With pending 1 it prepares synchronously and hands off to
	 * PreparedHandler directly. With pending 2 it plays a Ringtone. In any other case, or if those
	 * fail, it rebuilds the player and prepares it asynchronously.
	 */
	class PlaybackTask implements Runnable {
		private boolean running = false;
		private AlertOperation alarm = null;

		public void setAlarm(AlertOperation alert) {
			this.alarm = alert;
		}

		@Override
		public void run() {
			boolean ok = false;
			if (DebugUtils.pending == 1) {
				if (TimingConfig.playbackStopped) {
					return;
				}
				ok = prepareMedia(alarm);
				if (ok) {
					if (preparedHandler == null) {
						preparedHandler = new PreparedHandler();
					}
					preparedHandler.setAlarm(alarm);
					preparedHandler.onPrepared2(player);
					return;
				}
			} else if (DebugUtils.pending == 2) {
				if (playRingtone(alarm)) {
					if (DebugUtils.soundDebugEnabled) {
						if (playbackFailed) {
							lastStatusMessage = "playRingtone2 - ok";
							reportError(lastStatusMessage);
							playbackFailed = false;
						}
					}
					return;
				}
			}

			// The previous player is released before SoundPlayer.getInstance() is fetched again
			// and reset.
			if (player != null) {
				try {
					// clear old refs
					player.release();
				} catch (Exception ex) {
					CrashlyticsWrapper.setString("sound_err", "not_null_1");
					CrashlyticsWrapper.setInt("sound_impl", DebugUtils.pending);
					CrashlyticsWrapper.logException(ex, null);
				}
				player = null;
			}

			if (TimingConfig.playbackStopped) {
				return;
			}

			player = SoundPlayer.getInstance();
			if (alarm.isVibrationEnabled() && vibrator != null) {
				vibrator.vibrate(alarm.getVibrationPattern(), alarm.isLoopRingtone() ? 0 : -1);
			}

			try {
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_ALARM);

				int type = alarm.getSoundType();
				boolean[] pickOrder = new boolean[]{type == 1, type != 1};
				int ret = setDataSourceWithFallback(alarm, pickOrder, 0);
				// If every source fails, it tries the Ringtone path; with sound debugging on, a
				// success persists mode 2. If the Ringtone also fails, it tries the system default
				// alarm URI, and only if that fails too does it play the synthesized tone and
				// stop.
				if (ret < 0) {
					playbackFailed = true;
					CrashlyticsWrapper.log("failed all sound options!!");
					if (playRingtone(alarm)) {
						if (DebugUtils.soundDebugEnabled) {
							if (playbackFailed) {
								CrashlyticsWrapper.log("snd. playRingtone2 seem to work");
								lastStatusMessage = "playRingtone2 - ok";
								reportError(lastStatusMessage);
								playbackFailed = false;
								AppPreferences.getInstance().putInt(IntPref.sound_impl, 2);
								CrashlyticsWrapper.setInt(IntPref.sound_impl.name(), 2);
								DebugUtils.pending = 2;
							}
						}
					} else {
						CrashlyticsWrapper.log("snd. playRingtone2 doesn't work");
						if (!setDefaultAlarmSource()) {
							playErrorTone(false);
							if (DebugUtils.soundDebugEnabled) {
								if (playbackFailed) {
									CrashlyticsWrapper.log("snd. failed set default ringtone(!). played err tone 2");
									reportError(lastStatusMessage);
									playbackFailed = false;
								}
							}
							return;
						}
					}
					if (SessionUtil.isExternalStorageAvailable()) {
						SessionUtil.getInstance().showMessage(null, ResStrings.getString(R.string.error_sound_dbg2), Toast.LENGTH_SHORT);
					} else {
						SessionUtil.getInstance().showMessage(null, ResStrings.getString(R.string.error_sound), Toast.LENGTH_SHORT);
					}
					SessionUtil.sendSessionMessage(264, SoundStatus.SOUND_FAILED_LOAD, 0);
				} else {
					// Keeps the working source first for the next attempt.
					alarm.setSoundType(pickOrder[ret] ? 1 : 0 );
				}
			} catch (Exception ex) { // not supposed to happen
				playbackFailed = true;
				CrashlyticsWrapper.log("sound_err not supposed to reach here");
				CrashlyticsWrapper.logException(ex, null);
				setDefaultAlarmSource();
			}

			// At alarm volume 0 nothing is prepared; only the vibration started above runs.
			if (((AudioManager) CdApplication.appContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				if (!player.setAudioStreamType(AudioManager.STREAM_ALARM)) {
					INSTANCE.playErrorTone(false);
					CrashlyticsWrapper.log("setAudioStreamType err: played err tone 3");
				}
				if (preparedHandler == null) {
					preparedHandler = new PreparedHandler();
				}
				preparedHandler.setAlarm(alarm);
				player.setPreparedCallback(preparedHandler);
				try {
					// If asynchronous prepare is refused, it prepares synchronously, calls the
					// handler directly, and persists mode 1 so later tasks skip the async path.
					if (!player.prepareAsync()) {
						if (DebugUtils.soundDebugEnabled) {
							CrashlyticsWrapper.log("snd: prepareAsync failed");
						}
						playbackFailed = true;
						if (prepareMedia(alarm)) {
							preparedHandler.onPrepared2(player);
							AppPreferences.getInstance().putInt(IntPref.sound_impl, 1);
							CrashlyticsWrapper.setInt(IntPref.sound_impl.name(), 1);
							DebugUtils.pending = 1;
						}
					}
				} catch (Exception e) {
					if (DebugUtils.soundDebugEnabled) {
						CrashlyticsWrapper.log("playing err tone 4");
						lastStatusMessage = "err tone 4";
					}
					playbackFailed = true;
					playErrorTone(false);
				}
			}
		}
	}


	/**
	 * The flag is set first, so callbacks and delayed runnables already in flight see it.
	 * stopPlayerTask is posted after cancelAll so that it is not removed.
	 */
	public void stopPlayback() {
		TimingConfig.playbackStopped = true;
		if (vibrator != null) {
			vibrator.cancel();
		}

		WorkerHandler.cancelAll();
		WorkerHandler.post(stopPlayerTask);

		if (INSTANCE.ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}


	/**
	 * Stops the current player only when PREPARED, then always releases it. Errors are logged and
	 * not rethrown.
	 */
	private static Runnable stopPlayerTask = new Runnable() {
		@Override
		public void run() {
			SoundPlayer player = getInstance().player;
			Log.v(TAG, "stopAlarm>");
			if (player != null) {
				if (player.getState() == PlayerState.PREPARED) {
					try {
						player.stop();
					} catch (Exception ex) {
						if (DebugUtils.soundDebugEnabled) {
							CrashlyticsWrapper.log("sound_err st2 -- wtf not suppose to reach here");
							CrashlyticsWrapper.setInt("sound_impl", DebugUtils.pending);
							CrashlyticsWrapper.logException(ex, null);
						}
					}
				}
				try {
					player.release();
				} catch (Exception ex) {
					CrashlyticsWrapper.log("sound_err st1");
					CrashlyticsWrapper.setInt("sound_impl", DebugUtils.pending);
					CrashlyticsWrapper.logException(ex, null);
				}
			}
		}
	};



	public void onSessionUpdated(SessionWrapper session) {
	}



	/**
	 * Resets the shared player onto the system default alarm URI. It returns true whenever no
	 * exception is thrown, whatever setUriSource reports.
	 */
	public boolean setDefaultAlarmSource() {
		boolean b = false;
		try {

			Uri defaultAlarm;
			defaultAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			player.reset();
			player.setUriSource(CdApplication.appContext, defaultAlarm);
			if (DebugUtils.soundDebugEnabled) {
				CrashlyticsWrapper.log("set detault alarm: ok!" + " 4");
				CrashlyticsWrapper.log(defaultAlarm.toString());
			}
			b = true;
		} catch (Exception ex) {
			Log.e(TAG, "set ringtone datasource", ex);
			if (DebugUtils.soundDebugEnabled) {
				CrashlyticsWrapper.log("snd: failed to set detault ringtone (wtf?)");
			}
		}
		return b;
	}
}

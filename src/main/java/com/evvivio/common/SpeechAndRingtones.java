/*
 * Uses the older forms of speech and ringtone output, which route audio by a stream constant
 * rather than by audio attributes.
 */
package com.evvivio.common;

import android.media.AudioManager;
import android.media.Ringtone;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class SpeechAndRingtones {

	public static void speakOnNotificationStream(TextToSpeech tts,CharSequence text)
	{
		HashMap<String, String> params = new HashMap<>();
		// The stream goes in as a decimal string because this params map holds only strings.
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String
				.valueOf(AudioManager.STREAM_NOTIFICATION));
		// QUEUE_ADD appends after speech already queued instead of interrupting it.
		tts.speak(text.toString(), TextToSpeech.QUEUE_ADD, params);
	}

	public static void setRingtoneStreamType(Ringtone ringtone,int streamTypeAlarm)
	{
		ringtone.setStreamType(streamTypeAlarm);
	}

}

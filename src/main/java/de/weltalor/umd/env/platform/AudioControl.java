package de.weltalor.umd.env.platform;

import android.media.AudioManager;

/**
 * Controller interface for android audio management. This interface mirrors the
 * android AudioManager class and is used to forward those calls.
 **/
public interface AudioControl {

	/**
	 * Each method forwards to the AudioManager method of the same name, so callers can work
	 * against this interface instead of the platform class.
	 */
	boolean isSpeakerphoneOn();

	int getStreamVolume(int stream);

	int getStreamMaxVolume(int stream);

	void setSpeakerphoneOn(boolean value);

	void setMode(int value);

	int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l);

	int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l, int streamType, int durationHint);

	void setStreamVolume(int stream, int index, int flags);
}

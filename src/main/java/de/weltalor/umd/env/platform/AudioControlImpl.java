/*
 * Wraps the system AudioManager behind AudioControl. Each method forwards to the manager when one
 * was obtained. Without a manager it does nothing or returns a neutral value: false, 0, or -1 for
 * abandonAudioFocus.
 */
package de.weltalor.umd.env.platform;

import android.content.Context;
import android.media.AudioManager;

/**
 * Controller implementation for android audio management. This class
 * forwards the calls to the android AudioManager.
 **/
public class AudioControlImpl implements AudioControl {

	/**
	 * Stays null when the constructor gets a null Context, and every method checks it before
	 * forwarding.
	 */
	private AudioManager audioManager = null;

	public AudioControlImpl(Context context) {
		if (context != null) {
			this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	@Override
	public boolean isSpeakerphoneOn() {
		return audioManager != null ? audioManager.isSpeakerphoneOn() : false;
	}

	@Override
	public int getStreamVolume(int stream) {
		return audioManager != null ? audioManager.getStreamVolume(stream) : 0;
	}
	
	@Override
	public int getStreamMaxVolume(int stream) { 
        return audioManager != null ? audioManager.getStreamMaxVolume(stream) : 0;
    }

	@Override
	public void setSpeakerphoneOn(boolean on) {
		if (audioManager != null) {
			audioManager.setSpeakerphoneOn(on);
		}
	}

	@Override
	public void setMode(int mode) {
		if (audioManager != null) {
			audioManager.setMode(mode);
		}
	}

	@Override
	public int abandonAudioFocus(android.media.AudioManager.OnAudioFocusChangeListener l) {
		// Returns -1 when there is no manager, while requestAudioFocus returns 0 in the same case.
		return audioManager != null ? audioManager.abandonAudioFocus(l) : -1;
	}

	@Override
	public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l, int streamType, int durationHint) {
		return audioManager != null ? audioManager.requestAudioFocus(l, streamType, durationHint) : 0;
	}
	
	@Override
	public void setStreamVolume(int stream, int index, int flags) {
		if (audioManager != null) {
			audioManager.setStreamVolume(stream, index, flags);
		}
	}
}

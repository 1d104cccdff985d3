package com.TelbeRa.common;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Wraps a SoundPool on the music stream and plays a sample only after its load has completed.
 */
public class CASoundPlayer
implements SoundPool.OnLoadCompleteListener
{
	/**
	 * The activity whose attribute we have to refer.
	 */
	public Activity activity;

	/**
	 * Keeps a listener to hold the load complete and execute the LISTENER as required.
	 */
	public OnLoadCompleteListener listener;

	/**
	 * Hold the instance of the loaded states as true or false against the sounds in the
	 * Sound Pool. The keys are based on the return from the load method call.
	 * The keys are:
	 *
	 * TRUE : For sound loaded completely.
	 * FALSE: If the sound is still loading.
	 *
	 * All the unloaded sounds are returned as false and the loaded one are holding the values
	 * as TRUE.
	 */
	public Bundle loadedStates;

	/**
	 * The instance of SoundPool.
	 */
	public SoundPool soundPool;

	/**
	 * The stream ids that play returned, stopped on release.
	 */
	public ArrayList<Integer> streamIds = new ArrayList<Integer>();

	/**
	 * The parameterised constructor to be used.
	 *
	 * @param activity   As Activity, non null value
	 * @param maxStreams As Int, for Max Streams
	 */
	public CASoundPlayer(final Activity activity, final int maxStreams) {
		this.activity = activity;
		this.loadedStates = new Bundle();

		// Hardware volume keys then adjust the music stream, the same stream the pool plays on.
		this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The third argument is the sample-rate converter quality; 0 is the default.
		this.soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		this.soundPool.setOnLoadCompleteListener(this);
	}

	/**
	 * Accessors for the wrapped method
	 */
	public OnLoadCompleteListener getOnLoadCompleteListener() {
		return this.listener;
	}

	/**
	 * Loads the sound to the SoundPool.
	 *
	 * @param  resId    As int
	 * @param  priority As int
	 * @return          As int
	 */
	public int load(final int resId, final int priority) {
		int ret = this.soundPool.load(this.activity, resId, priority);
		// Bundle keys are strings, so the sample id is stored as its decimal text; it stays false
		// until onLoadComplete fires.
		this.loadedStates.putBoolean(String.valueOf(ret), false);
		return ret;
	}

	@Override
	public void onLoadComplete(final SoundPool pool, final int sampleId, final int status) {
		// Marked true for any status; the listener receives the status to tell success from
		// failure.
		this.loadedStates.putBoolean(String.valueOf(sampleId), true);
		if (null != this.listener) {
			this.listener.onLoadComplete(this, sampleId, status);
		}
	}

	/**
	 * Plays a sample.
	 *
	 * @param  soundID  As int
	 * @return          The stream id for setLoop, or 0 when the sample was not played
	 */
	public int play(int soundID) {
		AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
		float actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Playback follows the device music volume, e.g. 7 of 15 gives about 0.47 on both
		// channels.
		float volume = actVolume / maxVolume;

		// Ids never loaded, or still loading, are ignored without error.
		if (this.loadedStates.containsKey(String.valueOf(soundID))) {
			if (this.loadedStates.getBoolean(String.valueOf(soundID))) {
		        // Priority 1, no repeats (loop 0) and normal rate 1.0.
		        int streamID = this.soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
		        this.streamIds.add(streamID);
		        return streamID;
			}
		}
		return 0;
	}

	/**
	 * Use to release all the resources allocated here!
	 */
	public void release() {
		// Any error while stopping or releasing is swallowed; the pool cannot be used after
		// release.
		try {
			Integer streamId = null;
			Iterator<Integer> iterator = this.streamIds.iterator();
			while (iterator.hasNext()) {
				streamId = iterator.next();
				this.soundPool.stop(streamId);
			}
			this.soundPool.release();
		} catch (Throwable t) {
		}
	}

	/**
	 * Call to setLoop on the SoundPool instance.
	 *
	 * @param streamID As the stream ID to set in loop
	 * @param loop     As the cycle of loop
	 */
	public void setLoop(int streamID, int loop) {
		this.soundPool.setLoop(streamID, loop);
	}

	/**
	 * setters for the wrapped method
	 */
	public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
		this.listener = listener;
	}

	/**
	 * OnLoadCompleteListener to implement the interface.
	 * The onLoadComplete(CASoundPlayer,int,int) will be called when the a sample is loaded completely.
	 */
    public interface OnLoadCompleteListener {
        public void onLoadComplete(CASoundPlayer soundPlayer, int sampleId, int status);
    }
}

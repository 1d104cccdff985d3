/*
 * Lets subclasses handle only the completion and errors of text-to-speech utterances, because
 * onStart here has an empty body.
 */
package com.TelbeRa.common.tts;

import android.speech.tts.UtteranceProgressListener;

/**
 * An UtteranceProgressListener whose onStart does nothing; callers give onDone and onError.
 */
public abstract class CAUtteranceProgressListener extends UtteranceProgressListener {

	@Override
	public void onStart(String utteranceId) {
	}
}

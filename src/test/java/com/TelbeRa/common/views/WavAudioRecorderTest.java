/*
 * Records from Robolectric's AudioRecord source into a WAV file and checks the live amplitude and
 * the standard 44-byte PCM header against the data written. The source returns a fixed sample
 * value, so both the amplitude and the first stored sample are known in advance.
 */
package com.TelbeRa.common.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WavAudioRecorderTest {

	/** A recorded answer is a 16-bit mono WAV file whose header matches its data. */
	@Test
	public void recordsMicrophoneIntoWav() throws Exception {
		// The microphone: a steady signal of amplitude 1200.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// Every requested sample is -1200 and the full size is reported as read;
				// getAmplitude returns 1200, so it reports the magnitude, not the signed value.
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) -1200);
				return sizeInShorts;
			}
		});
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_7.wav");
		// The 16000 passed here is the sample rate that the header must carry at byte 24.
		WavAudioRecorder recorder = new WavAudioRecorder(file.getPath(), 16000);
		recorder.start();
		// The pause lets the recorder's reading thread fill at least one buffer before the
		// amplitude is read.
		Thread.sleep(200);
		assertEquals(1200, recorder.getAmplitude());
		recorder.stop();

		// WAV header fields are little-endian, so the buffer's byte order is set before reading
		// them.
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
		assertEquals("WAVE", new String(wav.array(), 8, 4, "US-ASCII"));
		// Byte 22 holds the channel count, so 1 means mono; byte 34 holds the bits per sample.
		assertEquals(1, wav.getShort(22));
		assertEquals(16000, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		// Byte 40 holds the data size, which must equal the file length minus the 44-byte header.
		int dataSize = wav.getInt(40);
		assertEquals(file.length() - 44, dataSize);
		// The RIFF size at byte 4 counts everything after its first 8 bytes: the data plus 36
		// bytes of header.
		assertEquals(dataSize + 36, wav.getInt(4));
		// The first sample follows the header directly and keeps its sign.
		assertEquals(-1200, wav.getShort(44));
	}
}

/*
 * Captures microphone audio on a background thread and writes it as little-endian 16-bit samples
 * into a WAV file. start opens the AudioRecord, writes a placeholder header and starts the thread.
 * The thread loops while isRecording, appends each converted buffer and tracks dataSize and the
 * peak that getAmplitude reports. stop clears the flag and joins the thread, so no write can run
 * during the header rewrite, then stores the final size.
 */
package com.TelbeRa.common.views;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a 16-bit mono PCM WAV file. The 44-byte header is written by start
 * with zero sizes and filled in by stop, once the length of the data is known.
 */
public class WavAudioRecorder {

	public static final int HEADER_SIZE = 44;

	public String filePath;
	public int sampleRate;
	public AudioRecord audioRecord;
	public RandomAccessFile wavFile;
	public Thread recordingThread;
	/**
	 * volatile because the recording thread reads it while other threads clear it; the thread also
	 * clears it itself after a write error.
	 */
	public volatile boolean isRecording = false;
	/** The largest absolute sample read since the last getAmplitude call. */
	public volatile int maxAmplitude = 0;
	/**
	 * Only the recording thread writes it; stop reads it after join, which makes the final value
	 * visible.
	 */
	public int dataSize = 0;

	public WavAudioRecorder(String filePath, int sampleRate) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
	}

	public void start() throws IOException {
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// A negative value is an error code; a buffer of one second is used instead.
		if (bufferSize <= 0) {
			// At 16000 Hz this is 32000 bytes, two bytes per mono sample.
			bufferSize = sampleRate * 2;
		}
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			throw new IOException("The microphone could not be opened");
		}

		wavFile = new RandomAccessFile(filePath, "rw");
		// Truncates any older recording at this path so that no leftover bytes trail the new data.
		wavFile.setLength(0);
		wavFile.write(header(0));
		dataSize = 0;

		isRecording = true;
		audioRecord.startRecording();
		// Half the buffer size in shorts, since each sample takes two bytes.
		final short[] samples = new short[bufferSize / 2];
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] bytes = new byte[samples.length * 2];
				while (isRecording) {
					int read = audioRecord.read(samples, 0, samples.length);
					// Zero or a negative error code skips the buffer without writing anything.
					if (read <= 0) {
						continue;
					}
					int max = 0;
					for (int i = 0; i < read; i++) {
						int sample = samples[i];
						// Math.abs(-32768) is 32768, so the cap keeps the peak within 0 to 32767.
						max = Math.max(max, Math.min(Math.abs(sample), 32767));
						// Low byte first, because WAV data is little-endian: sample 0x1234 becomes
						// 0x34, 0x12.
						bytes[i * 2] = (byte) (sample & 0xff);
						bytes[i * 2 + 1] = (byte) ((sample >> 8) & 0xff);
					}
					// The peak builds up across buffers until getAmplitude resets it.
					maxAmplitude = Math.max(maxAmplitude, max);
					try {
						wavFile.write(bytes, 0, read * 2);
						dataSize += read * 2;
					} catch (IOException e) {
						// A failed write ends the loop, but stop still has to be called to release
						// the microphone and write the header.
						isRecording = false;
					}
				}
			}
		}, "WavAudioRecorder");
		recordingThread.start();
	}

	/**
	 * Stops recording, fixes the header sizes and closes the file. Calling it again does nothing.
	 */
	public void stop() {
		// audioRecord is set to null below, so a second stop, or a stop after a failed start,
		// returns here.
		if (audioRecord == null) {
			return;
		}
		isRecording = false;
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			// stop throws IllegalStateException when the recorder is not recording; the exception
			// is ignored so that release still runs.
			audioRecord.stop();
		} catch (IllegalStateException e) {
		}
		audioRecord.release();
		audioRecord = null;
		try {
			// Rewrites the first 44 bytes in place and keeps the data after them.
			wavFile.seek(0);
			wavFile.write(header(dataSize));
			wavFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the largest amplitude (0 to 32767) recorded since the previous call.
	 */
	public int getAmplitude() {
		int amplitude = maxAmplitude;
		maxAmplitude = 0;
		return amplitude;
	}

	public byte[] header(int dataLength) {
		int byteRate = sampleRate * 2;
		byte[] header = new byte[HEADER_SIZE];
		putString(header, 0, "RIFF");
		// The RIFF size counts everything after its 8-byte lead, which is 36 header bytes plus the
		// data; 32000 data bytes give 32036.
		putInt(header, 4, 36 + dataLength);
		putString(header, 8, "WAVE");
		putString(header, 12, "fmt ");
		putInt(header, 16, 16);
		putShort(header, 20, 1); // PCM
		putShort(header, 22, 1); // mono
		putInt(header, 24, sampleRate);
		// Bytes per second for mono 16-bit audio: 16000 Hz gives 32000.
		putInt(header, 28, byteRate);
		putShort(header, 32, 2); // bytes per frame
		putShort(header, 34, 16); // bits per sample
		putString(header, 36, "data");
		putInt(header, 40, dataLength);
		return header;
	}

	public static void putString(byte[] buffer, int offset, String value) {
		for (int i = 0; i < value.length(); i++) {
			// Each char is cut to one byte, which is enough for the ASCII chunk tags.
			buffer[offset + i] = (byte) value.charAt(i);
		}
	}

	public static void putInt(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// Little-endian: byte i holds bits 8i to 8i+7, so the value 16 is written as 10 00 00
			// 00.
			buffer[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
		}
	}

	public static void putShort(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value & 0xff);
		buffer[offset + 1] = (byte) ((value >> 8) & 0xff);
	}
}

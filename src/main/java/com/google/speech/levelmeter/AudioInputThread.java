package com.google.speech.levelmeter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.app.studio.voicerecord.util.AudioData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * MicrophoneInput must be stoppable and restartable due to the Android
 * activity life cycle. Encapsulates the state and invariants of the thread
 * that performs the audio input.
 */
public class AudioInputThread implements Runnable {
	  
    int sampleRate=8000;	
	private Thread thread;

	/**
	 * Written by start()/stop() on the caller's thread and read by the loop thread.
	 */
	private volatile boolean running;

	private final AudioSampleListener listener;

	AudioRecord recorder;
	
	/**
	 * Result is at least sampleRate bytes. Example: a minimum of 640 at 8000 Hz becomes 8000.
	 */
	private int getBufferSize(int sampleRate, int channels,
	        int encoding) {  
	     //获得缓冲区字节大小  
	   int s=android.media.AudioRecord.getMinBufferSize(sampleRate,  
	                     channels,encoding);
	   return s>=sampleRate?s:sampleRate; 
	} 
	
	
	public AudioInputThread(AudioSampleListener listener, AudioRecord recorder) {
		this.listener = listener;
		this.recorder=recorder;
	}

	/**
	 * Starts listening to the microphone. If already started, does nothing.
	 */
	public void start() {
		if (!running) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Stops listening to the microphone. If already stopped, does nothing.
	 */
	public void stop() {
		try {
			if (running) {
				running = false;
				// Waits for the loop to see running == false before the recorder is released, so
				// run() never uses a released recorder.
				thread.join();
				recorder.release(); 
				// After this the instance has no recorder, so a later start() only logs that the
				// recorder is null and exits.
				recorder=null;
			}
		} catch (InterruptedException e) {
			Log.v("MicrophoneInput", "InterruptedException.", e);
		}
	}

	/**
	 * The audio reading loop.
	 */
	@Override
	public void run() {

		// The computed size is discarded; the loop below does not size any buffer from it.
		getBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,  
				AudioFormat.ENCODING_PCM_16BIT);
		try {
			if (recorder == null) {
				Log.d("MicInput recorder == null","Ok");
			} else {
				while (running) {  
	                // Samples are taken from the shared AudioData.data on each pass, not read from
	                // the recorder, so the loop runs as fast as the listener returns.
	                byte[] buffer = AudioData.data;  
	                short[] result= new short[buffer.length / 2];  
	                // to turn bytes to shorts as either big endian or little endian.  
	                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);  
	                listener.onSamples(result);
				}
			}
		} catch (Throwable e){ 
			Log.v("MicrophoneInput", "Error reading audio", e);
		}
	}
}

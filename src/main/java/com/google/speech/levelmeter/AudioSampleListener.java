package com.google.speech.levelmeter;

/**
 * Callback notification of audio samples read from the microphone.
 */
public interface AudioSampleListener {
  /**
   * @param samples A brief audio segment just read from the microphone.
   */
  void onSamples(short[] samples);
}

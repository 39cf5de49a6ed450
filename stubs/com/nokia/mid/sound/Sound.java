// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's
// buzzer is a device, so play() writes one line naming the tone instead.
package com.nokia.mid.sound;

public class Sound {

  private int freq;
  private long duration;

  public Sound(int freq, long duration) {
    this.freq = freq;
    this.duration = duration;
  }

  // Plays the tone
  public void play(int loop) {
    // Ignores loop and prints; the Nokia class plays the tone loop times.
    System.out.println("Sound: " + freq + " Hz, " + duration + " ms");
  }
}

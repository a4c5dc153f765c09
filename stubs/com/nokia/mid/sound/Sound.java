/*
 * Stand-in for the Nokia sound API's Sound, a phone's tone player: a device that this host does
 * not have. It plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

   public static final int FORMAT_TONE = 1;

   public Sound(byte[] data, int type) {
   }

   public void setGain(int gain) {
   }

   public void play(int loop) {
   }
}

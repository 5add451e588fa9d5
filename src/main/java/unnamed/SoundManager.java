/*
 * Loads each clip slot's bytes from a resource and plays at most one through a fresh MMAPI Player,
 * recording which slot is current and when it started. pause remembers a looping clip and stops
 * everything; resume sets a deadline 400 ms ahead, and tick replays the clip once it passes. tick
 * also drives vibration in 500 ms pulses. attach must run before any vibration call, and a slot
 * must be loaded with loadRange before it can play.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one clip at a time from ten sound slots. super.state is the state: 2 while running, 4
 * while paused, 0 after attach.
 */
public final class SoundManager extends Ticker {
   /**
    * Slots 0 and 1 are MIDI files, the rest AMR.
    */
   private static String[] soundNames = new String[]{"menu", "ingame", "hit", "death_male", "death_female", "magic", "thud", "thump", "pick", "magic"};
   /**
    * A looping slot counts as active for as long as it is current, and pause keeps it for replay.
    */
   private static boolean[] loopFlags = new boolean[]{true, true, false, false, false, false, false, false, false, true};
   /**
    * Milliseconds a one-shot clip lasts, e.g. slot 2 started at time t stays active until t + 150.
    */
   private static long[] durations = new long[]{20000L, 55000L, 150L, 830L, 860L, 1075L, 420L, 100L, 270L, 570L};
   private static long[] lastStartTimes = new long[10];
   public static final int[] volumeSteps = new int[]{0, 25, 50, 100};
   private int currentIndex = -1;
   /**
    * Looping slot to restart after resume, or -1 for none.
    */
   private int pendingIndex = -1;
   private boolean playing;
   /**
    * Time in ms when tick replays pendingIndex; 0 means no replay is due.
    */
   private long resumeTime;
   public Display display;
   /**
    * Ticks of vibration left, counted down by tick while vibrateMode is 1.
    */
   public int vibrateLeft;
   private long lastVibrateTime = 0L;
   private boolean vibrateActive;
   public int vibrateMode;
   private int volume;
   private byte[][] clipData;
   private Player player;
   public boolean vibrateSupported = false;

   public SoundManager() {
      this.volume = 100;
      this.clipData = new byte[10][];
   }

   /**
    * Covers from inclusive to to exclusive and skips filled slots, so each resource is read once;
    * index 0 reads /res/menu.mid, index 2 /res/hit.amr.
    */
   public final void loadRange(int from, int to) {
      for(int index = from; index < to; ++index) {
         if (this.clipData[index] == null && soundNames[index] != null) {
            StringBuffer builder = new StringBuffer(); String name = soundNames[index]; String extension;
            if (index < 2) {
               extension = ".mid";
            } else {
               extension = ".amr";
            }

            this.clipData[index] = this.readResource(builder.append("/res/").append(name).append(extension).toString());
         }
      }

   }

   /**
    * Copies the stream byte by byte until read returns -1; any exception yields null.
    */
   private byte[] readResource(String path) {
      ByteArrayOutputStream output = null;
      InputStream input = null;

      byte[] data;
      try {
         input = this.getClass().getResourceAsStream(path);
         output = new ByteArrayOutputStream();

         int value;
         for(value = input.read(); value >= 0; value = input.read()) {
            output.write(value);
         }

         data = output.toByteArray();
      } catch (Exception e) {
         data = null;
      } finally {
         try {
            input.close();
            output.close();
         } catch (Exception e) {
            ;
         }

      }

      return data;
   }

   /**
    * Out-of-range ids are ignored. The current player is closed first, so a failure below leaves
    * nothing playing.
    */
   private void play(int soundId) {
      if (soundId >= 0 && soundId < 10) {
         this.stop();

         try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.clipData[soundId]), soundId < 2 ? "audio/midi" : "audio/amr");
            if (loopFlags[soundId]) {
               // A loop count of -1 repeats the clip indefinitely.
               this.player.setLoopCount(-1);
            }

            this.player.realize();
            VolumeControl control;
            // Volume is applied only when the player exposes a VolumeControl.
            if ((control = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
               control.setLevel(this.volume);
            }

            this.player.prefetch();
            this.player.start();
            // Start time lets isActive judge when a one-shot clip has ended.
            lastStartTimes[soundId] = System.currentTimeMillis();
            this.currentIndex = soundId;
            this.playing = true;
         } catch (Exception e) {
         }
      }

   }

   public final void stop() {
      try {
         if (this.player != null) {
            this.player.close();
            this.player = null;
         }
      } catch (Exception e) {
      }

      this.playing = false;
      this.currentIndex = -1;
   }

   /**
    * Acts only while running; case 2 falls through, so 0 is returned in every state.
    */
   public final int tick() {
      switch(super.state) {
      case 2:
         // Once the resume deadline has passed, the pending clip is replayed unless it is already
         // playing, and the pending state is cleared either way.
         if (this.resumeTime > 0L && this.resumeTime < System.currentTimeMillis()) {
            if (this.pendingIndex >= 0 && !this.isActive(this.pendingIndex)) {
               this.play(this.pendingIndex);
            }

            this.pendingIndex = -1;
            this.resumeTime = 0L;
         }

         if (this.vibrateMode == 1 && this.vibrateLeft > 0) {
            --this.vibrateLeft;
            // The tick that brings vibrateLeft to zero ends an active pulse; otherwise a new 500
            // ms pulse starts when none has started yet or the last is over.
            if (this.vibrateActive && this.vibrateLeft == 0) {
               this.stopVibration();
            } else if (this.lastVibrateTime == 0L || this.lastVibrateTime + 500L < System.currentTimeMillis()) {
               try {
                  this.display.vibrate(500);
                  this.vibrateActive = true;
               } catch (Exception e) {
                  ;
               }

               this.lastVibrateTime = System.currentTimeMillis();
            }
         }
      default:
         return 0;
      }
   }

   public final boolean isActive(int soundId) {
      // A looping clip is active while current; a one-shot only until its start time plus its
      // duration.
      if (this.playing && this.currentIndex == soundId) {
         if (loopFlags[soundId]) {
            return true;
         } else {
            return lastStartTimes[soundId] + durations[soundId] > System.currentTimeMillis();
         }
      } else {
         return false;
      }
   }

   public final void reset() {
      this.stop();
      this.pendingIndex = -1;
   }

   /**
    * Only a running manager pauses, and only a playing looping clip is kept for replay.
    */
   public final void pause() {
      if (super.state == 2) {
         this.pendingIndex = -1;
         if (this.playing && this.currentIndex >= 0 && loopFlags[this.currentIndex]) {
            this.pendingIndex = this.currentIndex;
         }

         this.stop();
         this.resumeTime = 0L;
         this.stopVibration();
         super.state = 4;
      }

   }

   public final void resume() {
      if (super.state == 4) {
         super.state = 2;
         if (this.pendingIndex >= 0) {
            // The replay happens in tick once this deadline passes.
            this.resumeTime = System.currentTimeMillis() + 400L;
         }
      }

   }

   /**
    * Clearing pendingIndex stops a clip left over from pause from replacing this one.
    */
   public final void start(int soundId) {
      super.state = 2;
      this.play(soundId);
      this.pendingIndex = -1;
      this.resumeTime = 0L;
   }

   public final void attach(Display display) {
      // State 0 keeps tick idle until start is called.
      super.state = 0;
      this.display = display;

      try {
         // vibrate(0) probes the device; it returns true only when a vibrator is present.
         this.vibrateSupported = this.display.vibrate(0);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Cancels any pulse and clears the counters so tick starts no new pulse.
    */
   public final void stopVibration() {
      try {
         this.display.vibrate(0);
      } catch (Exception e) {
         ;
      }

      this.vibrateLeft = 0;
      this.vibrateActive = false;
      this.lastVibrateTime = 0L;
   }
}

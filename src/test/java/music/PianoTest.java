/*
 * Each test drives a Piano and then reads the calls its channel received from the recording
 * synthesizer's shared event log. Events are picked out by message prefix, and timings are
 * compared in milliseconds on one clock. Because the log keeps every test's events, each test uses
 * keys no other test plays.
 */
package music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import music.RecordingProvider.Event;
import org.junit.jupiter.api.Test;

/**
 * A Piano's jobs and the rules they rest on, as its caller sees them on the recording
 * synthesizer. Each test plays its own keys. PIANO is never disposed, so no test reaches the exit
 * of the last dispose().
 */
class PianoTest
{
   private static final Piano PIANO = new Piano();
   
   private static double now()
   {
      // Same clock and scale as Event.millis, so the two can be subtracted.
      return System.nanoTime() / 1e6;
   }
   
   private static List<Event> sent(final String prefix)
   {
      return RecordingProvider.EVENTS.stream().filter(e -> e.message().startsWith(prefix)).toList();
   }
   
   /**
    * A timed note sends a noteOff before its noteOn, then one when its duration is over.
    */
   private static void assertReleasedAfter(final int key, final int duration)
   {
      // The closing bracket here, and the comma after the key in the noteOn prefix, keep key 6
      // from matching key 64 or 66.
      final List<Event> offs = sent("0 noteOff[" + key + "]");
      
      assertEquals(2, offs.size());
      // get(1) is the release; get(0) of the noteOns is the moment the key was struck.
      assertTrue(offs.get(1).millis() - sent("0 noteOn[" + key + ",").get(0).millis() >= duration);
   }
   
   @Test
   void opensOneSharedSynthesizerAndPlaysOnItsChannelZero()
   {
      new Piano().playNote(new MusicNote(40, 10));
      
      // The count is static for the whole run and PIANO already exists, so a second Piano adding
      // no open() shows that the synthesizer is shared.
      assertEquals(1, RecordingProvider.opens);
      assertEquals(1, sent("0 noteOn[40, 0]").size());
   }
   
   @Test
   void volumeIsTheVelocityOfTheFollowingNotesAndZeroUntilSet()
   {
      final Piano piano = new Piano();
      
      piano.playNote(new MusicNote(41, 10));
      piano.volume(90);
      piano.playNote(new MusicNote(41, 10));
      
      // The first note goes out with velocity 0 because volume was not yet set.
      assertEquals(List.of("0 noteOn[41, 0]", "0 noteOn[41, 90]"), sent("0 noteOn[41,").stream().map(Event::message).toList());
   }
   
   @Test
   void playNoteReturnsAfterItsDurationOrGapAndReleasesTheKeyAfterItsDuration()
   {
      final double start = now();
      PIANO.playNote(new MusicNote(60, 200));
      assertTrue(now() - start >= 200);
      
      final double second = now();
      PIANO.playNote(new MusicNote(62, 400), 100);
      final double back = now() - second;
      // The gap of 100 is shorter than the 400 ms duration, so the call returns while the note
      // still sounds.
      assertTrue(back >= 100 && back < 400);
      
      // Waits past both durations so that both releases are in the log before they are checked.
      MusicInstrument.pause(600);
      assertReleasedAfter(60, 200);
      assertReleasedAfter(62, 400);
   }
   
   @Test
   void aRepeatedKeyRestartsItsTiming()
   {
      PIANO.playNote(new MusicNote(64, 300), 150);
      PIANO.playNote(new MusicNote(64, 300));
      MusicInstrument.pause(300);
      
      final List<Event> offs = sent("0 noteOff[64]");
      // Three noteOffs: one before each of the two noteOns, and one release. For example, strikes
      // at t and t+150 give a release at t+450 or later, with no release at t+300 from the first
      // note.
      assertEquals(3, offs.size());
      assertTrue(offs.get(2).millis() - sent("0 noteOn[64,").get(1).millis() >= 300);
   }
   
   @Test
   void aNoteOfDurationZeroSustains()
   {
      PIANO.playNote(new MusicNote(66, 0));
      MusicInstrument.pause(300);
      
      assertEquals(1, sent("0 noteOn[66,").size());
      // Not even the noteOff that precedes a timed note's noteOn is sent.
      assertTrue(sent("0 noteOff[66]").isEmpty());
   }
   
   @Test
   void playChordSoundsAllKeysAndReturnsAfterTheShortestNoteOrTheGap()
   {
      final double start = now();
      PIANO.playChord(new MusicNote[] { new MusicNote(67, 600), new MusicNote(71, 150) });
      final double back = now() - start;
      // The shorter note is 150 ms, so the call returns at 150 ms or later but before the 600 ms
      // note ends.
      assertTrue(back >= 150 && back < 600);
      
      final double second = now();
      PIANO.playChord(new MusicNote[] { new MusicNote(72, 300) }, 50);
      final double backAfterGap = now() - second;
      assertTrue(backAfterGap >= 50 && backAfterGap < 300);
      
      MusicInstrument.pause(700);
      assertReleasedAfter(67, 600);
      assertReleasedAfter(71, 150);
      assertReleasedAfter(72, 300);
   }
   
   @Test
   void pauseRests()
   {
      final double start = now();
      MusicInstrument.pause(120);
      
      assertTrue(now() - start >= 120);
   }
   
   @Test
   void disposeWaitsThenThePianoPlaysNothingMoreAndReleasesItsKeys()
   {
      final Piano piano = new Piano();
      
      final double start = now();
      piano.dispose();
      // dispose() blocks for at least 500 ms.
      assertTrue(now() - start >= 500);
      
      piano.playNote(new MusicNote(74, 100));
      piano.playChord(new MusicNote[] { new MusicNote(75, 100) });
      // A disposed piano sends no noteOn for either kind of play.
      assertTrue(sent("0 noteOn[74,").isEmpty() && sent("0 noteOn[75,").isEmpty());
      
      final Piano sounding = new Piano();
      sounding.playNote(new MusicNote(76, 1000), 0);
      sounding.dispose();
      MusicInstrument.pause(600);
      // The noteOff sent before the noteOn, plus the key's release.
      assertEquals(2, sent("0 noteOff[76]").size());
   }
}

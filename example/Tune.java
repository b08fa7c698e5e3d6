/*
 * Plays three single notes, a chord and a rest on one piano at volume 90, printing a line after
 * each step, then disposes the piano.
 */
import music.MusicInstrument;
import music.MusicNote;
import music.Piano;

/**
 * A short tune, played as a caller of the library plays it.
 */
public class Tune
{
   public static void main(final String[] args)
   {
      final Piano piano = new Piano();
      
      piano.volume(90);
      
      piano.playNote(new MusicNote(60, 300));
      piano.playNote(new MusicNote(64, 300));
      // With a gap of 300 the call returns after 300 ms while this 600 ms note keeps sounding.
      piano.playNote(new MusicNote(67, 600), 300);
      System.out.println("played three notes");
      
      piano.playChord(new MusicNote[] { new MusicNote(60, 800), new MusicNote(64, 800), new MusicNote(67, 800) });
      System.out.println("played a chord");
      
      MusicInstrument.pause(400);
      System.out.println("rested");
      
      piano.dispose();
   }
}

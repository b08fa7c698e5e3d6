/*
 * Holds a key number and a note duration in milliseconds.
 */
package music;

public class MusicNote
{
   public final int duration;
   /**
    * Instruments only create keys 24 to 96.
    */
   final int identifier;
   
   public MusicNote(final int identifier, final int duration)
   {
      this.identifier = identifier;
      this.duration = duration;
   }
}

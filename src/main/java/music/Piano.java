/*
 * An instrument that plays its notes on synthesizer channel 0.
 */
package music;

public class Piano extends MusicInstrument
{
   private static final int CH_IDX = 0;
   
   
   public Piano() { super(Piano.CH_IDX); }
}

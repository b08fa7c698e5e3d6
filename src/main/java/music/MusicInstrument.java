package music;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;

public abstract class MusicInstrument
{
   private static final int UNDEFINITE = 0;
   private static final int NO_CHANNEL = -1;
   
   private static final int L_KEY = 24;
   private static final int H_KEY = 96;
   
   private static Synthesizer synthesizer = null;
   private static MidiChannel[] channel = null;
   
   private static int instruments = 0;
   
   
   
   /**
    * One thread per key sounds a note and turns it off after its duration. A new hold() on the
    * same key restarts that timing. The thread ends when dispose() interrupts it.
    */
   private static class Key extends Thread
   {
      private final int identifier;
      
      private int dur;
      private final MusicInstrument instrument;
      
      private int hits;
      
      public Key(final MusicInstrument instrument, final int identifier)
      {
         this.instrument = instrument;
         
         this.dur = MusicInstrument.UNDEFINITE;
         this.hits = MusicInstrument.UNDEFINITE;
         
         this.identifier = identifier;
      }
      
      public synchronized void hold(final int velocity, final int dur)
      {
         // A timed note first silences the key, so a repeated note starts again instead of
         // overlapping the one still sounding.
         if (dur != MusicInstrument.UNDEFINITE) this.instrument.activeChannel.noteOff(this.identifier);
         
         ++(this.hits);
         
         this.dur = dur;
         
         this.instrument.activeChannel.noteOn(this.identifier, velocity);
         
         notify();
      }
      
      @Override
      public void run()
      {
         while (!isInterrupted())
         {
            synchronized (this)
            {
               // wait(0) blocks until the next hold(). A hold() during a timed wait wakes the
               // thread early. An interrupt from dispose() releases a timed note and ends the loop.
               try { wait(this.dur); } catch (final InterruptedException e) { this.hits = MusicInstrument.UNDEFINITE; interrupt(); }
               
               // A wake caused by hold() only uses up its hit and starts a new wait, so each
               // retrigger restarts the full duration. Only a wait with no pending hit ends the
               // note.
               if (this.hits > 0) --(this.hits);
               else
               {
                  if (this.dur != MusicInstrument.UNDEFINITE)
                  {
                     MusicInstrument.channel[this.instrument.channelIndex].noteOff(this.identifier);
                     
                     this.dur = MusicInstrument.UNDEFINITE;
                  }
               }
            }
         }
      }
   }
   
   
   /**
    * Only indices 24 to 96 get a Key, so note identifiers must stay in that range.
    */
   private final Key[] key = new Key[97];
   
   private final int channelIndex;
   
   private MidiChannel activeChannel = null;
   private int volume = 0;
   
   
   protected MusicInstrument(final int channelIndex)
   {
      this.channelIndex = channelIndex;
      
      // Counts live instruments so that dispose() knows when the last one is gone.
      ++(MusicInstrument.instruments);
      
      for (int i = MusicInstrument.L_KEY; i <= MusicInstrument.H_KEY ; ++i)
      {
         this.key[i] = new Key(this, i);
         this.key[i].start();
      }
      
      try
      {
         // All instruments share one synthesizer, opened by the first constructor.
         if (MusicInstrument.synthesizer == null)
         {
            MusicInstrument.synthesizer = MidiSystem.getSynthesizer();
            MusicInstrument.synthesizer.open();
            
            MusicInstrument.channel = MusicInstrument.synthesizer.getChannels();
         }
         
         this.activeChannel = MusicInstrument.channel[channelIndex];
      }
      catch (final Exception e)
      {
         System.out.println("exception caught: " + e);
         System.exit(0);
      }
   }
   
   /**
    * When the synthesizer receives a "noteOn" message for a note (which means
    * "start to play the note"), it assigns a volume to each note it starts
    * playing. The volume for a note is typically determined by the note's
    * "velocity" value. Therefore, whenever we send a noteOn message here, our
    * volume value is used as the velocity parameter.
    */
   public void volume(final int volume)
   {
      this.volume = volume;
   }
   
   public void playNote(final MusicNote note)
   {
      playNote(note, note.duration);
   }
   
   public void playNote(final MusicNote note, final int gap)
   {
      if (this.activeChannel != null)
      {
         this.key[note.identifier].hold(this.volume, note.duration);
         
         pause(gap);
      }
   }
   
   public void playChord(final MusicNote[] notes)
   {
      // The default gap is the shortest note's duration. The array must not be empty.
      int duration = notes[0].duration;
      for (int i = 1; i < notes.length; ++i) if (notes[i].duration < duration) duration = notes[i].duration;
      
      playChord(notes, duration);
   }
   
   public void playChord(final MusicNote[] notes, final int gap)
   {
      if (this.activeChannel != null)
      {
         // Actually play the notes in this chord...
         for (int i = 0; i < notes.length ; ++i) this.key[notes[i].identifier].hold(this.volume, notes[i].duration);
         
         pause(gap);
      }
   }
   
   public static void pause(final int millis) { try { Thread.sleep(millis); } catch (final InterruptedException e) { } }
   
   
   
   public void dispose()
   {
      pause(500);
      
      this.activeChannel = null;
      for (int i = MusicInstrument.L_KEY; i <= MusicInstrument.H_KEY ; ++i) this.key[i].interrupt();
      
      --(MusicInstrument.instruments);
      // The last dispose() closes the synthesizer and exits the process.
      if (MusicInstrument.instruments == 0)
      {
         MusicInstrument.synthesizer.close();
         
         System.exit(0);
      }
      
      return;
   }
}

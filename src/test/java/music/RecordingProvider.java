/*
 * A device provider that hands the sound system one proxy synthesizer, whose getChannels() returns
 * 16 proxy channels and whose other methods return null apart from open() also being counted. Each
 * channel call is appended to the static log with its time, so tests read back what a Piano sent.
 * The log and the open count are static and never cleared, so they span the whole test run.
 */
package music;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Test stand-in for the JDK's synthesizer, chosen through the javax.sound.midi.Synthesizer
 * property: its channels log each call they receive as "channel method[arguments]", with the
 * time in ms, and its open() calls are counted.
 */
public class RecordingProvider extends MidiDeviceProvider
{
   /**
    * millis comes from System.nanoTime() / 1e6, the same scale as the tests' own clock.
    */
   record Event(String message, double millis) { }
   
   /**
    * A copy-on-write list lets the log be read while calls are being appended.
    */
   static final List<Event> EVENTS = new CopyOnWriteArrayList<>();
   
   static int opens = 0;
   
   private static final MidiChannel[] CHANNELS = new MidiChannel[16];
   
   private static final Synthesizer SYNTHESIZER = (Synthesizer) Proxy.newProxyInstance(
      Synthesizer.class.getClassLoader(), new Class<?>[] { Synthesizer.class }, (proxy, method, args) ->
      {
         if (method.getName().equals("open")) ++(RecordingProvider.opens);
         
         // Any other method of the synthesizer returns null.
         return method.getName().equals("getChannels") ? RecordingProvider.CHANNELS : null;
      });
   
   static
   {
      for (int i = 0; i < RecordingProvider.CHANNELS.length; ++i)
      {
         // A final copy of i, so that the lambda can capture it.
         final int channel = i;
         
         RecordingProvider.CHANNELS[i] = (MidiChannel) Proxy.newProxyInstance(
            MidiChannel.class.getClassLoader(), new Class<?>[] { MidiChannel.class }, (proxy, method, args) ->
            {
               // For example, noteOn(60, 90) on channel 0 is logged as "0 noteOn[60, 90]".
               RecordingProvider.EVENTS.add(new Event(channel + " " + method.getName() + Arrays.toString(args),
                  System.nanoTime() / 1e6));
               
               return null;
            });
      }
   }
   
   @Override
   public MidiDevice.Info[] getDeviceInfo()
   {
      // An anonymous subclass is needed because the MidiDevice.Info constructor is protected.
      return new MidiDevice.Info[] { new MidiDevice.Info("Recording", "tests", "", "") { } };
   }
   
   @Override
   public MidiDevice getDevice(final MidiDevice.Info info)
   {
      // The same synthesizer is returned whatever info is asked for.
      return RecordingProvider.SYNTHESIZER;
   }
}

/*
 * Stand-in for the device's audio visualizer under Robolectric. Capture sizes run from 128 to 1024,
 * and a waveform capture is what the output mix plays: outputMix, unsigned 8-bit PCM samples
 * repeated to fill the capture, silence (128) until a test sets it. Robolectric's own shadow gives
 * no capture size range, and zeros for the waveform.
 */
package device;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {
	private static final byte[] SILENCE = {(byte)128};

	public static volatile byte[] outputMix = SILENCE;

	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] {128, 1024};
	}

	@Override
	@Implementation
	protected int native_getWaveForm(byte[] waveform) {
		final byte[] playing = outputMix;
		for(int i = 0; i < waveform.length; i++) waveform[i] = playing[i % playing.length];
		return Visualizer.SUCCESS;
	}

	@Resetter
	public static void reset() {
		outputMix = SILENCE;
	}
}

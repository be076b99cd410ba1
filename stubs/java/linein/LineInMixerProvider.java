/*
 * Sound card stand-in, for machines without one (tests and tries): not part of GalriNia and
 * never in its main jar. Registered in META-INF/services, it offers one capture mixer whose line
 * plays the WAV file named by the system property linein.wav.
 */
package linein;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class LineInMixerProvider extends MixerProvider {

    private static final LineInMixer MIXER = new LineInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    /** Its own mixer for its own info and for null, the default mixer. */
    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}

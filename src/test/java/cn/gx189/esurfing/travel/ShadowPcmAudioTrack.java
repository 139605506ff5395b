package cn.gx189.esurfing.travel;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack with its 16-bit PCM writes (write(short[]...), which AudioOutput uses)
 * taken as played: a blocking write lasts as long as its samples play (mono 48 kHz), as a device's
 * does, and the samples louder than silence are counted. Named in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
    /** Samples written whose level is above -40 dBFS. */
    public static final AtomicLong loudSamples = new AtomicLong();

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
            if (Math.abs(audioData[i]) > 327) {
                loudSamples.incrementAndGet();
            }
        }
        if (isBlocking) {
            try {
                Thread.sleep(sizeInShorts / 48);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return sizeInShorts;
    }
}

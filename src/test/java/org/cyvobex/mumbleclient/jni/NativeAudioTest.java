package org.cyvobex.mumbleclient.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native library "Plumble": an Opus encode and decode round trip with the app's settings.
 * The JVM binds a native library to one class loader, so every test that reaches NativeAudio (any
 * test that runs the chat service) must share the default Robolectric sandbox: no @GraphicsMode,
 * @LooperMode or @Config that changes it, or the second sandbox fails with "already loaded in
 * another classloader".
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {

    @Test
    public void encodesAndDecodesA10msFrame() {
        long enc = NativeAudio.opusEncoderCreate(48000, 1, NativeAudio.OPUS_APPLICATION_VOIP);
        assertEquals(NativeAudio.OPUS_OK, NativeAudio.opusEncoderCtl(enc, NativeAudio.OPUS_SET_BITRATE_REQUEST, 12000));
        NativeAudio.opusEncoderCtl(enc, NativeAudio.OPUS_SET_VBR_REQUEST, 0);
        long dec = NativeAudio.opusDecoderCreate(48000, 1);
        float[] pcm = new float[480];
        float energy = 0;
        // A 440 Hz tone, ten frames so the codec settles; the last frame is checked.
        for (int f = 0; f < 10; f++) {
            short[] in = new short[480];
            for (int i = 0; i < in.length; i++) {
                in[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 480 + i) / 48000.0));
            }
            byte[] packet = new byte[15];
            assertEquals(15, NativeAudio.opusEncode(enc, in, 480, packet, 15));
            assertEquals(1, NativeAudio.opusPacketGetFrames(packet, packet.length));
            assertEquals(480, NativeAudio.opusPacketGetSamplesPerFrame(packet, 48000));
            assertEquals(1, NativeAudio.opusPacketGetChannels(packet));
            assertEquals(480, NativeAudio.opusDecodeFloat(dec, packet, packet.length, pcm, 480, 0));
        }
        for (float s : pcm) {
            energy += s * s;
        }
        assertTrue("decoded tone is silent", energy / pcm.length > 0.01f);
        NativeAudio.opusEncoderDestroy(enc);
        NativeAudio.opusDecoderDestroy(dec);
    }
}

/*
 * Exposes the native Opus encoder and decoder through static JNI methods. The native library is
 * loaded once, when the class is first used. Encoders and decoders live in native memory and are
 * referred to by the long handle their create method returns. That handle is passed to each later
 * call and must be released with the matching destroy method. The int constants are the ids and
 * values passed to encoder creation and to opusEncoderCtl.
 */
package org.cyvobex.mumbleclient.jni;

/**
 * Wraps calls to native libraries, see opus/opus_defines.h for an
 * explanation of what these constants mean
 *
 */
public class NativeAudio {

	static {
		// Runs once at class initialization; if the library cannot be found, loading throws and
		// none of the native methods can be used.
		System.loadLibrary("Plumble");
	}
	
    /**
     * These values are handed straight to native code, so each must equal the numeric define of
     * the same name in the native Opus headers.
     */
    public static final int OPUS_OK = 0;
    public static final int OPUS_APPLICATION_VOIP = 2048;
    public static final int OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051;
    public static final int OPUS_BANDWIDTH_NARROWBAND = 1101;    
    public static final int OPUS_BANDWIDTH_MEDIUMBAND = 1102;    
    public static final int OPUS_BANDWIDTH_WIDEBAND = 1103;    
    public static final int OPUS_BANDWIDTH_SUPERWIDEBAND = 1104;
    public static final int OPUS_BANDWIDTH_FULLBAND = 1105;    
    public static final int OPUS_SET_BITRATE_REQUEST = 4002;
    public static final int OPUS_SET_BANDWIDTH_REQUEST = 4008;
    public static final int OPUS_SET_GAIN_REQUEST = 4034;
    public static final int OPUS_SET_SIGNAL_REQUEST = 4024;
    public static final int OPUS_SET_COMPLEXITY_REQUEST = 4010;
    public static final int OPUS_SET_VBR_CONSTRAINT_REQUEST =  4020;
    public static final int OPUS_SET_PREDICTION_DISABLED_REQUEST = 4042;
    public static final int OPUS_SET_FORCE_CHANNELS_REQUEST = 4022;
    public static final int OPUS_SET_VBR_REQUEST = 4006;
    public static final int OPUS_SET_MAX_BANDWIDTH_REQUEST = 4004;
    public static final int OPUS_SET_LSB_DEPTH_REQUEST = 4036;
    public static final int OPUS_SET_DTX_REQUEST = 4016;
    public static final int OPUS_SET_INBAND_FEC_REQUEST = 4012;
    public static final int OPUS_SET_PACKET_LOSS_PERC_REQUEST = 4014;
    public static final int OPUS_SET_EXPERT_FRAME_DURATION_REQUEST = 4040;
		
	/**
	 * @return Pointer to native OpusEncoder struct
	 */
	public native static long opusEncoderCreate(int sampleRate, int channels, int application);

	/**
	 * @return 0 on success
	 */
	public native static int opusEncoderCtl(long obj, int id, int value);
	
	/**
	 * Releases the native encoder behind a handle from opusEncoderCreate; the handle should not be
	 * used again afterwards.
	 */
	public native static void opusEncoderDestroy(long obj);
	
	/**
	 * @return Number of bytes in outputBuffer
	 */
	public native static int opusEncode(long obj, short[] inputPcm, 
			int frameSizePerChannel, byte[] outputBuffer, int maxBytes);

	/**
	 * @return Pointer to native OpusDecoder struct
	 */
	public native static long opusDecoderCreate(int sampleRate, int channels);

	public native static void opusDecoderDestroy(long obj);
	
	/**
	 * @return Number of samples in outputPcm
	 */
	public native static int opusDecodeFloat(long obj, byte[] opusData, int opusDataLength,
			float[] outputPcm, int frameSizePerChannel, int decodeFec);
	
	/**
	 * See opus_packet_get_samples_per_frame in opus.h
	 */
    public native static int opusPacketGetSamplesPerFrame(byte[] data, int fs);
	
	/**
	 * See opus_packet_get_nb_channels in opus.h
	 */
    public native static int opusPacketGetChannels(byte[] data);
	
	/**
	 * See opus_packet_get_nb_frames in opus.h
	 */
    public native static int opusPacketGetFrames(byte[] data, int length);
}

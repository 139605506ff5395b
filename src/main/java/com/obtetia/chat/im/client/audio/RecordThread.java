/*
 * Captures microphone audio, measures its level for voice detection, encodes it with Opus and
 * hands it to a listener in batches. The constructor picks the first sample rate the device
 * accepts and sets up the encoder; run, on its own thread, opens the recorder with echo
 * cancellation and noise suppression where available and reads 10 ms frames until stop clears
 * running or the thread is interrupted. Each frame reports its level, is encoded into a 15-byte
 * slot and queued, and every 20 slots go out together. frameSize and recordingSampleRate are
 * static, so the newest instance's values apply to all.
 */
package com.obtetia.chat.im.client.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import cn.com.altalix.android.utils.Log;

import com.obtetia.chat.im.client.Constants;

import java.util.LinkedList;

import org.cyvobex.mumbleclient.jni.NativeAudio;

public class RecordThread implements Runnable
{
    public interface AudioRecordListener
    {
        void onRcordAudioFrame(byte[] buff, int buffLength);

        void onAudioAmplitudeChanged(long amplitude, boolean voiceDetected);
    }

    /**
     * Hang time in milliseconds: a frame still counts as voice for up to 400 ms after the last
     * frame that reached detectionThreshold.
     */
    private static final int DETECTION_DELAY = 400;
    private static int frameSize;
    private static int recordingSampleRate;//选中的录音采样率
    private boolean running;//运行中
    private final AudioRecordListener audioRecordListener;
    private int bufferSize;//录音缓存大小
    private float volumeMultiplier = 1.5f;//声音放大倍数
    private final LinkedList<byte[]> outputQueue = new LinkedList<>();
    /**
     * Compared with the mean absolute sample value of a frame, measured before volumeMultiplier is
     * applied.
     */
    private int detectionThreshold = 1400;
    private long lastDetection = 0L;
    private long opusEncoder = 0;
    private Context context;//上下文

    public RecordThread(AudioRecordListener audioRecordListener, boolean voiceActivity, Context context)
    {
        this.audioRecordListener = audioRecordListener;
        this.context = context;
        //try to find a good sample rate 尝试在给定采样率下开通录音
        // Only rates the Opus encoder takes: it encodes 48, 24, 16, 12 and 8 kHz, not 44.1 kHz.
        for (int s : new int[]{48000, 24000, 16000, 12000, 8000})
        {
            bufferSize = AudioRecord.getMinBufferSize(s, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Log.debug("RecordThread bufferSize - > " + bufferSize);
            Log.debug("RecordThread recordingSampleRate - > " + recordingSampleRate);
            Log.debug("RecordThread s - > " + s);
            // Only ERROR_BAD_VALUE moves on to the next rate; any other result, including a
            // generic error code, ends the search with that rate selected.
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
            {
                recordingSampleRate = s;
                break;
            }
        }
        // Reached with a negative value when every rate was rejected or the accepted one returned
        // an error code, so construction fails instead of recording with an invalid buffer size.
        if (bufferSize < 0)
        {//必要的输出
            throw new RuntimeException("No recording sample rate found");
        }
        Log.debug("Selected recording sample rate: " + recordingSampleRate);
        // One 10 ms frame at the chosen rate. For example, 24000 gives 240 samples.
        frameSize = recordingSampleRate / 100;

        //OPUS codec
        {
            // mono channel, optimize for VOIP; at the recording rate, which the 48 kHz decoders
            // of the other members play the same
            opusEncoder = NativeAudio.opusEncoderCreate(recordingSampleRate, 1, NativeAudio.OPUS_APPLICATION_VOIP);
            // 12000 bits per second with VBR turned off below: at 10 ms a frame that is 120 bits,
            // the 15 bytes of Constants.compressedSize.
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_BITRATE_REQUEST, Constants.audioQuality);
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_BANDWIDTH_REQUEST, NativeAudio.OPUS_BANDWIDTH_NARROWBAND);
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_VBR_REQUEST, 0);
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_VBR_CONSTRAINT_REQUEST, 1);
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_FORCE_CHANNELS_REQUEST, 1);
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_COMPLEXITY_REQUEST, 8);
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_PACKET_LOSS_PERC_REQUEST, 0);
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_DTX_REQUEST, 1);
            NativeAudio.opusEncoderCtl(opusEncoder, NativeAudio.OPUS_SET_LSB_DEPTH_REQUEST, 16);
            Log.debug("RecordThread - > CODEC_OPUS");
        }
    }

    public void stop()
    {
        Log.debug("RecordThread--- RecordThread stop");
        running = false;//停止循环
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void run()
    {
        running = true;//运行中
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);//音频线程最高优先级
        {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AcousticEchoCanceler echoCan = null;
            NoiseSuppressor noiseSuppressor = null;
            AudioRecord ar = null;
            try
            {
                int audioSource = MediaRecorder.AudioSource.DEFAULT;
                //创建音频实例
                ar = new AudioRecord(audioSource, recordingSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                Log.debug("chatDemo", "ar.getState:" + ar.getState() + ",min:" + audioSource);
                if (ar.getState() != AudioRecord.STATE_INITIALIZED)
                {
                    Log.e("chatDemo", "无法启动Mic,请检查你的设备");
                    return;
                }
                // Effects are attached to the recorder's session when the device offers them, and
                // released in the finally block however the loop ends.
                if (AcousticEchoCanceler.isAvailable())
                {
                    echoCan = AcousticEchoCanceler.create(ar.getAudioSessionId());
                    echoCan.setEnabled(true);
                }
                if (NoiseSuppressor.isAvailable())
                {
                    noiseSuppressor = NoiseSuppressor.create(ar.getAudioSessionId());
                    noiseSuppressor.setEnabled(true);
                }
                ar.startRecording();
                Log.debug("chatDemo", "ar.startRecording........");
                while (running)
                {
                    if (Thread.interrupted())
                    {
                        break;
                    }
                    // A fresh 10 ms array each pass, e.g. 480 samples at 48000 Hz, which ar.read
                    // fills.
                    final short buffer[] = new short[frameSize];//一帧(10ms)的样本
                    int read = ar.read(buffer, 0, buffer.length);//读取的样本数
                    Log.debug("chatDemo", "read length:" + read);
                    // Only these two codes end the loop, through the catch below; any other return
                    // value carries on with the whole array.
                    switch (read)
                    {
                        case AudioRecord.ERROR_INVALID_OPERATION:
                        case AudioRecord.ERROR_BAD_VALUE:
                            Log.debug("chatDemo", "read error:" + read);
                            throw new RuntimeException("" + read);
                        default:
                            break;
                    }
                    long sum = 0;
                    // sum takes each sample before amplification; the sample is then scaled by
                    // 1.5, so 30000 would become 45000 and is held at 32767.
                    for (int i = 0; i < buffer.length; i++)
                    {//累加振幅并放大音量
                        sum = sum + Math.abs(buffer[i]);
                        // Clipped to the short range, so a loud sample saturates instead of
                        // wrapping to the opposite sign.
                        buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[i] * volumeMultiplier));
                    }
                    // Mean absolute value of the frame, e.g. 480 samples summing to 960000 give
                    // 2000, above the 1400 threshold. The decibel figure is only logged; a silent
                    // frame gives log10(0), negative infinity.
                    sum = sum / buffer.length;
                    double amplitude = 10 * Math.log10(sum);
                    Log.d("chatDemo", "分贝值:" + amplitude);
                    if (sum >= detectionThreshold)
                    {//音频门限
                        lastDetection = System.currentTimeMillis();
                    }
                    // Frames keep reporting voice for 400 ms after the last loud one, about 40
                    // frames of 10 ms, so short pauses inside speech are not reported as silence.
                    if (System.currentTimeMillis() - lastDetection <= DETECTION_DELAY)
                    {//检测到人声后延迟判定
                        audioRecordListener.onAudioAmplitudeChanged(sum, true);
                    }
                    else
                    {
                        audioRecordListener.onAudioAmplitudeChanged(sum, false);
                    }
                    // Every frame is written into a buffer of exactly 15 bytes, which is what lets
                    // AudioOutput split a batch at fixed 15-byte steps.
                    final byte[] outframe = new byte[Constants.compressedSize];
                    // The native encode call runs under the class lock of NativeAudio, so encodes
                    // from several RecordThread instances do not overlap.
                    synchronized (NativeAudio.class)
                    {
                        NativeAudio.opusEncode(opusEncoder, buffer, frameSize, outframe, Constants.compressedSize);
                    }
                    outputQueue.add(outframe);
                    // After 20 frames, 200 ms of audio, the queue is joined into one 300-byte
                    // array in recording order and emptied before the listener gets it.
                    if (outputQueue.size() >= Constants.framesPerPacket)
                    {
                        final byte[] buff = new byte[outputQueue.size() * Constants.compressedSize];
                        int buffLength = 0;
                        while (!outputQueue.isEmpty())
                        {
                            final byte[] frame = outputQueue.poll();
                            if (frame == null)
                            {
                                break;
                            }
                            System.arraycopy(frame, 0, buff, buffLength, frame.length);
                            buffLength = buffLength + frame.length;
                        }
                        audioRecordListener.onRcordAudioFrame(buff, buffLength);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure, including a read error thrown above, ends recording and is only
                // printed.
                ex.printStackTrace();
            }
            finally
            {
                if (echoCan != null)
                {
                    echoCan.setEnabled(false);
                    echoCan.release();
                }
                if (noiseSuppressor != null)
                {
                    noiseSuppressor.setEnabled(false);
                    noiseSuppressor.release();
                }
                if (ar != null)
                {
                    ar.release();
                }
            }
        }
    }

    @Override
    protected final void finalize()
    {
        // The native encoder created in the constructor is freed only when the garbage collector
        // finalizes this object.
        NativeAudio.opusEncoderDestroy(opusEncoder);
    }
}

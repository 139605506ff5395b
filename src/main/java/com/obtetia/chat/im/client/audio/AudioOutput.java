/*
 * Decodes incoming Opus data and plays it through a mono 16-bit AudioTrack at 48 kHz. One thread
 * calls addFrameToBuffer, which cuts the data into 15-byte Opus packets, decodes each to float
 * samples and queues them; a second thread executing run drains that queue in chunks, converts
 * them to 16-bit PCM and writes them to the track. The two sides share the queue, guarded by its
 * own monitor, and the shouldRun flag that stop clears.
 */
package com.obtetia.chat.im.client.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import cn.com.altalix.android.utils.Log;

import com.obtetia.chat.im.client.Constants;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cyvobex.mumbleclient.jni.NativeAudio;

public class AudioOutput implements Runnable {
    private final AudioTrack audioTrack;//播放声音
    private final int minBufferSize;//最小缓存大小
    private final int bufferSize;//调整为帧大小整数倍的缓存大小
    private final Queue<float[]> outputQueue;//播放队列
    private long opusDecoder = 0;//解码器句柄

    public AudioOutputListener audioOutputListener;

    /**
     * Mix buffer of 9600 floats (20 frames of 480); addFrameToBuffer uses its length as the cap on
     * one decoded packet, and audioLoop refills it on every pass.
     */
    final float[] tempMix = new float[Constants.FRAME_SIZE * Constants.playOutBuffer];

    public AudioOutput()
    {
        Log.debug("new AudioOutput");
        opusDecoder = NativeAudio.opusDecoderCreate(Constants.SAMPLE_RATE, 1);//1个声道
        minBufferSize = AudioTrack.getMinBufferSize(Constants.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int doubledMinBufferSize = minBufferSize * 2;
        // Twice the platform minimum, rounded up to whole 480-sample frames; e.g. a minimum of
        // 4000 gives 8000, 8000 / 480 = 16.67, ceil 17, so 8160.
        bufferSize = (int) Math.ceil((doubledMinBufferSize / (double) Constants.FRAME_SIZE)) * Constants.FRAME_SIZE;
        outputQueue = new ConcurrentLinkedQueue<float[]>();
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Constants.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(1.0f, 1.0f);
        shouldRun = true;
    }

    private boolean shouldRun = false;//轮循开关

    public void addFrameToBuffer(final byte[] bufferTmp)
    {
        if (bufferTmp == null)
        {
            return;
        } 
        // Integer division: a 300-byte batch from the recorder gives 20 pieces of 15 bytes, and
        // any trailing bytes shorter than a piece are ignored.
        int length = bufferTmp.length / Constants.compressedSize;
        for (int i = 0; i < length; i++)
        {//逐个数据包解码
            final byte[] buffer = new byte[Constants.compressedSize];
            System.arraycopy(bufferTmp, Constants.compressedSize * i, buffer, 0, Constants.compressedSize);
            //第一步获取有效的音频数据
            final int numFrames = NativeAudio.opusPacketGetFrames(buffer, buffer.length)//帧个数
            , numSamplesPerChannel = NativeAudio.opusPacketGetSamplesPerFrame(buffer, Constants.SAMPLE_RATE);//每帧样本数
            // Any rejected piece ends the whole call, so the pieces after it in the same buffer
            // are not decoded either.
            if (numFrames <= 0 || numSamplesPerChannel <= 0)
            {
                return;
            }
            // A one-frame 10 ms packet read at 48 kHz gives 1 × 480 = 480 samples, which passes
            // both checks below.
            final int numSamples = numFrames * numSamplesPerChannel;
            if (numSamples % Constants.FRAME_SIZE != 0)
            {//样本数须是帧大小的整数倍
                return;
            }
            if (numSamples > tempMix.length)
            {//不能超过混音缓存大小
                return;
            }
            final float[] frames = new float[numSamples];
            NativeAudio.opusDecodeFloat(opusDecoder, buffer, buffer.length, frames, frames.length, 0);
            synchronized (outputQueue)
            {//阻塞
                outputQueue.add(frames);
                outputQueue.notify();
            }
        }
    }

    @Override
    public void run()
    {
        if (Log.canLog)
        {
            Log.i(Constants.LOG_TAG, "AudioOutput run");
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // The loop runs until stop clears shouldRun or the thread is interrupted; an
        // InterruptedException is only printed.
        try
        {
            audioLoop();
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * stop call
     */
    public void stop()
    {
        if (Log.canLog)
        {
            Log.i(Constants.LOG_TAG, "AudioOutput stop");
        }
        shouldRun = false;
        cleanPlayQueue();
    }
    
    public void cleanPlayQueue() 
    {
        synchronized (outputQueue)
        {
            outputQueue.clear();
            outputQueue.notify();
        }
    }

    @Override
    protected final void finalize()
    {//Java垃圾回收
        // The native decoder handle is freed only here, when the garbage collector finalizes the
        // object.
        NativeAudio.opusDecoderDestroy(opusDecoder);
    }

    private void audioLoop() throws InterruptedException
    {
        final short buffer[] = new short[Constants.FRAME_SIZE * Constants.playOutBuffer];
        final float[] tempMix = this.tempMix;
        // The track is not started until the total samples written reach minBufferSize, so the
        // first writes fill its buffer before play begins.
        boolean mustSupplyPrebuffer = true;//第一次
        int usedAudioCount = 0;//已写入的样本数
        while (shouldRun)
        {
            if (Thread.interrupted())
            {
                break;
            }
            Arrays.fill(tempMix, 0f);//清空混音缓存
            int voicePlayQueueSize = 0;
            synchronized (outputQueue)
            {
                int usedSecond = 1;
                // Takes at most 20 queued arrays and stops before one that would overflow the
                // 9600-sample mix buffer, leaving that one queued for the next pass.
                while (!outputQueue.isEmpty() && usedSecond <= Constants.playOutBuffer)
                {//最多取playOutBuffer帧数据
                    final float[] next = outputQueue.peek();
                    if (next == null || voicePlayQueueSize + next.length > tempMix.length)
                    {
                        break;
                    }
                    final float[] bufferTmp = outputQueue.poll();
                    System.arraycopy(bufferTmp, 0, tempMix, voicePlayQueueSize, bufferTmp.length);
                    voicePlayQueueSize = voicePlayQueueSize + bufferTmp.length;
                    usedSecond++;
                }
            }


            for (int i = 0; i < buffer.length; i++)
            {/* and stream it out */
                // The whole 9600-sample buffer is written every pass; samples past
                // voicePlayQueueSize stay 0 from the fill above, so a short or empty queue yields
                // silence. Floats are clamped to [-1, 1] first, so 1.2 becomes 32767.
                buffer[i] = (short) (Short.MAX_VALUE * (tempMix[i] < -1f ? -1f : (tempMix[i] > 1f ? 1f : tempMix[i])));
            }
            audioTrack.write(buffer, 0, buffer.length);//播放
            if (mustSupplyPrebuffer)
            {/* prebuffer and start filling only after there is enough data */
                usedAudioCount = usedAudioCount + buffer.length;
                if (usedAudioCount >= minBufferSize)
                {
                    audioTrack.play();
                    usedAudioCount = 0;
                    mustSupplyPrebuffer = false;
                    if (Log.canLog)
                    {
                        Log.i(Constants.LOG_TAG, "Enough data buffered. Starting audio.");
                    }
                }
            }

            // Called from the playback thread on every pass that finds the queue empty, so a
            // listener may be called over and over during silence.
            if (outputQueue.isEmpty() && audioOutputListener != null)
            {
                audioOutputListener.audioOutputPlayBufferEmpty();
            }
        }
        audioTrack.flush();
        audioTrack.stop();
    }


    public interface AudioOutputListener
    {
        void audioOutputPlayBufferEmpty();
    }
}

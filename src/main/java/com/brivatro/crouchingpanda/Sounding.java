/*
 * Plays short WAV assets, or a copy of a recorded 16-bit buffer, on a background thread through an
 * Android AudioTrack, with the option of passing recorded samples through a SoundTouch processor.
 * Each play call flags the previous ThreadRunnable to stop without waiting for it. It then creates
 * a fresh runnable holding the job and starts a new thread for it. The runnable calls the engine's
 * start-signal method, then plays files in order or the buffer in small chunks, checking the
 * shared mRunning flag between chunks. While the engine captures video, the played samples are
 * also collected and passed to the engine's onPlayAudio with a start time.
 */
package com.brivatro.crouchingpanda;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.brivatro.soundtouch.SoundTouch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class Sounding
{
    /**
     * Set by the constructor, so getInstance returns null until a Sounding is constructed, and
     * returns the latest one after that.
     */
    private static Sounding mInstance;

    /**
     * Both fields point at the most recent playback job and are replaced on every play call; older
     * threads are not kept.
     */
    protected Thread mThread;
    protected ThreadRunnable mThreadRunnable;

    public static Sounding getInstance()
    {
        return mInstance;
    }

    Sounding()
    {
        mInstance = this;
    }

    public boolean isPlaying()
    {
        // The flag starts true when the runnable is created, so this is already true while the new
        // thread waits on the engine's start signal. It becomes false only after a stop or when
        // run ends.
        return mThreadRunnable != null ? mThreadRunnable.mRunning.get() : false;
    }

    public void start()
    {

    }

    /**
     * Clears the flag, then blocks the caller until the thread returns. The loops test the flag
     * once per chunk, so the join waits for the current chunk write and the track cleanup. An
     * interrupt while waiting is only printed.
     */
    public void stop()
    {
        if (mThreadRunnable != null && mThreadRunnable.mRunning.get())
        {
            mThreadRunnable.mRunning.set(false);
            try
            {
                mThread.join();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void clear()
    {
        // Like stop, but returns at once without joining the thread.
        if (mThreadRunnable != null) mThreadRunnable.mRunning.set(false);
    }

    public void playAudio(String file)
    {
        // The old thread is not joined, so it may still be finishing its current chunk when the
        // new thread starts.
        if (mThreadRunnable != null) mThreadRunnable.stop();
        mThreadRunnable = new ThreadRunnable();
        // A false mPlayRecord sends run down the file path.
        mThreadRunnable.mPlayRecord = false;
        // Only the base name is stored; run turns it into an asset path.
        mThreadRunnable.mFiles.add(file);
        mThread = new Thread(mThreadRunnable);
        mThread.start();
    }

    public void playAudio(String[] files)
    {
        if (mThreadRunnable != null) mThreadRunnable.stop();
        mThreadRunnable = new ThreadRunnable();
        mThreadRunnable.mPlayRecord = false;
        for (String file : files)
        {
            mThreadRunnable.mFiles.add(file);
        }
        mThread = new Thread(mThreadRunnable);
        mThread.start();
    }

    public void playRecordBuffer(ShortBuffer buffer)
    {
        if (mThreadRunnable != null) mThreadRunnable.stop();
        mThreadRunnable = new ThreadRunnable();
        // Copies only the part written so far (position shorts from the backing array) into a
        // buffer of exactly that size. The copy's position therefore ends equal to its capacity,
        // which playBuffer reads as the sample count. For example, 4410 recorded samples give a
        // 4410-short copy with position 4410. The caller's buffer can be reused afterwards.
        mThreadRunnable.mRecordingBuffer = ShortBuffer.allocate(buffer.position());
        mThreadRunnable.mRecordingBuffer.put(buffer.array(), 0, buffer.position());
        mThreadRunnable.mPlayRecord = true;
        mThread = new Thread(mThreadRunnable);
        mThread.start();
    }

    /**
     * One playback job. mRunning is its only stop signal, written by caller threads and read by
     * the playback thread, which is why it is atomic.
     */
    static class ThreadRunnable implements Runnable
    {
        ArrayList<String> mFiles = new ArrayList<String>();
        ShortBuffer mRecordingBuffer;
        AtomicBoolean mRunning = new AtomicBoolean(true);
        boolean mPlayRecord = false;

        void stop()
        {
            this.mRunning.set(false);
        }

        /**
         * Opens the asset and parses the header with WavInfo.read, then streams whatever bytes the
         * same stream yields after that into the track. If opening, parsing or track creation
         * fails, the error is printed and the method returns, so run moves on to the next file.
         */
        void playFile(String fileName) throws IOException
        {
            // Each loop pass reads and writes at most 32 bytes, so a stop takes effect within one
            // such chunk. For 16-bit mono at 11025 Hz, that is 16 samples, about 1.5 ms of sound.
            byte[] audioData = new byte[32];

            AssetManager am = Main.mThis.getAssets();
            InputStream is;
            int maxLength;
            try
            {
                is = am.open(fileName);
                // Taken before the header is read; it sizes the capture buffer when capture is
                // already on at the start.
                maxLength = is.available();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                return;
            }

            WavInfo wavInfo;
            try
            {
                wavInfo = WavInfo.read(is);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                is.close();
                return;
            }

            int sampleRateInHz = wavInfo.rate;
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            // Any channel count other than 1 is played as stereo.
            if (wavInfo.channels == 1) channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            else channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

            int audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            // Any bit depth other than 8 is played as 16-bit.
            if (wavInfo.bits == 8) audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            else audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            AudioTrack audioTrack;
            try
            {
                // For an unsupported rate or format, getMinBufferSize returns a negative error
                // code and the constructor then throws. The catch turns this into skipping the
                // file.
                final int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, // streamType,
                        sampleRateInHz, // sampleRateInHz,
                        channelConfig,  //channelConfig
                        audioFormat,
                        bufferSize,
                        AudioTrack.MODE_STREAM);

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                is.close();
                return;
            }

            // The track starts before any data is written. In stream mode each write blocks until
            // it is queued, which paces the loop to real playback speed.
            audioTrack.play();

            // These tests match a substring anywhere in the full asset path.
            if (fileName.indexOf("stomach") != -1)
            {
                // a 200 ms pause before the hungry stomach sound
                Utils.Sleep(200);
            }
            else if (fileName.indexOf("yawn") != -1)
            {
                // a 200 ms pause before the yawn sound
                Utils.Sleep(200);
            }
            else if (fileName.indexOf("sneeze") != -1)
            {
                // a 200 ms pause before the sneeze sound
                Utils.Sleep(200);
            }

            // -1 marks that capture has not begun. It is set here if capture is already on, or
            // inside the loop if capture starts partway through the file.
            long startTick = -1;
            ByteBuffer audioBuffer = null;
            if (Main.mEngine.isCapturingVideo())
            {
                if(startTick == -1)
                {
                    startTick = System.currentTimeMillis();
                }
                if(audioBuffer == null)
                {
                    audioBuffer = ByteBuffer.allocate(maxLength);
                }
            }
            
            int len;
            // The loop ends on a stop request or when read returns -1 at end of stream.
            while (mRunning.get())
            {
                try
                {
                    len = is.read(audioData);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A failed read is retried on the next pass rather than ending playback.
                    continue;
                }
                if (len > 0)
                {
                    if (Main.mEngine.isCapturingVideo())
                    {
                        if(startTick == -1)
                        {
                            startTick = System.currentTimeMillis();
                        }
                        if(audioBuffer == null)
                        {
                            // When capture begins mid-file, the buffer holds the current chunk
                            // plus the bytes still available. For example, a 32-byte chunk with
                            // 1000 bytes left gives 1032.
                            audioBuffer = ByteBuffer.allocate(is.available() + len);
                        }
                        audioBuffer.put(audioData, 0, len);
                    }

                    audioTrack.write(audioData, 0, len);
                }
                else break;
            }
            
            // Whatever was captured is handed over, even after an early stop; position gives the
            // number of bytes actually played. It runs while holding the engine's monitor, so it
            // is serialized with other code synchronized on Main.mEngine.
            if (startTick != -1 && audioBuffer != null && audioBuffer.hasArray())
            {
                startTick -= Main.mEngine.mRecordingListenActionPassTick;
                synchronized (Main.mEngine)
                {
                    byte[] arr = audioBuffer.array();
                    Main.mEngine.onPlayAudio(arr, 0, audioBuffer.position(), startTick);
                }
            }

            // Each file gets its own track, which is released here before the next file opens
            // another.
            audioTrack.stop();
            audioTrack.release();
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Plays buffer.position() shorts from the start of the buffer's backing array, in
         * 64-sample chunks. The samples either go straight to the track or are fed through
         * SoundTouch and drained after each chunk. The rate, channel layout and the SoundTouch
         * choice come from the Recording singleton.
         */
        void playBuffer(ShortBuffer buffer)
        {
            int maxBufferSize = buffer.position();
            short[] audioShortData = new short[64];

            int sampleRateInHz = Recording.getInstance().getFrequency();
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            // the recording's input channel layout becomes the matching output layout for playback
            switch (Recording.getInstance().getChannelConfiguration())
            {
                case AudioFormat.CHANNEL_CONFIGURATION_MONO:
                    channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    break;
                case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
                    channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                    break;
                case AudioFormat.CHANNEL_IN_STEREO:
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
                case AudioFormat.CHANNEL_IN_MONO:
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                    break;
            }

            // Fixed at 16-bit because the samples are shorts.
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            AudioTrack audioTrack;
            try
            {
                final int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, // streamType,
                        sampleRateInHz, // sampleRateInHz,
                        channelConfig,  //channelConfig
                        audioFormat,
                        bufferSize,
                        AudioTrack.MODE_STREAM);

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Clears the flag here so isPlaying turns false even though nothing played.
                mRunning.set(false);
                return;
            }

            audioTrack.play();

            SoundTouch soundTouch = null;
            if (Recording.getInstance().USE_SOUND_TOUCH)
            {
                soundTouch = new SoundTouch(Recording.getInstance().getFrequency(),
                        Recording.getInstance().getNumChannels());
            }

            int len;
            short[] buf = buffer.array();
            long startTick = -1;
            ShortBuffer audioBuffer = null;
            if (Main.mEngine.isCapturingVideo())
            {
                if(startTick == -1)
                {
                    startTick = System.currentTimeMillis();
                }
                if(audioBuffer == null)
                {
                    audioBuffer = ShortBuffer.allocate(maxBufferSize);
                }
            }
            int pos = 0;
            // The track and the sound processor are released even when the loop throws
            try
            {
                // Ends when every sample has been consumed or a stop was requested. With 150
                // samples, the third pass starts at pos 128 and takes min(64, 22) = 22 samples.
                while (mRunning.get() && pos < buffer.position())
                {
                    if(soundTouch != null)
                    {
                        len = Math.min(audioShortData.length, buffer.position() - pos);
                        System.arraycopy(buf, pos, audioShortData, 0 , len);
                        pos += len;
                        // After each input chunk, the inner loop pulls processed output until
                        // receiveSamples returns 0. The output count per chunk can therefore
                        // differ from the input count.
                        soundTouch.putSamples(audioShortData, len);
                        do
                        {
                            len = soundTouch.receiveSamples(audioShortData, audioShortData.length);
                            if(len > 0)
                            {
                                if (Main.mEngine.isCapturingVideo())
                                {
                                    if(startTick == -1)
                                    {
                                        startTick = System.currentTimeMillis();
                                    }
                                    if(audioBuffer == null)
                                    {
                                        audioBuffer = ShortBuffer.allocate(maxBufferSize);
                                    }
                                    audioBuffer.put(audioShortData, 0, len);
                                }
                                audioTrack.write(audioShortData, 0, len);
                            }
                        }while(len > 0 && mRunning.get());
                    }
                    else
                    {
                        // The direct path writes straight from the backing array at pos, with no
                        // intermediate copy.
                        len = Math.min(audioShortData.length, buffer.position() - pos);
                        if (Main.mEngine.isCapturingVideo())
                        {
                            if(startTick == -1)
                            {
                                startTick = System.currentTimeMillis();
                            }
                            if(audioBuffer == null)
                            {
                                audioBuffer = ShortBuffer.allocate(maxBufferSize);
                            }
                            audioBuffer.put(buf, pos, len);
                        }
                        audioTrack.write(buf, pos, len);
                        pos += len;
                    }
                }
            }
            finally
            {
                // Runs even if a write or SoundTouch call throws, so the track and the processor
                // are freed on every exit path.
                audioTrack.stop();
                audioTrack.release();
                if(soundTouch != null)
                {
                    soundTouch.term();
                }
            }
            
            // Same hand-off as in playFile, with the played sample count taken from the capture
            // buffer's position.
            if (startTick != -1 && audioBuffer != null && audioBuffer.hasArray() )
            {
                startTick -= Main.mEngine.mRecordingListenActionPassTick;
                synchronized (Main.mEngine)
                {
                    short[] arr = audioBuffer.array();
                    Main.mEngine.onPlayAudio(arr, 0, audioBuffer.position(), startTick);
                }
            }
        }

        @Override
        public void run()
        {
            // No playback starts until this engine call returns.
            Main.mEngine.countDownPlayingThreadStartSignalAndWait();
            
            if (!mPlayRecord)
            {
                int i = 0;
                while (mRunning.get() && i < mFiles.size())
                {
                    try
                    {
                        // A name such as "yawn" becomes "Panda/Sounds/yawn_11025.wav".
                        String fName = "Panda/Sounds/" + mFiles.get(i) + "_" + 11025 + ".wav";
                        playFile(fName);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    catch (OutOfMemoryError er)
                    {
                        er.printStackTrace();
                    }
                    ++i;
                }
            }
            else
            {
                try
                {
                    playBuffer(mRecordingBuffer);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                catch (OutOfMemoryError er)
                {
                    er.printStackTrace();
                }
            }
            // Marks the job finished so isPlaying reports false.
            mRunning.set(false);
        }
    }
}

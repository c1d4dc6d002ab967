/*
 * Wraps two MediaCodec decoders. One is an H.264 decoder that renders frames straight onto a given
 * Surface. The other is an AAC decoder whose decoded output goes to a static callback shared by
 * all instances. The video calls run initVideo, then OnEncodeVideo per packet, then releaseVideo.
 * The audio calls run initAACDecoding, then OnEncodeAudio, then releaseAudio. The feed methods
 * return quietly while their codec is null, and they print codec exceptions instead of throwing
 * them.
 */
package com.dorvodex.usbcamera.model;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SamMedia {
	private static final boolean CODE_BUG = false;

	private String tag = "SamMedia";
	private MediaCodec mediaCodec = null;

	private MediaCodec AudioCodec = null;

	private Surface mSurface = null;

	private boolean flag ;
	
	public SamMedia() {

	}

	/**
	 * Returns true only when a decoder was created, configured with the surface and started.
	 */
	public boolean initVideo(Surface su, int w, int h, byte[] pps_sps,int resolution) {
		boolean result = false;

		mSurface = su;
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(
				"video/avc", w, h);

		byte[] sps_buf = null;
		byte[] pps_buf = null;
		// Without stream parameters, use the built-in SPS/PPS for the selected resolution
		if (pps_sps == null) {
			// Resolution 0, 1 and 2 pick a built-in pair. Any other value leaves both null, so no
			// csd entry is set.
			switch (resolution) {
			case 0:
				pps_buf = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,(byte) 0x68,(byte) 238,(byte) 60,(byte) 48};
				sps_buf = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,(byte) 0x67,(byte) 0x64,(byte) 0x00,(byte) 0x28, (byte) 0xac,
						(byte) 0xe8, (byte) 0x07, (byte) 0x80, (byte) 0x22, (byte) 0x7e, (byte) 0x54};
				break;
			case 1:
				sps_buf = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,(byte) 0x67,(byte) 0x64,(byte) 0x00,(byte) 0x28, (byte) 0xac,
						(byte) 0xe8, (byte) 0x05, (byte) 0x00, (byte) 0x5b, (byte) 0x90};
				pps_buf = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,(byte) 0x68,(byte) 238,(byte) 60,(byte) 48};
				break;
			case 2:
				sps_buf = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,(byte) 0x67,(byte) 0x64,(byte) 0x00,(byte) 0x1e, (byte) 0xac,
						(byte) 0xe8, (byte) 0x0d, (byte) 0x43, (byte) 0xd9};
				pps_buf = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,(byte) 0x68,(byte) 238,(byte) 60,(byte) 48};
			      break;		
			default:
				break;
			}
		} else {
			sps_buf = pps_sps;
		}


		// Stream-start header buffers: csd-0 carries the SPS (or the given parameters, SPS and PPS
		// together) and csd-1 the PPS, each with its 4-byte start code. Without either the decoder
		// takes them from the stream.
		if (sps_buf != null)
			mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps_buf));

		if (pps_buf != null)
			mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps_buf));
		try {
			// Creation failures such as IOException are caught below and leave result false.
			mediaCodec = MediaCodec.createDecoderByType("video/avc");

			// A null surface returns false without configuring or starting the new decoder.
			if (mSurface != null && mediaCodec != null) {

				// Passing the surface sends decoded frames to it instead of to readable buffers.
				// No crypto is used, and flag 0 keeps the codec in decode mode.
				mediaCodec.configure(mediaFormat, mSurface, null, 0);

				mediaCodec.start();

				result = true;
			}


		} catch (Exception e) {
			e.printStackTrace();
		}


		return result;

	}

	/**
	 * Flush before stop drops queued frames; on an illegal state the decoder is released and a
	 * fresh one is created just to be stopped and released.
	 */
	@SuppressLint("NewApi")
	public void releaseVideo() {
		if (mediaCodec != null) {
			try {
				mediaCodec.flush();
				mediaCodec.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mediaCodec.release();
				mediaCodec = null;
				try {
					mediaCodec = MediaCodec.createDecoderByType("video/avc");
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				mediaCodec.stop();
			}
			mediaCodec.release();
			mediaCodec = null;
		}
	}

	@SuppressLint("NewApi")
	public void OnEncodeVideo(byte[] bytes_pkg, int bytes_len, int getBufmillis) {
		if (mediaCodec == null || bytes_pkg == null) {
			return;
		}

		try {
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();

			long before_time = System.currentTimeMillis();
			// dequeueInputBuffer takes its timeout in microseconds, so getBufmillis is read as
			// microseconds. A negative value waits indefinitely, and zero returns at once.
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(getBufmillis);

			long after_time = System.currentTimeMillis();

			long time_ = after_time - before_time;

			// If the wait took more than 100 ms of wall-clock time, the decoder is flushed and
			// this packet is dropped even when a buffer index was obtained. For example, a 150 ms
			// wait discards the packet.
			if (time_ > 100) {

				mediaCodec.flush();

			} else if (inputBufferIndex >= 0) {
				// The cast to Buffer on the next line binds clear() to the Buffer method that
				// every runtime has, rather than the covariant ByteBuffer override.
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

				((Buffer) inputBuffer).clear();

				// bytes_len must not exceed the buffer's capacity, or put throws and the exception
				// is caught below.
				inputBuffer.put(bytes_pkg, 0, bytes_len);

				// Every packet is queued with presentation time 0 and no flags.
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, bytes_len, 0, 0);

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				// Polls for output once without waiting. A frame that finishes later is picked up
				// by a later call, and negative status codes are ignored.
				int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

				if (outputBufferIndex >= 0) {
					// true renders the frame onto the configured Surface.
					mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
				}




			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up an AAC decoder for mono, 8000 Hz input with ADTS headers. A failure is printed, and
	 * AudioCodec keeps whatever value it had reached.
	 */
	public void initAACDecoding() {
		try {
			AudioCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 32768);
			// 1 tells the decoder that each input frame carries an ADTS header.
			format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, 0);

			byte[] bytes = {0x15, (byte) 0x88};
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			format.setByteBuffer("csd-0", bb);
			AudioCodec.configure(format, null, null, 0);
			AudioCodec.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	public void OnEncodeAudio(byte[] data) {
		if (AudioCodec == null) {
			return;
		}

		try {
			ByteBuffer[] inputBuffers = AudioCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = AudioCodec.getOutputBuffers();

			// -1 waits indefinitely for a free input buffer, so the calling thread blocks until
			// one is available.
			int inputBufferIndex = AudioCodec.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				((Buffer) inputBuffer).clear();
				// data must fit in the input buffer. A null array throws NullPointerException,
				// which is caught below.
				inputBuffer.put(data);
				AudioCodec.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);
			}
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = AudioCodec.dequeueOutputBuffer(bufferInfo, 0);
			// Drains all output that is ready now. Any negative code, including a buffers-changed
			// or format-changed notice, ends the loop until the next call.
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				((Buffer) outputBuffer).position(0);
				// Copies bufferInfo.size bytes into a fresh array, so the callback may keep it
				// after the buffer is released.
				final byte[] outData = new byte[bufferInfo.size];
				outputBuffer.get(outData);
				
				if (mAudioCallBack != null) {
					mAudioCallBack.AudioData(outData);
				}
				AudioCodec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = AudioCodec.dequeueOutputBuffer(bufferInfo, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Same recovery as releaseVideo, but without a flush before the stop.
	 */
	public void releaseAudio() {
		if (AudioCodec != null) {
			try {
				AudioCodec.stop();
			} catch (IllegalStateException e) {
				AudioCodec.release();
				AudioCodec = null;
				try {
					AudioCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				AudioCodec.stop();
			}
			AudioCodec.release();
			AudioCodec = null;
		}
	}

	/**
	 * Static, so one callback serves every instance and stays set until replaced or set to null.
	 */
	private static AudioCallBack mAudioCallBack ;

	public interface  AudioCallBack {
		void AudioData(byte[] data);
	}

	public static void setAudioCallBack(AudioCallBack callBack) {
		mAudioCallBack = callBack;
	}
	
}

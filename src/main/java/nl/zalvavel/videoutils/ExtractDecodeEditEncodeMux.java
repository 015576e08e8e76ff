/*
 * Makes one synchronous pass over the source. An extractor feeds compressed video samples to the
 * decoder, the decoder renders each frame into the encoder's input surface, and the encoded frames
 * go to an MP4 muxer. The muxer cannot start until the encoder reports its output format, so the
 * audio track is added first and its samples are copied only after the video loop ends. Every
 * codec, extractor, surface and muxer created is released in the finally block, whether the pass
 * ends normally or by an exception.
 */
package nl.zalvavel.videoutils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Transcodes the first video track of a file into a smaller H.264 MP4: the decoder renders its
 * frames straight into the encoder's input surface, which scales them to the encoder's size. An
 * audio track, where there is one, is copied through unchanged.
 */
public class ExtractDecodeEditEncodeMux {

  /**
   * Each dequeue waits at most 10 ms, so a stage with nothing ready does not stall the other two
   * stages in the same loop turn.
   */
  private static final long TIMEOUT_US = 10000;
  private static final String OUTPUT_MIME = "video/avc";

  public interface ProgressListener {
    /** Per mille of the source's duration. */
    void progress(int progress);
  }

  /**
   * The source descriptor is read by two separate extractors, one for video and one for audio. The
   * listener may be null, and any failing step surfaces as the thrown exception after cleanup.
   */
  public void transcodeVideo(FileDescriptor source, String targetPath, ProgressListener listener, boolean highQuality) throws IOException {
    MediaExtractor videoExtractor = null;
    MediaExtractor audioExtractor = null;
    MediaCodec decoder = null;
    MediaCodec encoder = null;
    Surface surface = null;
    MediaMuxer muxer = null;
    try {
      videoExtractor = new MediaExtractor();
      videoExtractor.setDataSource(source);
      int videoTrack = selectTrack(videoExtractor, "video/");
      if (videoTrack < 0) {
        throw new IOException("No video track");
      }
      MediaFormat inputFormat = videoExtractor.getTrackFormat(videoTrack);
      int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
      int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
      // A missing duration leaves 0, which turns progress reports off below rather than dividing
      // by zero.
      long durationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
      int rotation = inputFormat.containsKey(MediaFormat.KEY_ROTATION) ? inputFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;
      // The muxer carries the rotation, so the decoder must not apply it as well.
      inputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);

      // The longer side is scaled down to at most 1280 (high quality) or 640 pixels, never up.
      float scale = Math.min(1f, (highQuality ? 1280f : 640f) / Math.max(width, height));
      // Clearing the low bit keeps both sides even. For example, a 720x405 source at high quality
      // keeps scale 1 and becomes 720x404, and a 1920x1080 source at low quality scales by 1/3 to
      // 640x360.
      MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME,
              Math.round(width * scale) & ~1, Math.round(height * scale) & ~1);
      outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, highQuality ? 2500000 : 1000000);
      outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
      outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

      // The input surface can only be created after configure and before start, so these three
      // calls must stay in this order.
      encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
      encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      surface = encoder.createInputSurface();
      encoder.start();
      decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
      decoder.configure(inputFormat, surface, null, 0);
      decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
      decoder.start();

      muxer = new MediaMuxer(targetPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      // The orientation hint and the audio track must both be set before the muxer starts, which
      // happens only when the encoder's format arrives.
      muxer.setOrientationHint(rotation);
      audioExtractor = new MediaExtractor();
      audioExtractor.setDataSource(source);
      int audioTrack = selectTrack(audioExtractor, "audio/");
      int muxerAudioTrack = audioTrack < 0 ? -1 : muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
      int muxerVideoTrack = -1;

      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      boolean decoderDone = false;
      boolean encoderDone = false;
      while (!encoderDone) {
        if (!inputDone) {
          int index = decoder.dequeueInputBuffer(TIMEOUT_US);
          if (index >= 0) {
            int size = videoExtractor.readSampleData(decoder.getInputBuffer(index), 0);
            if (size < 0) {
              decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              decoder.queueInputBuffer(index, 0, size, videoExtractor.getSampleTime(), videoExtractor.getSampleFlags());
              videoExtractor.advance();
            }
          }
        }
        if (!decoderDone) {
          int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
          if (index >= 0) {
            // Releasing with render true sends the frame to the encoder's surface; empty buffers,
            // such as a bare end-of-stream marker, are dropped.
            boolean render = info.size > 0;
            decoder.releaseOutputBuffer(index, render);
            if (render && durationUs > 0 && listener != null) {
              // Progress is per mille of the duration: a frame at 5,000,000 us in a 10,000,000 us
              // clip reports 500.
              listener.progress((int) (info.presentationTimeUs * 1000 / durationUs));
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              // The encoder takes its input from a surface, so end of stream is signalled this way
              // instead of through an input buffer.
              encoder.signalEndOfInputStream();
              decoderDone = true;
            }
          }
        }
        int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
          muxer.start();
        } else if (index >= 0) {
          // Codec config buffers are skipped because the format passed to addTrack already carries
          // that data.
          if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
            muxer.writeSampleData(muxerVideoTrack, encoder.getOutputBuffer(index), info);
          }
          encoder.releaseOutputBuffer(index, false);
          encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
      }

      if (muxerAudioTrack >= 0) {
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        // readSampleData returns a negative size at the end of the track, which ends the copy;
        // sample times and flags are taken from the extractor unchanged.
        while ((info.size = audioExtractor.readSampleData(buffer, 0)) >= 0) {
          info.offset = 0;
          info.presentationTimeUs = audioExtractor.getSampleTime();
          info.flags = audioExtractor.getSampleFlags();
          muxer.writeSampleData(muxerAudioTrack, buffer, info);
          audioExtractor.advance();
        }
      }
      muxer.stop();
    } finally {
      if (videoExtractor != null) videoExtractor.release();
      if (audioExtractor != null) audioExtractor.release();
      if (decoder != null) decoder.release();
      if (encoder != null) encoder.release();
      if (surface != null) surface.release();
      if (muxer != null) muxer.release();
    }
  }

  /** Selects and returns the first track whose mime type starts with the prefix, or -1. */
  private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
    // Besides returning the index, selecting the track on the extractor makes it deliver only that
    // track's samples.
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
      if (mime != null && mime.startsWith(mimePrefix)) {
        extractor.selectTrack(i);
        return i;
      }
    }
    return -1;
  }
}

package net.calromex.ipc.wel;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streaming PCM player for the camera's decoded audio. The format arguments are passed to
 * AudioTrack as given: CameraVideo plays 8 kHz, mono, 16-bit PCM.
 */
public class SimpleAudioTrack {

	private static final int MIN_PACKETS = 4;	// 缓冲区至少容纳的包数

	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private AudioTrack audioTrack = null;

	public SimpleAudioTrack(int sampleRate, int channelConfig, int audioFormat) {
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
	}

	/** Creates the track and starts it, so later writes play at once. */
	public void init() {
		// Holds at least four camera packets even when the platform minimum is smaller. If
		// getMinBufferSize reports an error (a negative value), the packet size wins.
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat),
				IpCamera.AUDIO_BUFFER_SIZE * MIN_PACKETS);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
				bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	/** Queues PCM bytes for playback; blocks while the track's buffer is full. */
	public void playAudioTrack(byte[] data, int offset, int length) {
		// Call init first; audioTrack is null until then.
		audioTrack.write(data, offset, length);
	}
}

package net.calromex.ipc.wel;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streaming PCM player for the camera's decoded audio. The format arguments are passed to
 * AudioTrack as given, e.g. (8000, 2, 2) is 8 kHz, mono (the legacy CHANNEL_CONFIGURATION_MONO)
 * and 16-bit PCM.
 */
public class SimpleAudioTrack {

	/** one camera audio packet: 160 ADPCM bytes decode to 320 samples of 16 bits */
	private static final int PACKET_BYTES = 640;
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
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat),
				PACKET_BYTES * MIN_PACKETS);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
				bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	/** Queues PCM bytes for playback; blocks while the track's buffer is full. */
	public void playAudioTrack(byte[] data, int offset, int length) {
		audioTrack.write(data, offset, length);
	}
}

/*
 * Lists three stream kinds: one audio stream and two video streams.
 */
package net.calromex.ipc.wel;

enum StreamType {
	STREAM_AUDIO,		// 音频流
	STREAM_VIDEO_C, 
	STREAM_VIDEO_B
}

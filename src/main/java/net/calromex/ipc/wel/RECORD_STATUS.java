package net.calromex.ipc.wel;

/**
 * Playback state of a recording.
 */
enum RECORD_STATUS 
{
	STOPPED,		//没有录像
	REQUESTING,		//正在请求录像
	PLAYING			//正在播放录像
}

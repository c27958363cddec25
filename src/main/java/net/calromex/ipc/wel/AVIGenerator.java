package net.calromex.ipc.wel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a recording as a RIFF AVI file:
 * 
 * <pre>
 * RIFF 'AVI '
 *   LIST 'hdrl'
 *     avih
 *     LIST 'strl' (strh, strf)   one per stream, in the order added
 *   LIST 'movi'
 *     00dc / 01wb / ...          one chunk per image or audio block, as they arrive
 *   idx1
 * </pre>
 * 
 * Streams are numbered in the order they are added: a video stream's chunks are 'NNdc' (one JPEG
 * each, MJPEG), an audio or talk stream's chunks are 'NNwb' (one IMA ADPCM block each).
 * <p>
 * Audio blocks are 8000 Hz mono IMA ADPCM, 164 bytes, as IpCamera hands them over: a 16-bit
 * little-endian sample, the step index byte, a zero byte, then 160 bytes holding 320 4-bit codes.
 * IpCamera packs the codes high nibble first, while the Microsoft IMA ADPCM layout declared in
 * the header expects the low nibble first; the blocks are stored unchanged.
 * <p>
 * Usage: add the streams, startAVI(), add images and blocks, finishAVI(). The sizes, frame counts
 * and the video rate (frames over the wall-clock time between startAVI and finishAVI) are filled
 * in by finishAVI. Not thread safe; plain RIFF only (no OpenDML), so files stay under 4 GB.
 */
public class AVIGenerator {

	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;

	private static final int AUDIO_SAMPLE_RATE = 8000;
	private static final int AUDIO_BLOCK_ALIGN = 164;		// 4 字节块头 + 160 字节数据
	private static final int AUDIO_SAMPLES_PER_BLOCK = 321;	// 块头 1 个样本 + 320 个 4 位编码
	private static final int DEFAULT_MICROSEC_PER_FRAME = 100000;	// 结束前的占位值: 10 fps

	/** One stream of the file and what finishAVI needs to fill in its header. */
	private static class Stream {
		final String chunkId;	// e.g. "00dc", "01wb"
		final boolean video;
		int strhPos;			// file position of the strh data
		int chunks = 0;
		int maxChunkSize = 0;

		Stream(String chunkId, boolean video) {
			this.chunkId = chunkId;
			this.video = video;
		}
	}

	private File file;
	private RandomAccessFile raf = null;
	private List<Stream> streams = new ArrayList<Stream>();
	private Stream videoStream = null;
	private Stream audioStream = null;
	private Stream talkStream = null;
	private int width;
	private int height;

	private int avihPos;		// file position of the avih data
	private long moviPos;		// file position of the 'movi' fourcc; idx1 offsets count from here
	private ByteArrayOutputStream index = new ByteArrayOutputStream();
	private long startNanos;

	public AVIGenerator(File file) {
		this.file = file;
	}

	/** Adds an MJPEG video stream; call before startAVI. */
	public void addVideoStream(int width, int height) {
		this.width = width;
		this.height = height;
		videoStream = addStream("dc", true);
	}

	/** Adds the camera's audio (IMA ADPCM) stream; call before startAVI. */
	public void addAudioStream() {
		audioStream = addStream("wb", false);
	}

	/** Adds the talk (microphone, IMA ADPCM) stream; call before startAVI. */
	public void addTalkStream() {
		talkStream = addStream("wb", false);
	}

	private Stream addStream(String type, boolean video) {
		int n = streams.size();
		// Stream n of type "wb" becomes "01wb" for n = 1. Ids stay four characters only while
		// fewer than 100 streams are added, and fourcc writes exactly four.
		Stream s = new Stream((n < 10 ? "0" : "") + n + type, video);
		streams.add(s);
		return s;
	}

	/**
	 * Creates (or truncates) the file and writes the headers with placeholder sizes.
	 */
	public void startAVI() throws IOException {
		// Three streams (video and two audio) take 416 bytes of headers. If many more streams
		// overflowed 4096 bytes, the buffer would throw BufferOverflowException.
		ByteBuffer h = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		fourcc(h, "RIFF");
		h.putInt(0);		// RIFF 大小, finishAVI 填写
		fourcc(h, "AVI ");

		int hdrl = beginList(h, "hdrl");
		fourcc(h, "avih");
		h.putInt(56);
		// finishAVI patches through this position: +0 dwMicroSecPerFrame, +16 dwTotalFrames, +28
		// dwSuggestedBufferSize.
		avihPos = h.position();
		h.putInt(DEFAULT_MICROSEC_PER_FRAME);
		h.putInt(0);		// dwMaxBytesPerSec
		h.putInt(0);		// dwPaddingGranularity
		h.putInt(AVIF_HASINDEX);
		h.putInt(0);		// dwTotalFrames, finishAVI 填写
		h.putInt(0);		// dwInitialFrames
		h.putInt(streams.size());
		h.putInt(0);		// dwSuggestedBufferSize, finishAVI 填写
		h.putInt(width);
		h.putInt(height);
		h.put(new byte[16]);	// dwReserved[4]

		for (Stream s : streams) {
			int strl = beginList(h, "strl");
			fourcc(h, "strh");
			h.putInt(56);
			// finishAVI patches through this position: +20 dwScale, +32 dwLength, +36
			// dwSuggestedBufferSize. The field order below must keep those offsets.
			s.strhPos = h.position();
			if (s.video) {
				fourcc(h, "vids");
				fourcc(h, "MJPG");
			} else {
				fourcc(h, "auds");
				// fccHandler: audio streams name no handler.
				h.putInt(0);
			}
			h.putInt(0);		// dwFlags
			h.putShort((short) 0);	// wPriority
			h.putShort((short) 0);	// wLanguage
			h.putInt(0);		// dwInitialFrames
			if (s.video) {
				// Frame rate is dwRate / dwScale, so the placeholder 1000000 / 100000 gives 10
				// fps.
				h.putInt(DEFAULT_MICROSEC_PER_FRAME);	// dwScale, finishAVI 填写
				h.putInt(1000000);						// dwRate
			} else {
				h.putInt(AUDIO_SAMPLES_PER_BLOCK);		// dwScale: one block ...
				// One 164-byte block plays 321 / 8000 s, about 40 ms.
				h.putInt(AUDIO_SAMPLE_RATE);			// dwRate: ... lasts 321 / 8000 s
			}
			h.putInt(0);		// dwStart
			h.putInt(0);		// dwLength, finishAVI 填写
			h.putInt(0);		// dwSuggestedBufferSize, finishAVI 填写
			h.putInt(-1);		// dwQuality: default
			h.putInt(s.video ? 0 : AUDIO_BLOCK_ALIGN);	// dwSampleSize
			h.putShort((short) 0);	// rcFrame
			h.putShort((short) 0);
			h.putShort((short) (s.video ? width : 0));
			h.putShort((short) (s.video ? height : 0));

			fourcc(h, "strf");
			if (s.video) {
				h.putInt(40);	// BITMAPINFOHEADER
				h.putInt(40);	// biSize
				h.putInt(width);
				h.putInt(height);
				h.putShort((short) 1);	// biPlanes
				h.putShort((short) 24);	// biBitCount
				fourcc(h, "MJPG");		// biCompression
				// A 640x480 frame gives 640 * 480 * 3 = 921600.
				h.putInt(width * height * 3);	// biSizeImage
				h.putInt(0);	// biXPelsPerMeter
				h.putInt(0);	// biYPelsPerMeter
				h.putInt(0);	// biClrUsed
				h.putInt(0);	// biClrImportant
			} else {
				// 18-byte WAVEFORMATEX plus cbSize extra bytes (2, for wSamplesPerBlock) = 20.
				h.putInt(20);	// WAVEFORMATEX + wSamplesPerBlock
				h.putShort((short) 0x11);	// wFormatTag: WAVE_FORMAT_IMA_ADPCM
				h.putShort((short) 1);		// nChannels
				h.putInt(AUDIO_SAMPLE_RATE);
				// 8000 * 164 / 321 = 4087 after integer division.
				h.putInt(AUDIO_SAMPLE_RATE * AUDIO_BLOCK_ALIGN / AUDIO_SAMPLES_PER_BLOCK);	// nAvgBytesPerSec
				h.putShort((short) AUDIO_BLOCK_ALIGN);
				h.putShort((short) 4);		// wBitsPerSample
				h.putShort((short) 2);		// cbSize
				h.putShort((short) AUDIO_SAMPLES_PER_BLOCK);
			}
			endList(h, strl);
		}
		endList(h, hdrl);

		// The returned size position is not kept: the movi size always sits at moviPos - 4.
		beginList(h, "movi");	// movi 大小, finishAVI 填写
		// Points at the 'movi' fourcc itself, which is where idx1 offsets are measured from.
		moviPos = h.position() - 4;

		raf = new RandomAccessFile(file, "rw");
		// Truncates an existing longer file, whose old tail would otherwise remain after the new
		// end.
		raf.setLength(0);
		raf.write(h.array(), 0, h.position());
		// The video rate counts from here, once the headers are on disk.
		startNanos = System.nanoTime();
	}

	/** Appends one JPEG image to the video stream. */
	public void addImage(byte[] jpeg) throws IOException {
		addChunk(videoStream, jpeg, 0, jpeg.length);
	}

	/** Appends one ADPCM block (see the class comment) to the audio stream. */
	public void addAudio(byte[] buf, int off, int len) throws IOException {
		addChunk(audioStream, buf, off, len);
	}

	/** Appends one ADPCM block (see the class comment) to the talk stream. */
	public void addTalk(byte[] buf, int off, int len) throws IOException {
		addChunk(talkStream, buf, off, len);
	}

	/**
	 * Writes one chunk, padded to an even length, and its idx1 entry. Every chunk is marked as a
	 * key frame: each JPEG and each ADPCM block (which carries its own decoder state) stands alone.
	 * Ignored if the stream was not added or the file is not open.
	 */
	private void addChunk(Stream s, byte[] buf, int off, int len) throws IOException {
		if (s == null || raf == null) {
			return;
		}
		// Start of this chunk's header. The first chunk lands at moviPos + 4, so its idx1 offset
		// is 4.
		long pos = raf.getFilePointer();
		ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		fourcc(head, s.chunkId);
		head.putInt(len);
		raf.write(head.array());
		raf.write(buf, off, len);
		// RIFF chunks start on even offsets. The pad byte is counted neither in the chunk size nor
		// in the idx1 length.
		if ((len & 1) != 0) {
			raf.write(0);
		}

		ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		fourcc(entry, s.chunkId);
		entry.putInt(AVIIF_KEYFRAME);
		entry.putInt((int) (pos - moviPos));
		entry.putInt(len);
		index.write(entry.array());

		s.chunks++;
		s.maxChunkSize = Math.max(s.maxChunkSize, len);
	}

	/**
	 * Writes idx1, fills in the sizes, counts and video rate, and closes the file. Does nothing
	 * if the file is not open.
	 */
	public void finishAVI() throws IOException {
		if (raf == null) {
			return;
		}
		try {
			// Taken before idx1 is written, so the time spent writing it does not lower the frame
			// rate.
			long elapsedMicros = (System.nanoTime() - startNanos) / 1000;

			long idx1Pos = raf.getFilePointer();
			ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			fourcc(head, "idx1");
			head.putInt(index.size());
			raf.write(head.array());
			raf.write(index.toByteArray());
			long end = raf.getFilePointer();

			// The RIFF size excludes the 8 bytes of 'RIFF' and the size field itself.
			writeIntAt(4, end - 8);						// RIFF 大小
			// Covers the 'movi' fourcc and all chunks, up to where idx1 starts.
			writeIntAt(moviPos - 4, idx1Pos - moviPos);	// movi 大小

			int frames = videoStream == null ? 0 : videoStream.chunks;
			// With no video frames, the 10 fps placeholder stays.
			int microSecPerFrame = DEFAULT_MICROSEC_PER_FRAME;
			if (frames > 0) {
				// 50 frames over 10 s gives 10000000 / 50 = 200000 us per frame, i.e. 5 fps. The
				// floor of 1 keeps dwScale nonzero when frames outnumber elapsed microseconds.
				microSecPerFrame = (int) Math.max(1, elapsedMicros / frames);
			}
			int maxChunk = 0;
			for (Stream s : streams) {
				maxChunk = Math.max(maxChunk, s.maxChunkSize);
				if (s.video) {
					writeIntAt(s.strhPos + 20, microSecPerFrame);	// dwScale (dwRate 1000000)
				}
				writeIntAt(s.strhPos + 32, s.chunks);		// dwLength: frames or blocks
				writeIntAt(s.strhPos + 36, s.maxChunkSize);	// dwSuggestedBufferSize
			}
			writeIntAt(avihPos, microSecPerFrame);
			writeIntAt(avihPos + 16, frames);		// dwTotalFrames
			writeIntAt(avihPos + 28, maxChunk);		// dwSuggestedBufferSize
		} finally {
			// Closed even if a patch fails. The null makes later add calls and a second finishAVI
			// do nothing.
			raf.close();
			raf = null;
		}
	}

	private static void fourcc(ByteBuffer b, String code) {
		for (int i = 0; i < 4; i++) {
			// Writes the low byte of each char. A code shorter than four chars throws
			// StringIndexOutOfBoundsException.
			b.put((byte) code.charAt(i));
		}
	}

	/** Writes 'LIST', a size placeholder and the list type; returns the placeholder's position. */
	private static int beginList(ByteBuffer b, String type) {
		fourcc(b, "LIST");
		int sizePos = b.position();
		b.putInt(0);
		fourcc(b, type);
		return sizePos;
	}

	private static void endList(ByteBuffer b, int sizePos) {
		// A LIST size counts from the list type onward, excluding the size field's own 4 bytes.
		b.putInt(sizePos, b.position() - sizePos - 4);
	}

	/** Writes a little-endian 32-bit value (sizes as unsigned) at pos, then returns to the end. */
	private void writeIntAt(long pos, long value) throws IOException {
		long back = raf.getFilePointer();
		raf.seek(pos);
		// RandomAccessFile.writeInt is big-endian, so the bytes are reversed. Values from 2^31 up
		// to 4 GB keep their low 32 bits and read back as unsigned.
		raf.writeInt(Integer.reverseBytes((int) value));
		raf.seek(back);
	}
}

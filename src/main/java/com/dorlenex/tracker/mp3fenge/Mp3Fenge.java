package com.dorlenex.tracker.mp3fenge;

import com.dorlenex.tracker.mp3fenge.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Cuts a part out of an MP3 (MPEG-1/2/2.5 Layer III) file by time, frame by frame.
 */
public class Mp3Fenge {

	private static final int[] BITRATES_MPEG1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
	private static final int[] BITRATES_MPEG2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
	private static final int[][] SAMPLERATES = {
		{ 11025, 12000, 8000 },		// MPEG 2.5
		{ 0, 0, 0 },				// reserved
		{ 22050, 24000, 16000 },	// MPEG 2
		{ 44100, 48000, 32000 } };	// MPEG 1

	private static final int COPY_BLOCK = 64 * 1024;

	private File sourceFile;

	public Mp3Fenge(File source) {
		this.sourceFile = source;
	}

	/**
	 * Writes the frames of the source that start at or after startMs and before endMs into
	 * target, replacing it. Returns false if the source could not be read, holds no frame in
	 * that range, or target could not be written.
	 */
	public boolean generateNewMp3ByTime(File target, int startMs, int endMs) {
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(sourceFile, "r");
			long length = in.length();
			byte[] header = new byte[10];

			long pos = 0;
			// an ID3v2 tag in front of the audio: 10 bytes header, syncsafe size, optional footer
			if (length >= 10) {
				in.seek(0);
				in.readFully(header, 0, 10);
				if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
					pos = 10 + (((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14)
							| ((header[8] & 0x7f) << 7) | (header[9] & 0x7f));
					if ((header[5] & 0x10) != 0) {
						pos += 10;
					}
				}
			}

			double timeMs = 0;
			long cutFrom = -1;
			long cutTo = -1;
			// version and sample rate of the first frame; later headers must agree with them
			int firstVersion = -1;
			int firstSampleRate = -1;

			while (pos + 4 <= length) {
				in.seek(pos);
				in.readFully(header, 0, 4);
				int frameLength = getFrameLength(header);
				int version = (header[1] >> 3) & 0x03;
				int sampleRate = frameLength > 0 ? SAMPLERATES[version][(header[2] >> 2) & 0x03] : 0;
				if (frameLength > 0 && firstVersion >= 0
						&& (version != firstVersion || sampleRate != firstSampleRate)) {
					frameLength = 0;
				}
				if (frameLength > 0 && firstVersion < 0) {
					// the first frame is taken only if another frame follows it (or the file ends)
					if (pos + frameLength + 4 <= length) {
						byte[] next = new byte[4];
						in.seek(pos + frameLength);
						in.readFully(next, 0, 4);
						if (getFrameLength(next) <= 0) {
							frameLength = 0;
						}
					}
					if (frameLength > 0) {
						firstVersion = version;
						firstSampleRate = sampleRate;
						// a Xing/Info/VBRI frame holds no audio but the old file's length
						if (isVbrHeaderFrame(in, pos, header, frameLength)) {
							pos += frameLength;
							continue;
						}
					}
				}
				if (frameLength <= 0) {
					// no frame here: search the next sync byte by byte
					pos++;
					continue;
				}
				if (pos + frameLength > length) {
					// truncated last frame
					break;
				}
				if (timeMs >= endMs) {
					break;
				}
				if (timeMs >= startMs) {
					if (cutFrom < 0) {
						cutFrom = pos;
					}
					cutTo = pos + frameLength;
				}
				int samples = (version == 3) ? 1152 : 576;
				timeMs += samples * 1000.0 / sampleRate;
				pos += frameLength;
			}

			if (cutFrom < 0) {
				return false;
			}

			if (!FileUtil.generateFile(target, new ArrayList<byte[]>())) {
				return false;
			}
			in.seek(cutFrom);
			long rest = cutTo - cutFrom;
			while (rest > 0) {
				byte[] block = new byte[(int) Math.min(COPY_BLOCK, rest)];
				in.readFully(block);
				if (!FileUtil.appendData(target, block)) {
					return false;
				}
				rest -= block.length;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Length in bytes of the Layer III frame whose 4 header bytes are given, or 0 if they are no
	 * valid Layer III frame header.
	 */
	private static int getFrameLength(byte[] h) {
		if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0) {
			return 0;
		}
		int version = (h[1] >> 3) & 0x03;
		int layer = (h[1] >> 1) & 0x03;
		int bitrateIndex = (h[2] >> 4) & 0x0f;
		int sampleRateIndex = (h[2] >> 2) & 0x03;
		int padding = (h[2] >> 1) & 0x01;
		if (version == 1 || layer != 1 || sampleRateIndex == 3) {
			return 0;
		}
		int bitrate = (version == 3) ? BITRATES_MPEG1[bitrateIndex] : BITRATES_MPEG2[bitrateIndex];
		if (bitrate == 0) {
			// free format or bad index
			return 0;
		}
		int sampleRate = SAMPLERATES[version][sampleRateIndex];
		int coefficient = (version == 3) ? 144 : 72;
		return coefficient * bitrate * 1000 / sampleRate + padding;
	}

	private static boolean isVbrHeaderFrame(RandomAccessFile in, long pos, byte[] h, int frameLength) throws IOException {
		int version = (h[1] >> 3) & 0x03;
		boolean mono = ((h[3] >> 6) & 0x03) == 3;
		int sideInfo = (version == 3) ? (mono ? 17 : 32) : (mono ? 9 : 17);
		byte[] tag = new byte[4];
		if (4 + sideInfo + 4 <= frameLength) {
			in.seek(pos + 4 + sideInfo);
			in.readFully(tag);
			String s = new String(tag, "ISO-8859-1");
			if (s.equals("Xing") || s.equals("Info")) {
				return true;
			}
		}
		if (4 + 32 + 4 <= frameLength) {
			in.seek(pos + 4 + 32);
			in.readFully(tag);
			return new String(tag, "ISO-8859-1").equals("VBRI");
		}
		return false;
	}

}

/*
 * Extracts one word's MP3 clip from a packed audio stream. The constructor reads a whole index
 * stream and passes it to native parsing, which yields a sorted word list. loadMp3Data finds the
 * word's position in that list and reads that clip's start and next offsets from the pack's offset
 * table. It then writes the clip's bytes, each XORed with a mask, to a file.
 */
package com.selvaren.gvutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Mp3Loader {
	private IndexData mIndexData;
	private DecryptJNI decryptJNI = new DecryptJNI();

	public Mp3Loader(InputStream is) {
		mIndexData = new IndexData(is);
	}

	public boolean loadMp3Data(InputStream is, String word, File file) {
		boolean ret = false;
		// The binary search requires the parsed word array to be sorted; a miss gives a negative
		// value, at most 0 once made 1-based, which the range check below rejects.
		int h_idx = Arrays.binarySearch(mIndexData.data.word, word);
		try {
			h_idx += 1;
			is.skip(22);
			long mp3_idx_len = readDWord(is); // 索引的項目數
			if (h_idx < mp3_idx_len && h_idx > 0) {
				int readLen = 0;
				int writeLen = 0;
				byte[] buf = new byte[1024];
				// Entries are 4-byte big-endian offsets. For h_idx 3, this skips 8 bytes and reads
				// entries 2 and 3 as the clip's start and end. With 10 entries, it then skips the
				// remaining 6 × 4 = 24 bytes, so curIdx is measured from the end of the table.
				is.skip((h_idx - 1) * 4);
				long curIdx = readDWord(is);
				long nexIdx = readDWord(is);
				long length = nexIdx - curIdx;
				is.skip((mp3_idx_len - (h_idx + 1)) * 4);
				FileOutputStream out = new FileOutputStream(file);
				try {
					is.skip(curIdx);

					int counter = 0;
					// Copies until length bytes are written or the stream ends; writeLen counts
					// only bytes within length, so a final buffer may be written only in part.
					while ((readLen = is.read(buf)) != -1) {
						if (counter >= length)
							break;
						writeLen = 0;
						for (int i = 0; i < readLen; i++) {
							if (counter >= length)
								break;
							// The mask depends on the index within the current buffer: positions
							// 0, 16, 32 and so on use one mask, and all others use the second.
							if (i % 16 == 0)
								buf[i] = (byte) (buf[i] ^ (byte) (0x55));
							else
								buf[i] = (byte) (buf[i] ^ (byte) (0xAA));
							counter++;
							writeLen++;
						}
						out.write(buf, 0, writeLen);
					}
				} finally {
					out.close();
				}
				ret = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int byteToInt(byte[] bytes) {
		int rtn = 0;
		if (bytes.length == 2) {
			rtn |= bytes[1] & 0xFF;
			rtn |= (bytes[0] & 0xFF) << 8;
		} else if (bytes.length == 1) {
			rtn |= bytes[0] & 0xFF;
		}
		return rtn;
	}

	/**
	 * Reads four bytes as a big-endian value; any other array length yields 0.
	 */
	private long byteToLong(byte[] bytes) {
		long rtn = 0;
		if (bytes.length == 4) {
			rtn |= (bytes[3] & 0xFF);
			rtn |= (bytes[2] & 0xFF) << 8;
			rtn |= (bytes[1] & 0xFF) << 16;
			rtn |= (bytes[0] & 0xFF) << 24;
		}
		return rtn;
	}

	private int readWord(InputStream is) {
		int rtn = 0;
		try {
			byte[] buf = new byte[2];
			is.read(buf);
			rtn = byteToInt(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rtn;
	}

	private long readDWord(InputStream is) {
		long rtn = 0L;
		try {
			byte[] buf = new byte[4];
			is.read(buf);
			rtn = byteToLong(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rtn;
	}

	private class IndexData {
		JNIIndexData data;

		public IndexData(InputStream is) {
			try {
				int len = is.available();
				byte[] inData = new byte[len];
				is.read(inData);
				data = decryptJNI.parseIndexIS(inData, len);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}

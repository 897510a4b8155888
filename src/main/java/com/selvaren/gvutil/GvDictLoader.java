/*
 * Reads a dictionary made of several binary files, all with big-endian integers. The word index is
 * parsed by native code into parallel word and offset arrays; a definition is found by its word's
 * offset and read as a length-prefixed string whose bytes are decrypted one by one natively. The
 * segment table and segment index map search keys to the names of index files. The info file
 * yields three strings, and audio clips are copied out of an archive through a table of offsets.
 * Each load method must run before the getters that read its data.
 */
package com.selvaren.gvutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GvDictLoader {
    /**
     * Each data field is set only by its load method, and the lookup methods read it without a
     * null check.
     */
    private IndexData mIndexData;
    private SegmentIndex mSegmentIndex;
    private SegmentData mSegment;
    private InfoData mInfoData;
    /**
     * Holds only the entry count from the latest getMp3Data call.
     */
    private Mp3Data mMp3Data = new Mp3Data();
    public final String DICT_INDEX_EXTENSION = ".dat";
    public final String DICT_DEF_EXTENTION = ".bin";

    /**
     * Shared by every string read and by both index parsers. Creating it triggers DecryptJNI's
     * static block, which loads the native library.
     */
    private DecryptJNI decryptJNI = new DecryptJNI();

    public GvDictLoader() {

    }

    /**
     * Reads the archive header (20-byte name, 2-byte word, 4-byte count), then a table of 4-byte
     * offsets. The clip is the bytes between offsets n-1 and n, counted from the end of the table.
     * The clip is written to file with its bytes unscrambled. Returns true once copied. Returns
     * false when n is not below the count or an IOException occurs.
     */
    public boolean getMp3Data(InputStream is, int number, File file, boolean flag, boolean isreg) {
        readDBName(is);
        readWord(is);
        mMp3Data.fieldCount = readDWord(is);
        int n = number;

        // When flag is set, number is folded into the archive's range. With divide 5000, number
        // 4999 stays 4999, while 5003 becomes 3 + 1 = 4.
        int divide = 5000;
        if (!isreg)
            divide = 300;

        if (flag) {
            if (number < divide)
                n = number % divide;
            else
                n = number % divide + 1;
        }

        if (n < mMp3Data.fieldCount) {
            try {
                byte[] buf = new byte[1024];

                // With count 10 and n 3, this skips 8 bytes, reads entries 2 and 3, then skips 24
                // more bytes. In total it consumes 40 bytes, the whole table.
                is.skip((n - 1) * 4);
                long v1 = readDWord(is);
                long v2 = readDWord(is);
                long v = v2 - v1;
                is.skip(4 * (mMp3Data.fieldCount - (n + 1)));

                FileOutputStream out = new FileOutputStream(file);
                try {
                    is.skip(v1);

                    int x;
                    int readed = 0;
                    int counter = 0;
                    // copy v bytes, de-scrambling each buffer as it is read
                    while ((readed = is.read(buf)) != -1 && counter < v) {
                        for (x = 0; x < readed && counter < v; x++, counter++) {
                            // x restarts at 0 for each read, so the every-16th-byte pattern is
                            // counted within each buffer.
                            if (x % 16 == 0)
                                buf[x] ^= 0x55;
                            else
                                buf[x] ^= 0xAA;
                        }

                        // x stops once counter reaches v, so only the clip's bytes are written.
                        out.write(buf, 0, x);
                    }
                } finally {
                    out.close();
                }

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the loader's own array, so sortIndex and callers see each other's changes.
     */
    public String[] getIndexList() {
        return mIndexData.data.word;
    }

    public void sortIndex() {
        Arrays.sort(mIndexData.data.word);
    }

    /**
     * Linear search. Returns -1 when absent, otherwise a position usable with getDefinitionWithId.
     */
    public int searchDefinition(String key) {
        List<String> idxList = Arrays.asList(mIndexData.data.word);
        return idxList.indexOf(key);
    }

    public String getDefinition(String key, InputStream data) {
        List<String> idxList = Arrays.asList(mIndexData.data.word);
        int idx = idxList.indexOf(key);
        if (idx == -1)
            return null;
        // The offset is skipped from the stream's current position, so the position of data when
        // passed in is the base the offset counts from.
        long dataPointer = mIndexData.data.defIndex[idx];

        return readLengthPrefixString(data, 2, dataPointer);
    }

    public String getDefinitionWithId(int id, InputStream data) {
        // id must be a valid position in the index arrays.
        long dataPointer = mIndexData.data.defIndex[id];
        return readLengthPrefixString(data, 2, dataPointer);
    }

    public void loadSegmentIndex(InputStream inputStream) {
        mSegmentIndex = new SegmentIndex(inputStream);
    }

    public void loadSegment(InputStream stream) {
        mSegment = new SegmentData(stream);
    }

    public void loadInfo(InputStream stream) {
        mInfoData = new InfoData(stream);
    }

    public String getInfoId() {
        return mInfoData.id;
    }

    public String getInfoName() {
        return mInfoData.name;
    }

    public String getInfoVersion() {
        return mInfoData.version;
    }

    public void loadIndexDataFile(String filepath) {
        mIndexData = new IndexData(filepath);
    }

    public void loadIndexDataInputStream(InputStream inputStream) {
        mIndexData = new IndexData(inputStream);
    }

    /**
     * Scans segments in order and splits each segment key on "/". The first keyword that str
     * starts with picks that segment's file, so "ab/ac" matches "acid". Returns null for an empty
     * str or when nothing matches.
     */
    public String getMultiIndexFileName(String str) {
        int i, j;
        String ret = null;

        if (str.length() > 0) {
            for (i = 0; (i < mSegment.word.size()) && (ret == null); i++) {
                String keywords[] = mSegment.word.get(i).split("/");

                for (j = 0; j < keywords.length; j++) {

                    if (str.startsWith(keywords[j])) {
                        ret = mSegment.file.get(i);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public String getIndexFileNameByIndex(String str) {
        String ret = null;

        if (str.length() > 0) {
            // binarySearch requires the segment-index words sorted in natural String order. The
            // stored value is a position into the segment lists, so loadSegment must also have
            // run.
            int idx = Collections.binarySearch(mSegmentIndex.word, str);
            if (idx >= 0) {
                int i = mSegmentIndex.index.get(idx);
                ret = mSegment.file.get(i);
            }
        }
        return ret;
    }

    /**
     * Walks segment keys in order, treating them as ascending ignoring case. With keys "a", "m",
     * "t": "house" first meets a larger key at "m" and takes file 0; "zoo" passes them all and
     * takes the last file. An exact match on "m" records file 1, then stops at "t" and again takes
     * file 1.
     */
    public String getIndexFileName(String str) {
        int cp;
        String data;
        String newStr;
        String ret = null;
        newStr = str.replace(" ", "");

        if (str.length() > 0) {
            int i = 0;
            for (Iterator<String> iter = mSegment.word.iterator(); iter.hasNext();) {
                data = iter.next();

                if ((cp = data.compareToIgnoreCase(newStr)) == 0) {
                    ret = mSegment.file.get(i);
                } else if (cp > 0) {
                    if (i > 0)
                        ret = mSegment.file.get(i - 1);
                    else
                        ret = mSegment.file.get(i);
                    break;
                }

                i++;
            }

            if (ret == null)
                ret = mSegment.file.get(i - 1);
        }
        return ret;
    }

    /**
     * Consumes the fixed 20-byte name at the head of each table file.
     */
    private String readDBName(InputStream inputStream) {
        try {
            byte[] ddata = new byte[20];

            inputStream.read(ddata);

            return new String(ddata);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Big-endian decode: {0x01, 0x02} gives 258. Lengths other than 1 or 2 give 0.
     */
    private int byteToInt(byte[] b) {
        int i = 0;

        if (b.length == 2) {
            i |= (b[1] & 0xFF);
            i |= ((b[0] & 0xFF) << 8);
        } else if (b.length == 1) {
            i |= (b[0] & 0xFF);
        }

        return i;
    }

    /**
     * Big-endian 4-byte decode; any other length gives 0.
     */
    private long byteToLong(byte[] b) {
        long l = 0;
        if (b.length == 4) {
            l |= (b[3] & 0xFF);
            l |= ((b[2] & 0xFF) << 8);
            l |= ((b[1] & 0xFF) << 16);
            l |= ((b[0] & 0xFF) << 24);
        }

        return l;
    }

    /**
     * Returns 0 on IOException, which callers cannot tell apart from a stored 0.
     */
    private int readWord(InputStream inputStream) {
        try {
            byte[] bdata = new byte[2];

            inputStream.read(bdata);

            return byteToInt(bdata);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private long readDWord(InputStream inputStream) {
        try {
            byte[] bdata = new byte[4];

            inputStream.read(bdata);

            return byteToLong(bdata);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * The length field is size bytes long (1 or 2, via byteToInt). The body bytes are each passed
     * through the native decrypt, then decoded as UTF-8.
     */
    private String readLengthPrefixString(InputStream inputStream, int size, long offset) {
        String str = "";

        try {
            // Offset 0 reads at the current position, which lets the table readers pull
            // consecutive records.
            if (offset > 0)
                inputStream.skip(offset);

            byte[] bdata = new byte[size];
            inputStream.read(bdata);
            int length = byteToInt(bdata);

            bdata = new byte[length];
            inputStream.read(bdata);

            for (int i = 0; i < length; i++)
                bdata[i] = decryptJNI.decrypt(bdata[i]);

            str = new String(bdata, "UTF-8");
        } catch (IOException e) {
            // read failure yields an empty string
        }

        return str;
    }

    private class Mp3Data {
        private long fieldCount;

        public Mp3Data() {

        }
    }

    private class InfoData {
        private String id;
        private String name;
        private String version;

        /**
         * Three 1-byte-length strings in order, with no header before them.
         */
        public InfoData(InputStream inputStream) {
            id = readLengthPrefixString(inputStream, 1, 0);
            name = readLengthPrefixString(inputStream, 1, 0);
            version = readLengthPrefixString(inputStream, 1, 0);
        }
    }

    private class SegmentData {
        private List<String> word;
        private List<String> file;
        private long fieldCount;

        /**
         * After the header come count records, each a key string followed by a file-name string,
         * both with 1-byte lengths. word and file stay index-aligned.
         */
        public SegmentData(InputStream inputStream) {
            fieldCount = 0;

            readDBName(inputStream);
            readWord(inputStream);
            fieldCount = readDWord(inputStream);
            word = new ArrayList<String>();
            file = new ArrayList<String>();

            for (int i = 0; i < fieldCount; i++) {
                String tmpWord = readLengthPrefixString(inputStream, 1, 0);
                String tmpFile = readLengthPrefixString(inputStream, 1, 0);
                word.add(tmpWord);
                file.add(tmpFile);
            }
        }
    }

    private class SegmentIndex {

        private List<String> word;
        private List<Integer> index;

        private long fieldCount;

        /**
         * Records hold a 1-byte-length key and a 2-byte value, which is a position into
         * SegmentData's lists.
         */
        public SegmentIndex(InputStream inputStream) {
            fieldCount = 0;

            readDBName(inputStream);
            readWord(inputStream);
            fieldCount = readDWord(inputStream);
            word = new ArrayList<String>();
            index = new ArrayList<Integer>();

            for (int i = 0; i < fieldCount; i++) {
                String tmpWord = readLengthPrefixString(inputStream, 1, 0);
                int tmpInt = readWord(inputStream);
                word.add(tmpWord);
                index.add(tmpInt);
            }
        }
    }

    private class IndexData {
        JNIIndexData data;

        public IndexData(InputStream inputStream) {
            try {
                // The buffer is sized from available(), so only what the stream reports as
                // available at once reaches the native parser.
                byte[] indata = new byte[inputStream.available()];
                inputStream.read(indata);
                data = decryptJNI.parseIndexIS(indata, indata.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public IndexData(String filepath) {
            // The native side opens and parses the file at this path itself.
            data = decryptJNI.parseIndex(filepath);
        }
    }
}

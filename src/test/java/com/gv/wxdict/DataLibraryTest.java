/*
 * Tests the data-library readers against the shipped assets and the stub voice pack.
 * GvDictLoader's info, segment, index and definition lookups are checked in both directions. Clips
 * from Mp3Loader and GvDictLoader are compared byte for byte with a known recording, and
 * FuzzyFinder's inflection and wildcard matching is checked.
 */
package com.gv.wxdict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvaren.gvutil.FuzzyFinder;
import com.selvaren.gvutil.GvDictLoader;
import com.selvaren.gvutil.Mp3Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data library on the shipped data (Robolectric, so that libdecrypt loads in the one sandbox). */
@RunWith(RobolectricTestRunner.class)
public class DataLibraryTest {
    /**
     * With stubs.dir unset, getProperty returns null and new File(null) throws
     * NullPointerException, so no test in the class can run.
     */
    private final File stubs = new File(System.getProperty("stubs.dir"));

    private InputStream asset(String name) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open(name);
    }

    @Test
    public void infoSegmentsIndexByFileAndDefinitions() throws Exception {
        GvDictLoader loader = new GvDictLoader();
        loader.loadInfo(asset("data/ecd1.iii"));
        assertEquals("ecd1", loader.getInfoId());
        assertEquals("WX English-Chinese", loader.getInfoName());
        loader.loadSegment(asset("data/segecd1.dat"));
        assertEquals("ec1", loader.getIndexFileName("apple"));
        // Running, capitalised, still maps to ec2, the file whose index holds run.
        assertEquals("ec2", loader.getIndexFileName("Running"));

        // The index is loaded from a path, not a stream, so the asset is first copied to a
        // temporary file.
        File index = File.createTempFile("ec2", ".gvi");
        Files.copy(asset("data/ec2.gvi"), index.toPath(), StandardCopyOption.REPLACE_EXISTING);
        loader.loadIndexDataFile(index.getPath());
        assertEquals("[make, run, sad, study, walk]", Arrays.toString(loader.getIndexList()));
        // -1 marks a word absent from the loaded index.
        assertEquals(-1, loader.searchDefinition("zebra"));
        assertTrue(loader.getDefinition("sad", asset("data/ec2.gvd")).contains("<def>adj. 悲伤的，难过的</def>"));
        // Id 0 is the first index entry, make.
        assertTrue(loader.getDefinitionWithId(0, asset("data/ec2.gvd")).contains("vt. 制造"));

        GvDictLoader ce = new GvDictLoader();
        ce.loadSegment(asset("data/segced1.dat"));
        // Chinese lookups also need the segment index. A character that no segment covers gives
        // null instead of a file name.
        ce.loadSegmentIndex(asset("data/segidced1.dat"));
        assertEquals("ce2", ce.getIndexFileNameByIndex("快"));
        assertEquals(null, ce.getIndexFileNameByIndex("猫"));
    }

    @Test
    public void voicePackClipsByWordAndByNumber() throws Exception {
        byte[] happy = Files.readAllBytes(new File(stubs, "audio/happy.wav").toPath());
        File out = File.createTempFile("clip", ".wav");
        Mp3Loader mp3 = new Mp3Loader(new FileInputStream(new File(stubs, "voice/ggv20000mp3.gvi")));
        // The word is looked up in the .gvi index and its clip written to out. A word missing from
        // the pack returns false.
        assertTrue(mp3.loadMp3Data(new FileInputStream(new File(stubs, "voice/ggv20000mp3.bin")), "happy", out));
        assertArrayEquals(happy, Files.readAllBytes(out.toPath()));
        assertFalse(mp3.loadMp3Data(new FileInputStream(new File(stubs, "voice/ggv20000mp3.bin")), "walk", out));

        // number 2 is the pack's second clip
        File byNumber = File.createTempFile("clip", ".wav");
        assertTrue(new GvDictLoader().getMp3Data(new FileInputStream(new File(stubs, "voice/ggv20000mp3.bin")), 2,
                byNumber, true, true));
        // Matching the same bytes as the by-word lookup shows that both paths read one clip, so
        // numbering here starts at 1.
        assertArrayEquals(happy, Files.readAllBytes(byNumber.toPath()));
    }

    @Test
    public void fuzzyFinderResults() {
        ArrayList<String> words = new ArrayList<String>(Arrays.asList("book", "box", "city", "happy"));
        // cities reaches city through its plural form, not as a prefix; a null third argument is
        // accepted.
        assertEquals("[city]", new FuzzyFinder().getResult(words, "cities", null).toString());
        // * matches any run and ? one character, and results keep the order of the input list.
        assertEquals("[book, box]", new FuzzyFinder().getResult(words, "b*", null).toString());
        assertEquals("[box]", new FuzzyFinder().getResult(words, "b?x", null).toString());
        // '*' skips any run, also before a second '*' or before a letter and a '?'
        assertTrue(new FuzzyFinder().find("happiness", "h*p*ss"));
        assertTrue(new FuzzyFinder().find("happiness", "ha*i?ess"));
    }
}

/*
 * Robolectric tests of the related-words view. After a query, btn_wn replaces the home page's HTML
 * with a related-words page, and tapping a word through the bridge loads that word's definition.
 * The back key or the back buttons then step back, first to the related words and then to the
 * original definition. start() launches StubServer and the app before each test; home() reads the
 * last HTML loaded and page() fetches the bridge.
 */
package com.gv.wxdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RelatedWordsTest {
    private Dict dict;

    @Before
    public void start() {
        StubServer.start();
        dict = App.start();
    }

    private String home() {
        return Screen.page(dict, R.id.home_page);
    }

    private Dict.JSInterface page() {
        return (Dict.JSInterface) shadowOf((WebView) dict.findViewById(R.id.home_page)).getJavascriptInterface("jsInterface");
    }

    @Test
    public void wnButtonShowsRelatedWordsAndTappingOneLooksItUp() throws Exception {
        Screen.query(dict, "happy");
        Screen.click(dict, R.id.btn_wn);
        assertTrue(Screen.shown(dict, R.id.dict_wn_bar));
        assertEquals("happy", ((TextView) dict.findViewById(R.id.dict_wn_title)).getText().toString());
        String wn = home();
        // Each fragment is a section title or a word that the related-words HTML for happy must
        // contain.
        for (String part : new String[] { "wn_main", "同义词", "onclick=\"showDictDef(this);\">glad</div>", "反义词", ">sad<",
                "同音词", ">happie<", "派生词", ">happiness<", "类别", ">emotional state<", "比较级：happier",
                "最高级：happiest", "分类", ">feeling<", ">emotion<" }) {
            assertTrue(part, wn.contains(part));
        }

        // the page's script calls the bridge on its own thread; the page changes on the UI thread
        Dict.JSInterface js = page();
        Thread script = new Thread(() -> js.loadDictDef("glad"));
        script.start();
        script.join();
        // Right after join the page is unchanged, because the bridge posts the change to the main
        // looper; the definition appears only after idleMainLooper runs it.
        assertEquals(wn, home());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(home().contains("adj. 高兴的，乐意的"));
        assertTrue(Screen.shown(dict, R.id.btn_wn_back));
        assertFalse(Screen.shown(dict, R.id.dict_wn_bar));

        // back key: first to the related words, then to the entry's definition
        dict.onBackPressed();
        assertEquals(wn, home());
        dict.onBackPressed();
        assertTrue(home().contains("adj. 快乐的，幸福的"));
        assertTrue(Screen.shown(dict, R.id.edit_bar));
        assertFalse(Screen.shown(dict, R.id.dict_wn_bar));
    }

    @Test
    public void backButtonsReturnAsTheBackKeyDoes() {
        Screen.query(dict, "run");
        Screen.click(dict, R.id.btn_wn);
        String wn = home();
        page().loadDictDef("walk");
        // btn_wn_back returns to the related words and btn_query_back to the definition, the same
        // two steps as the back key.
        Screen.click(dict, R.id.btn_wn_back);
        assertEquals(wn, home());
        Screen.click(dict, R.id.btn_query_back);
        assertTrue(home().contains("vi. 跑，奔跑"));
        assertTrue(Screen.shown(dict, R.id.btn_wn));
    }

    @Test
    public void firstWordOfAGrammarSegmentKeepsItsSynonyms() {
        // happy and make each open their segment (index 0) of gr/
        for (String word : new String[] { "happy", "make" }) {
            Screen.query(dict, word);
            Screen.click(dict, R.id.btn_wn);
            assertTrue(word, home().contains("同义词"));
            dict.onBackPressed();
        }
        // After back from make's related words, make's definition is shown again.
        assertTrue(home().contains("vt. 制造"));
    }

    @Test
    public void sectionsOverThreeItemsFoldTheRestAndCategoryComesFromTheParentEntry() {
        Screen.query(dict, "run");
        Screen.click(dict, R.id.btn_wn);
        String wn = home();
        // verbm has four items: the title toggles, the fourth starts hidden; nound has two, no toggle
        assertTrue(wn.contains("onclick=\"toggleWN(this);\"><a href=\"#\" class=\"drop-up\"></a>方式"));
        assertTrue(wn.contains("<div class=\"wn hidden\" style=\"display: none;\" onclick=\"showDictDef(this);\">dash</div>"));
        assertTrue(wn.contains("<div class=\"wn-dict\">下位词</div>"));
        assertTrue(wn.contains(">motion<"));
        assertFalse(wn.contains(">feeling<"));
        // make has no category entry
        dict.onBackPressed();
        Screen.query(dict, "make");
        Screen.click(dict, R.id.btn_wn);
        assertFalse(home().contains("分类"));
        // Even without the category section, make's page still lists its past tense.
        assertTrue(home().contains("过去式：made"));
    }
}

/*
 * Robolectric tests that drive the main Dict screen against the stub server. They cover English,
 * inflected and Chinese lookups, suggestions, the notes and history tabs, and the double back
 * press. Each test starts the server and the app afresh, queries through the Screen helpers, and
 * checks both the rendered page text and the rows left in the histories and bookmarks tables.
 */
package com.gv.wxdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DictLookupTest {
    private Dict dict;

    @Before
    public void start() {
        // The server must be up before App.start, which runs the start screen and any first-run
        // guide before returning the main screen.
        StubServer.start();
        dict = App.start();
    }

    private String home() {
        return Screen.page(dict, R.id.home_page);
    }

    private List<String> suggest(String typed) {
        AutoCompleteTextView edit = (AutoCompleteTextView) dict.findViewById(R.id.dict_filter);
        edit.setText(typed);
        ((Filterable) edit.getAdapter()).getFilter().filter(typed);
        App.settle();
        List<String> words = new ArrayList<String>();
        ListAdapter adapter = edit.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            words.add((String) adapter.getItem(i));
        }
        return words;
    }

    private List<String> rows(String table) {
        List<String> words = new ArrayList<String>();
        // Rows come newest first by _id. Column 1 is the word; for bookmarks, column 2, the
        // meaning, is appended after "=".
        Cursor c = new DBConnection(dict).getReadableDatabase().query(table, null, null, null, null, null, "_id DESC");
        while (c.moveToNext()) {
            words.add(c.getString(1) + (table.equals("bookmarks") ? "=" + c.getString(2) : ""));
        }
        c.close();
        return words;
    }

    @Test
    public void englishLookupShowsTheDefinitionPageAndGoesIntoHistory() {
        Screen.query(dict, "happy");
        String page = home();
        assertTrue(page.contains("<strong>happy</strong>"));
        for (String part : new String[] { "/ˈhæpi/", "speech://happy", "sy://101-102", "adj. 快乐的，幸福的",
                "I am happy to help you.", "syn-anto\">glad", "syn-anto\">sad", "happie", "happy ending",
                "happiness n.", "指感到满足或幸福。", "She looks happy." }) {
            assertTrue(part, page.contains(part));
        }
        assertTrue(page.contains("css/style.css") && page.contains("js/custom.js"));
        assertTrue(Screen.shown(dict, R.id.btn_wn));
        assertTrue(Screen.shown(dict, R.id.btn_add_bookmark));
        // Exactly one history row shows the lookup was recorded once.
        assertEquals("[happy]", rows("histories").toString());
    }

    @Test
    public void keyboardDoneLooksUpAndAnEntryWithoutWordnaviHasNoWnButton() {
        AutoCompleteTextView edit = (AutoCompleteTextView) dict.findViewById(R.id.dict_filter);
        edit.setText("book");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling the main looper runs the work the editor action posted.
        ShadowLooper.idleMainLooper();
        assertTrue(home().contains("n. 书，书籍"));
        // book's entry has no word-navigation data, so the wn button stays hidden.
        assertFalse(Screen.shown(dict, R.id.btn_wn));
        assertEquals("[book]", rows("histories").toString());
    }

    @Test
    public void inflectedAndCaseOnlyFormsFindTheirEntry() {
        // Each pair is a typed form and a meaning from its base entry: plural, -es, -ies, -ing
        // with a doubled consonant, -ing with a dropped e, -ed, comparative, superlative and a
        // lowercased proper noun.
        String[][] cases = { { "books", "n. 书，书籍" }, { "boxes", "n. 盒子" }, { "cities", "n. 城市" },
            { "running", "vi. 跑" }, { "making", "vt. 制造" }, { "walked", "vi. 走" }, { "faster", "adj. 快的" },
            { "largest", "adj. 大的" }, { "english", "n. 英语" } };
        for (String[] c : cases) {
            Screen.query(dict, c[0]);
            assertTrue(c[0], home().contains(c[1]));
            // The not-found text must also be absent, so a page that shows both cannot pass.
            assertFalse(c[0], home().contains("没有找到"));
        }
    }

    @Test
    public void wordDifferencesShowEverySenseEvenOneWithoutAnExplanation() throws Exception {
        ECDictHandler handler = new ECDictHandler();
        javax.xml.parsers.SAXParserFactory spf = javax.xml.parsers.SAXParserFactory.newInstance();
        // Namespace awareness makes SAX report local names for the tags.
        spf.setNamespaceAware(true);
        // The second sense has no exp element, yet its heading and example must still appear.
        spf.newSAXParser().parse(new org.xml.sax.InputSource(new java.io.StringReader("<book><def>adj. 高兴的</def><diff>"
                + "<diffword>glad</diffword><diffword>pleased</diffword><exp>都指高兴。</exp>"
                + "<sense><diffword>glad：一时的高兴</diffword><exp>多作表语</exp><eg>I am glad.</eg></sense>"
                + "<sense><diffword>pleased：满意</diffword><eg>She is pleased.</eg></sense></diff></book>")), handler);
        String page = new ECXHtmlGen(dict).getXHtml("glad", handler.getXHtmlData(), false, true, true, true);
        assertTrue(page.contains("glad：一时的高兴") && page.contains("多作表语") && page.contains("I am glad."));
        assertTrue(page.contains("pleased：满意") && page.contains("She is pleased."));
    }

    @Test
    public void wordNotInTheDictionaryShowsNotFound() {
        Screen.query(dict, "zebra");
        assertTrue(home().contains("没有找到该词"));
        // A word that is not found gets no add-to-notes button but is still recorded in history.
        assertFalse(Screen.shown(dict, R.id.btn_add_bookmark));
        assertEquals("[zebra]", rows("histories").toString());
    }

    @Test
    public void suggestionsFollowPrefixWildcardsAndInflections() {
        assertEquals("[happy]", suggest("hap").toString());
        assertEquals("[book, box]", suggest("bo*").toString());
        assertEquals("[box]", suggest("b?x").toString());
        // An inflected form suggests its base word, possibly among others, so only containment is
        // checked.
        assertTrue(suggest("cities").contains("city"));

        // tapping a suggestion shows that entry by its id
        ListView list = (ListView) dict.findViewById(R.id.query_list);
        // Row 0 after typing gla must be glad, as the history check below confirms.
        suggest("gla");
        Screen.clickItem(list, 0);
        assertTrue(home().contains("adj. 高兴的"));
        assertEquals("[glad]", rows("histories").toString());
    }

    @Test
    public void clearButtonEmptiesTheFieldAndBringsTheHomePageBack() {
        Screen.query(dict, "happy");
        Screen.click(dict, R.id.btn_edit_clear);
        assertEquals("", ((AutoCompleteTextView) dict.findViewById(R.id.dict_filter)).getText().toString());
        // Clearing reloads the bundled start page from the app's assets.
        assertEquals("file:///android_asset/html/index.html",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) dict.findViewById(R.id.home_page)).getLastLoadedUrl());
        assertFalse(Screen.shown(dict, R.id.btn_wn));
    }

    @Test
    public void chineseLookupGoesThroughSegid() {
        Screen.query(dict, "你好");
        assertTrue(home().contains("<li>hello</li>") && home().contains("greeting"));
        Screen.query(dict, "快乐");
        assertTrue(home().contains("<strong>快乐</strong>") && home().contains("joyful"));
        // Chinese entries get no add-to-notes button.
        assertFalse(Screen.shown(dict, R.id.btn_add_bookmark));
        Screen.query(dict, "猫");
        // 猫 lies in no segment, as the loader test shows, so it ends in the not-found page.
        assertTrue(home().contains("没有找到该词"));
        // History is newest first, so the first query, 你好, is at index 2, the row clicked below.
        assertEquals("[猫, 快乐, 你好]", rows("histories").toString());
        // the history page also gives the pinyin
        Screen.tab(dict, 2);
        Screen.clickItem((ListView) dict.findViewById(R.id.history_list), 2);
        assertTrue(Screen.page(dict, R.id.history_page).contains("nǐ hǎo"));
    }

    @Test
    public void notesAddListOpenDeleteAndClear() {
        Screen.query(dict, "happy");
        Screen.click(dict, R.id.btn_add_bookmark);
        assertEquals("已加入生词本", Screen.toast());
        Screen.query(dict, "run");
        Screen.click(dict, R.id.btn_add_bookmark);
        Screen.query(dict, "zebra");
        Screen.tab(dict, 2);
        // Row 0 is zebra, which was not found, so adding it fails and the table keeps only the two
        // real notes.
        Screen.menu(dict, (ListView) dict.findViewById(R.id.history_list), "加入生词本", 0);
        assertEquals("加入生词本失败", Screen.toast());
        assertEquals("[run=vi. 跑，奔跑, happy=adj. 快乐的，幸福的]", rows("bookmarks").toString());

        Screen.tab(dict, 1);
        ListView list = (ListView) dict.findViewById(R.id.bookmark_list);
        assertEquals(2, list.getAdapter().getCount());
        // Index 1 is happy because the notes list, like the table read, is newest first.
        Screen.clickItem(list, 1);
        assertTrue(Screen.shown(dict, R.id.bookmark_content_layout));
        assertTrue(Screen.page(dict, R.id.bookmark_page).contains("<strong>happy</strong>"));
        // Back first closes the open note and returns to the list instead of quitting.
        dict.onBackPressed();
        assertTrue(Screen.shown(dict, R.id.bookmark_list_layout));

        // Deleting row 0 removes run, the newest note.
        Screen.menu(dict, list, "删除", 0);
        assertEquals("[happy=adj. 快乐的，幸福的]", rows("bookmarks").toString());
        Screen.click(dict, R.id.btn_clear_bookmark);
        // Clearing takes effect only after the dialog's positive answer. Both the table and the
        // list adapter must then be empty.
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows("bookmarks").isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void historyListOpensAnEntryAddsItToNotesAndClears() {
        Screen.query(dict, "city");
        Screen.query(dict, "walks");
        Screen.tab(dict, 2);
        ListView list = (ListView) dict.findViewById(R.id.history_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the newest lookup, walks, whose entry is walk's.
        Screen.clickItem(list, 0);
        assertTrue(Screen.page(dict, R.id.history_page).contains("vi. 走，步行"));
        assertTrue(Screen.shown(dict, R.id.btn_history_add_bookmark));
        Screen.click(dict, R.id.btn_history_add_bookmark);
        // A note added from history is stored under the entry's word, walk, not under the typed
        // walks.
        assertEquals("[walk=vi. 走，步行]", rows("bookmarks").toString());
        dict.onBackPressed();
        assertTrue(Screen.shown(dict, R.id.history_list_layout));

        // The context menu's query item on row 1 opens city, the older lookup.
        Screen.menu(dict, list, "查询", 1);
        assertTrue(Screen.page(dict, R.id.history_page).contains("n. 城市"));
        Screen.click(dict, R.id.btn_history_back);
        Screen.click(dict, R.id.btn_clear_history);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void backKeyOnTheDictionaryTabNeedsASecondPressWithinTwoSeconds() {
        // The flag is static and shared across screens, so it is reset first to drop state left by
        // another test.
        Functional.setDoubleBackFlag(false);
        dict.onBackPressed();
        assertEquals("再按一次返回键退出", Screen.toast());
        assertFalse(dict.isFinishing());
        // Idling past two seconds lets the first press expire, so the next press only warns again;
        // a third press right after it exits.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        dict.onBackPressed();
        assertFalse(dict.isFinishing());
        dict.onBackPressed();
        assertTrue(dict.isFinishing());
    }
}

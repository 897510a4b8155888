package com.gv.wxdict;

public class Query {
    private static final String WORD_END_S = "s";
    private static final String WORD_END_ES = "es";
    private static final String WORD_END_IES = "ies";
    private static final String WORD_END_ED = "ed";
    private static final String WORD_END_IED = "ied";
    private static final String WORD_END_ER = "er";
    private static final String WORD_END_IER = "ier";
    private static final String WORD_END_EST = "est";
    private static final String WORD_END_IEST = "iest";
    private static final String WORD_END_ING = "ing";

    /**
     * Checks whether the given word exactly matches one of the words in the
     * given list.
     *
     * @param word the word to be searched
     * @param list the list of words
     * @return true if the list contains the word
     */
    public static boolean ceLocalQuery(String word, String[] list) {
        boolean change = false;
        // A null list or a null element throws NullPointerException.
        for (String string : list) {
            if (string.equals(word)) {
                change = true;
                break;
            }
        }
        return change;
    }

    /**
     * Returns the entry as spelled in the list, not the given word, or null when nothing matches.
     * Exact match wins over a case-insensitive one, which wins over an inflected one, so each
     * stage scans the whole list before the next stage starts.
     */
    public static String localQuery(String word, String[] list) {
        String value = null;
        boolean exact = false;
        for (String string : list) {
            if (string.equals(word)) {
                exact = true;
                value = string;
                break;
            }
        }
        if (!exact) {
            boolean ignorecase = false;
            for (String string : list) {
                if (string.equalsIgnoreCase(word)) {
                    ignorecase = true;
                    value = string;
                    break;
                }
            }
            if (!ignorecase && !exact) {
                for (String string : list) {
                    // The first entry whose stem matches is taken, so list order decides between
                    // entries that a word could reduce to.
                    value = checkSpeech(string, word);
                    if (value != null) {
                        break;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Checks whether the given list entry matches the word supposing that the word
     * may have finished with "ing", "ed" or "s" (these are the most common ways to
     * have inflected words)
     * <p>
     * Furthermore, for adjectives, two endings are possible: "er" and "est" for the
     * comparative and superlative forms. There is also the possibility of having
     * nouns with the plural form like "discoveries" -> "discovery"
     *
     * @param string the list entry to compare with
     * @param word the possibly inflected word
     * @return the list entry if it matches, otherwise null
     */
    private static String checkSpeech(String string, String word) {
        String value = word;
        boolean equal = false;
        // Each branch tries candidate stems from most to least specific and stops at the first
        // exact match. For "discoveries" the order is "discovery", "discoverie", "discoveri". A
        // word with none of these endings keeps value equal to word.
        if (word.endsWith(WORD_END_S)) {
            if (word.endsWith(WORD_END_IES)) {
                // endsWith guarantees the word is at least as long as the ending, so none of these
                // substrings can go negative; "ies" alone yields "y", then "ie", then "i".
                value = word.substring(0, word.length() - WORD_END_IES.length()) + "y";
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - 1);
                    if (!string.equals(value)) {
                        value = word.substring(0, word.length() - 2);
                    }
                }
            } else if (word.endsWith(WORD_END_ES)) {
                value = word.substring(0, word.length() - 1);
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - 2);
                }
            } else {
                value = word.substring(0, word.length() - 1);
            }
        } else if (word.endsWith(WORD_END_ING)) {
            // For "stopping" the order is "stop", "stoppe", "stopp"; without the doubled letter,
            // "making" gives "make" and then "mak".
            if (checkDoubleEnd(word, WORD_END_ING)) {
                value = word.substring(0, word.length() - (WORD_END_ING.length() + 1));
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - WORD_END_ING.length()) + "e";
                    if (!string.equals(value)) {
                        value = word.substring(0, word.length() - WORD_END_ING.length());
                    }
                }
            } else {
                value = word.substring(0, word.length() - WORD_END_ING.length()) + "e";
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - WORD_END_ING.length());
                }
            }
        } else if (word.endsWith(WORD_END_ED) || word.endsWith(WORD_END_ER)) {
            if (checkDoubleEnd(word, WORD_END_ED)) {
                value = word.substring(0, word.length() - (WORD_END_ED.length() + 1));
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - 1);
                    if (!string.equals(value)) {
                        value = word.substring(0, word.length() - 2);
                    }
                }
            } else if (word.endsWith(WORD_END_IED) || word.endsWith(WORD_END_IER)) {
                // "ied" and "ier" both have three letters, so this one cut serves both: "tried"
                // gives "try", "trie", "tri".
                value = word.substring(0, word.length() - WORD_END_IED.length()) + "y";
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - 1);
                    if (!string.equals(value)) {
                        value = word.substring(0, word.length() - WORD_END_ED.length());
                    }
                }
            } else {
                value = word.substring(0, word.length() - 1);
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - WORD_END_ED.length());
                }
            }
        } else if (word.endsWith(WORD_END_EST)) {
            // For "biggest" the order is "big", "bigge", "bigg"; "largest" gives "large", then
            // "larg".
            if (checkDoubleEnd(word, WORD_END_EST)) {
                value = word.substring(0, word.length() - (WORD_END_EST.length() + 1));
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - 2);
                    if (!string.equals(value)) {
                        value = word.substring(0, word.length() - WORD_END_EST.length());
                    }
                }
            } else if (word.endsWith(WORD_END_IEST)) {
                // "happiest" gives "happy", "happie", "happi".
                value = word.substring(0, word.length() - WORD_END_IEST.length()) + "y";
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - 2);
                    if (!string.equals(value)) {
                        value = word.substring(0, word.length() - WORD_END_EST.length());
                    }
                }
            } else {
                value = word.substring(0, word.length() - 2);
                if (!string.equals(value)) {
                    value = word.substring(0, word.length() - WORD_END_EST.length());
                }
            }
        }
        // Only the last candidate left in value is compared ignoring case; earlier candidates are
        // kept only when they equal the entry exactly, so a case-only difference is seen on the
        // final fallback alone.
        if (string.equalsIgnoreCase(value)) {
            equal = true;
        }
        if (!equal) {
            return null;
        } else {
            return string;
        }
    }

    // Checks whether the two characters before the ending are the same (e.g. "stopped")
    private static boolean checkDoubleEnd(String word, String end) {
        boolean doubleEnd = false;
        int w1;
        int w2;

        int fl = word.length();
        int sl = end.length();

        // At least two characters must come before the ending. This keeps both charAt indexes in
        // range, so "ing" or "xing" never count as doubled.
        if (fl - sl >= 2) {
            w1 = word.charAt(word.length() - end.length() - 1);
            w2 = word.charAt(word.length() - end.length() - 2);
            if (w1 == w2) {
                doubleEnd = true;
            }
        }
        return doubleEnd;
    }
}

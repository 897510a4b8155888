/*
 * Matches a search key against a word list. getResult first tries to reduce an inflected English
 * key (-s, -es, -ies, -ing, -ed, -er, -ied, -ier, -est, -iest) to a base form, preferring
 * candidates found in the list. It then keeps every list entry that find accepts. find uses
 * wildcard matching when the key has '*' (any run) or '?' (one character), and case-insensitive
 * prefix matching otherwise. checkSpeech applies the same reduction against one word instead of a
 * list, and also accepts any word that starts with the key once spaces are removed.
 */
package com.selvaren.gvutil;

import java.util.ArrayList;

public class FuzzyFinder {

	/**
	 * Suffixes are cut off by their lengths. The -er and -ier cases reuse the -ed and -ied
	 * lengths, since each pair is equally long.
	 */
	private final String WORD_END_IES = "ies";
	private final String WORD_END_ES = "es";
	private final String WORD_END_S = "s";
	private final String WORD_END_ING = "ing";
	private final String WORD_END_ED = "ed";
	private final String WORD_END_IED = "ied";
	private final String WORD_END_ER = "er";
	private final String WORD_END_IER = "ier";
	private final String WORD_END_EST = "est";
	private final String WORD_END_IEST = "iest";

	public FuzzyFinder() {
	}

	/**
	 * Returns, in src order, every entry that find accepts for the reduced key. Reduction runs
	 * only when the lowercased key is not itself in src and has no '*' or '?'. At each step a
	 * candidate is kept if src contains it, otherwise the last fallback is taken unchecked.
	 * contains is exact and case-sensitive, so src entries must be lowercase to be found. If no
	 * suffix rule applies, newKey stays the original key.
	 */
	public ArrayList<String> getResult(ArrayList<String> src, String key, ArrayList<Integer> index) {
		ArrayList<String> result = new ArrayList<String>();
		String tmpKey = key;
		String newKey = key;

		if (!src.contains(tmpKey.toLowerCase())) {
			if (!tmpKey.contains("*") && !tmpKey.contains("?")) {
				tmpKey = tmpKey.toLowerCase();
				// 单词末尾的词性转换
				if (tmpKey.endsWith(WORD_END_S)) {
					// For "cities" the steps try "city", then "citie", and otherwise take "citi"
					// without a check.
					if (tmpKey.endsWith(WORD_END_IES)) {
						String tmpStr = tmpKey.substring(0, tmpKey.length()
								- WORD_END_IES.length())
								+ "y";
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - 1);
							if (src.contains(tmpStr)) {
								newKey = tmpStr;
							} else {
								tmpStr = tmpKey.substring(0, tmpKey.length() - 2);
								newKey = tmpStr;
							}
						}
					} else if (tmpKey.endsWith(WORD_END_ES)) {
						// For "boxes" the steps try "boxe", otherwise take "box".
						String tmpStr = tmpKey.substring(0, tmpKey.length() - 1);
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - 2);
							newKey = tmpStr;
						}
					} else {
						// Any other -s ending drops one letter unchecked, so "cats" becomes "cat"
						// and "bus" becomes "bu".
						String tmpStr = tmpKey.substring(0, tmpKey.length() - 1);
						newKey = tmpStr;
					}
				} else if (tmpKey.endsWith(WORD_END_ING)) {
					// Doubled letter before -ing: "running" tries "run", then "runne", and
					// otherwise takes "runn".
					if (checkDoubleEnd(tmpKey, WORD_END_ING)) {
						String tmpStr = tmpKey.substring(0, tmpKey.length() - (WORD_END_ING.length()+1));
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length()
									- WORD_END_ING.length())
									+ "e";
							if (src.contains(tmpStr)) {
								newKey = tmpStr;
							} else {
								tmpStr = tmpKey.substring(0, tmpKey.length()
										- WORD_END_ING.length());
								newKey = tmpStr;
							}
						}
					} else {
						// "making" tries "make", otherwise takes "mak".
						String tmpStr = tmpKey.substring(0, tmpKey.length()
								- WORD_END_ING.length())
								+ "e";
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - WORD_END_ING.length());
							newKey = tmpStr;
						}
					}

				} else if (tmpKey.endsWith(WORD_END_ED) || tmpKey.endsWith(WORD_END_ER)) {
					// Both -ed and -er reach this branch and share the doubled-letter test.
					// "stopped" tries "stop", then "stoppe", and otherwise takes "stopp"; "bigger"
					// likewise tries "big" first.
					if (checkDoubleEnd(tmpKey, WORD_END_ED)) {
						String tmpStr = tmpKey.substring(0, tmpKey.length() - (WORD_END_ED.length()+1));
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - 1);
							if (src.contains(tmpStr)) {
								newKey = tmpStr;
							} else {
								tmpStr = tmpKey.substring(0, tmpKey.length() - 2);
								newKey = tmpStr;
							}
						}
					} else if (tmpKey.endsWith(WORD_END_IED) || tmpKey.endsWith(WORD_END_IER)) {
						// Reached only when the two letters before the ending differ. "carried"
						// tries "carry", then "carrie", and otherwise takes "carri".
						String tmpStr = tmpKey.substring(0, tmpKey.length() - WORD_END_IED.length()) + "y";
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - 1);
							if (src.contains(tmpStr)) {
								newKey = tmpStr;
							} else {
								tmpStr = tmpKey.substring(0, tmpKey.length() - WORD_END_ED.length());
								newKey = tmpStr;
							}
						}
					} else {
						// "liked" tries "like", otherwise takes "lik"; "played" tries "playe",
						// then takes "play".
						String tmpStr = tmpKey.substring(0, tmpKey.length() - 1);
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - WORD_END_ED.length());
							newKey = tmpStr;
						}
					}
				} else if (tmpKey.endsWith(WORD_END_EST)) {
					// "biggest" tries "big", then "bigge", and otherwise takes "bigg".
					if (checkDoubleEnd(tmpKey, WORD_END_EST)) {
						String tmpStr = tmpKey.substring(0, tmpKey.length() - (WORD_END_EST.length()+1));
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - 2);
							if (src.contains(tmpStr)) {
								newKey = tmpStr;
							} else {
								tmpStr = tmpKey.substring(0, tmpKey.length() - WORD_END_EST.length());
								newKey = tmpStr;
							}
						}
					} else if (tmpKey.endsWith(WORD_END_IEST)) {
						// "happiest" tries "happy", then "happie", and otherwise takes "happi".
						String tmpStr = tmpKey.substring(0, tmpKey.length() - WORD_END_IEST.length()) + "y";
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - 2);
							if (src.contains(tmpStr)) {
								newKey = tmpStr;
							} else {
								tmpStr = tmpKey.substring(0, tmpKey.length() - WORD_END_EST.length());
								newKey = tmpStr;
							}
						}
					} else {
						// "largest" tries "large", otherwise takes "larg".
						String tmpStr = tmpKey.substring(0, tmpKey.length() - 2);
						if (src.contains(tmpStr)) {
							newKey = tmpStr;
						} else {
							tmpStr = tmpKey.substring(0, tmpKey.length() - WORD_END_EST.length());
							newKey = tmpStr;
						}
					}
				}
			}
		}

		String tmpStr = "";
		// Each entry is tested against the one reduced key, so duplicates in src appear again in
		// the result.
		for (int i = 0; i < src.size(); ++i) {
			tmpStr = src.get(i);

			if (find(tmpStr, newKey)) {
				result.add(tmpStr);
			}
		}
		return result;
	}

	/**
	 * The dispatch order matters: a key with both '*' and '?' takes the '*' path and skips the
	 * length test.
	 */
	public boolean find(String string, String key) {

		if (key.contains("*")) {
			return fuzzyFind(string, key);
		} else if (key.contains("?")) {
			// Keys with '?' but no '*' must be exactly as long as the entry, so "c?t" matches
			// "cat" but not "cats".
			if (checkLength(string, key)) {
				return fuzzyFind(string, key);
			} else {
				return false;
			}
		} else {
			return normalFind(string, key);
		}
	}

	/**
	 * Both sides are lowercased. The '*' branch matches the part before the first '*' at the start
	 * of the string, then recurses on the rest. A key with no '*' is handled positionally up to
	 * its last '?' and by a suffix test after it.
	 */
	private boolean fuzzyFind(String string, String key) {

		boolean ret = false;

		String resultString = string.toLowerCase();
		String keyString = key.toLowerCase();

		if (keyString.contains("*")) {
			int index = keyString.indexOf("*");
			String frontKey = keyString.substring(0, index);
			String afterKey = keyString.substring(index + 1);

			if (frontKey.contains("?")) {

				char c1;
				char c2;
				// Without this guard, charAt would run past the end of a shorter string.
				if (frontKey.length() > resultString.length()) {
					return ret;
				}

				for (int i = 0; i < frontKey.length(); i++) {
					c1 = frontKey.charAt(i);
					c2 = resultString.charAt(i);
					if (c1 == '?') {
						continue;
					} else {
						if (c2 != c1) {
							return ret;
						}
					}
				}
			} else {
				if (!resultString.startsWith(frontKey)) {
					return ret;
				}
			}

			// '*' skips any run: the rest is tried at each position after the prefix, so "a*b*"
			// against "axbyy" recurses with "xbyy", then "byy" and "b*", which matches.
			String tmpStr = resultString.substring(frontKey.length());
			for (int i = 0; i <= tmpStr.length() && !ret; i++) {
				ret = fuzzyFind(tmpStr.substring(i), afterKey);
			}
		} else {
			// With no '?', lastIndexOf gives -1, so afterKey is the whole key and the string must
			// end with it. After a '*', that makes "b" match "xyb".
			int lastIndex = keyString.lastIndexOf("?");
			String afterKey = keyString.substring(lastIndex + 1);
			if (keyString.contains("?")) {

				char c1;
				char c2;
				if (keyString.length() > resultString.length()) {
					return ret;
				}

				// Only the characters up to the last '?' are compared from the start, while
				// afterKey is checked at the end. The two line up when the lengths are equal,
				// which checkLength enforces for top-level '?' keys.
				for (int i = 0; i <= keyString.lastIndexOf("?"); i++) {
					c1 = keyString.charAt(i);
					c2 = resultString.charAt(i);
					if (c1 == '?') {
						continue;
					} else {
						if (c2 != keyString.charAt(i)) {
							return ret;
						}
					}
				}
			}

			// For "c?t" against "cat": index 0 gives 'c' against 'c', index 1 is '?', and then
			// "cat" ends with "t", so the result is true.
			ret = resultString.endsWith(afterKey);
		}

		return ret;
	}

	/**
	 * Prefix test after lowercasing and trimming both sides, so "App " matches "apple".
	 */
	private boolean normalFind(String string, String key) {

		boolean ret = false;

		String resultString = string.toLowerCase().trim();
		String keyString = key.toLowerCase().trim();

		if (resultString.startsWith(keyString)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Reduces key the same way as getResult, but each candidate is compared with equals against
	 * the single word. Suffix tests here are case-sensitive, since key is not lowercased first.
	 * The word is accepted if it equals the reduced key ignoring case, or if it starts with the
	 * key once both are lowercased and stripped of spaces. For example, checkSpeech("city",
	 * "cities") is true.
	 */
	public boolean checkSpeech(String string, String key) {
		boolean ret = false;

		String tmpKey = key;

		String tmpStr = "";
		if (key.endsWith(WORD_END_S)) {
			if (key.endsWith(WORD_END_IES)) {
				tmpStr = key.substring(0, key.length() - WORD_END_IES.length()) + "y";
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - 1);
					if (string.equals(tmpStr)) {
						tmpKey = tmpStr;
					} else {
						tmpStr = key.substring(0, key.length() - 2);
						tmpKey = tmpStr;
					}
				}
			} else if (key.endsWith(WORD_END_ES)) {
				tmpStr = key.substring(0, key.length() - 1);
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - 2);
					tmpKey = tmpStr;
				}
			} else {
				tmpStr = key.substring(0, key.length() - 1);
				tmpKey = tmpStr;
			}
		} else if (key.endsWith(WORD_END_ING)) {
			if (checkDoubleEnd(key, WORD_END_ING)) {
				tmpStr = key.substring(0, key.length() - (WORD_END_ING.length()+1));
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length()
							- WORD_END_ING.length())
							+ "e";
					if (string.equals(tmpStr)) {
						tmpKey = tmpStr;
					} else {
						tmpStr = key.substring(0, key.length() - WORD_END_ING.length());
						tmpKey = tmpStr;
					}
				}
			} else {
				tmpStr = key.substring(0, key.length()
						- WORD_END_ING.length())
						+ "e";
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - WORD_END_ING.length());
					tmpKey = tmpStr;
				}
			}

		} else if (key.endsWith(WORD_END_ED) || key.endsWith(WORD_END_ER)) {

			if (checkDoubleEnd(key, WORD_END_ED)) {
				tmpStr = key.substring(0, key.length() - (WORD_END_ED.length()+1));
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - 1);
					if (string.equals(tmpStr)) {
						tmpKey = tmpStr;
					} else {
						tmpStr = key.substring(0, key.length() - 2);
						tmpKey = tmpStr;
					}
				}
			} else if (key.endsWith(WORD_END_IED) || key.endsWith(WORD_END_IER)) {
				tmpStr = key.substring(0, key.length() - WORD_END_IED.length()) + "y";
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - 1);
					if (string.equals(tmpStr)) {
						tmpKey = tmpStr;
					} else {
						tmpStr = key.substring(0, key.length() - WORD_END_ED.length());
						tmpKey = tmpStr;
					}
				}
			} else {
				tmpStr = key.substring(0, key.length() - 1);
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - WORD_END_ED.length());
					tmpKey = tmpStr;
				}
			}
		} else if (key.endsWith(WORD_END_EST)) {

			if (checkDoubleEnd(key, WORD_END_EST)) {
				tmpStr = key.substring(0, key.length() - (WORD_END_EST.length()+1));
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - 2);
					if (string.equals(tmpStr)) {
						tmpKey = tmpStr;
					} else {
						tmpStr = key.substring(0, key.length() - WORD_END_EST.length());
						tmpKey = tmpStr;
					}
				}
			} else if (key.endsWith(WORD_END_IEST)) {
				tmpStr = key.substring(0, key.length() - WORD_END_IEST.length()) + "y";
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - 2);
					if (string.equals(tmpStr)) {
						tmpKey = tmpStr;
					} else {
						tmpStr = key.substring(0, key.length() - WORD_END_EST.length());
						tmpKey = tmpStr;
					}
				}
			} else {
				tmpStr = key.substring(0, key.length() - 2);
				if (string.equals(tmpStr)) {
					tmpKey = tmpStr;
				} else {
					tmpStr = key.substring(0, key.length() - WORD_END_EST.length());
					tmpKey = tmpStr;
				}
			}
		}

		if (string.equalsIgnoreCase(tmpKey)) {
			ret = true;
		}

		String resultString = string.toLowerCase();
		String keyString = key.toLowerCase();

		// Spaces are removed, so "ice cream" starts with the key "icecr".
		resultString = resultString.replace(" ", "");
		keyString = keyString.replace(" ", "");

		if (resultString.startsWith(keyString)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * True when the two characters just before the suffix are equal, for example "nn" in
	 * "running". At least two characters must precede the suffix, so "bing" with "ing" is false.
	 */
	private boolean checkDoubleEnd(String string, String substring) {
		boolean ret = false;

		int fl = string.length();
		int sl = substring.length();

		if ((fl - sl) >= 2) {
			char c1 = string.charAt(string.length() - substring.length() - 1);
			char c2 = string.charAt(string.length() - substring.length() - 2);
			if (c1 == c2) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Counts the non-'*' characters of key and requires the string to have exactly that length.
	 */
	private boolean checkLength(String string, String key) {

		int num = 0;
		for (int i = 0; i < key.length(); i++) {

			if (key.charAt(i) == '*') {
				continue;
			} else {
				num++;
			}
		}

		if (string.length() == num) {
			return true;
		} else {
			return false;
		}
	}
}

/*
 * Pairs a string with an int index; public fields, no behavior.
 */
package com.selvaren.gvutil;

public class HistoryData {
    public String data;
    public int index;

    public HistoryData(String str, int idx) {
        data = str;
        index = idx;
    }
}

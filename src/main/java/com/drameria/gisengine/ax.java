/*
 * Splits a string at one literal character, quoting it so that regex characters such as '|' or '.'
 * match as themselves.
 */
package com.drameria.gisengine;

import java.util.regex.Pattern;

/**
 * String helpers
 */
public final class ax {
    /**
     * Split s at each separator and return every part, empty ones included
     * @param s
     * @param separator
     * @return
     */
    public static String[] a(String s, char separator) {
        // A limit of -1 keeps trailing empty parts: "a,," gives "a", "", "".
        return s.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    private ax() {
    }
}

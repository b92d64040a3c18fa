package com.valvimex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Wildcard lists, as used in watch.yml: {@code *} for anything, {@code ?} for one character, every
 * other character literal. A pattern matches a whole value, ignoring case.
 */
public final class Wildcards {

    private Wildcards() {
    }

    /** Compiles each non-blank entry; a null list gives an empty one. */
    public static List<Pattern> compile(List<String> list) {
        List<Pattern> out = new ArrayList<>();
        if (list == null) return out;
        for (String s : list) {
            // Blank entries are skipped, and entries are trimmed, so " Steve " matches "steve".
            if (s == null || s.isBlank()) continue;
            StringBuilder re = new StringBuilder();
            // Walks code points, so a character outside the BMP is escaped as one unit, not as two
            // surrogate halves.
            for (int c : s.trim().codePoints().toArray()) {
                if (c == '*') re.append(".*");
                else if (c == '?') re.append('.');
                // A backslash before any non-alphanumeric character makes it literal.
                else if (Character.isLetterOrDigit(c)) re.appendCodePoint(c);
                else re.append('\\').appendCodePoint(c);
            }
            // DOTALL lets * and ? cross line breaks too; matches() later requires the whole value,
            // so "st*" does not match "best".
            out.add(Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
        }
        return out;
    }

    /** True when the value matches one of the patterns; {@code whenEmpty} when there are none. */
    public static boolean matchesAny(List<Pattern> patterns, String value, boolean whenEmpty) {
        // The caller decides whether an empty list means match-all or match-none.
        if (patterns.isEmpty()) return whenEmpty;
        return firstMatch(patterns, value) != null;
    }

    /** The first pattern, as it was written, that matches the text; null when none does. */
    public static String firstMatch(List<Pattern> patterns, String text) {
        // A null value never matches, even against "*".
        if (text == null) return null;
        for (Pattern p : patterns) {
            if (p.matcher(text).matches()) return written(p.pattern());
        }
        return null;
    }

    /** Turns a compiled pattern back into the wildcard it came from. */
    private static String written(String regex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            // Only non-alphanumeric characters were escaped, so the next character is copied
            // literally and no regex class such as \d can appear here.
            if (c == '\\') sb.append(regex.charAt(++i));
            else if (c == '.' && i + 1 < regex.length() && regex.charAt(i + 1) == '*') {
                sb.append('*');
                i++;
            } else if (c == '.') sb.append('?');
            else sb.append(c);
        }
        return sb.toString();
    }
}

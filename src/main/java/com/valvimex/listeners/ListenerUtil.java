package com.valvimex.listeners;

import java.util.Locale;

final class ListenerUtil {

    private ListenerUtil() {
    }

    /** "DIAMOND_SWORD" gives "Diamond Sword", "fire_aspect" gives "Fire Aspect". */
    static String prettify(String name) {
        StringBuilder sb = new StringBuilder();
        for (String word : name.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}

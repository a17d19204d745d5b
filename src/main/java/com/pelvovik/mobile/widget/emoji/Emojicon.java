package com.pelvovik.mobile.widget.emoji;

/**
 * One emoji, kept as the string of its code point.
 */
public class Emojicon {

    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }
}

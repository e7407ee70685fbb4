// Stand-in for the videoeffect library's filter helper (the library is not served): a video
// filter as an ffmpeg filter expression.
package com.marvhong.videoeffect.helper;

public class a {
    private final String expression;

    private a(String expression) {
        this.expression = expression;
    }

    /** The plain filter: the picture passes unchanged. */
    public static a a() {
        return new a("null");
    }

    public String expression() {
        return expression;
    }
}

/*
 * Maps an integer index to one of four fixed string constants, with an empty-string fallback.
 */
package com.lanretec.vvm.engine;

public class Variants {

    public static String getVariant(int index) {
        switch (index) {
            case 0:
                return "3.45.38";
            case 1:
                return "CC";
            case 2:
                return "1.00";
            case 3:
                return "khrtf245e";
            // Any index outside 0 to 3, including negatives, returns an empty string rather than
            // null or an exception.
            default:
                return "";
        }
    }
}

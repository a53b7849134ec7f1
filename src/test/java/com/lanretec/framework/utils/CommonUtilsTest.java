/*
 * Checks CommonUtils.format on a resource text and on inline patterns, and how split counts
 * tokens.
 */
package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;

import com.lanretec.resource.ResourceBundle;
import org.junit.Test;

public class CommonUtilsTest {

    @Test
    public void formatFillsNumberedArgumentsAndKeepsMarkupBraces() {
        String about = CommonUtils.format(ResourceBundle.getString("TXT_ABOUT_TRIAL"), new Object[] { "3.45", Integer.valueOf(14) });
        assertEquals("About\nVisual Voicemail\nVer 3.45\n\\{P^8}\nThis product is NOT REGISTERED.\n"
                + "Trial period expires in 14 days.\nCopyright \u00A9 Example Software Ltd. All rights reserved.\n"
                + "\\{L^www.vendor.example^http://www.vendor.example}", about);
        // {0} becomes ref; in {{1}} the inner {1} becomes 7 and the outer braces stay; {2} has no
        // argument and stays as written.
        assertEquals("(ref {7} {2}", CommonUtils.format("({0} {{1}} {2}", new Object[] { "ref", "7" }));
    }

    @Test
    public void splitKeepsEmptyTokensButEmptyStringGivesNone() {
        // Empty input gives no tokens, while the adjacent separators in a,,b give an empty middle
        // token.
        assertEquals(0, CommonUtils.split("", ';').length);
        assertEquals(3, CommonUtils.split("a=b=c", '=').length);
        assertEquals("", CommonUtils.split("a,,b", ',')[1]);
    }
}

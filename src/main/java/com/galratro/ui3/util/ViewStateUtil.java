/*
 * Colour constants shared by the SDK's UI, kept as hex strings for Color.parseColor.
 */
package com.galratro.ui3.util;

public class ViewStateUtil {

    /**
     * The SDK's theme colour: links and the underline of a filled field.
     */
    public static final String themeColorGreen = "#2BB673";
}

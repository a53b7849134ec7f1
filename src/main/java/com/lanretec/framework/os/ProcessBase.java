package com.lanretec.framework.os;

/** Facts shared by the processes (UI and engine) of one product. */
public class ProcessBase {
    /** Identifies the product; both ends of its UI-engine session derive their key from it. */
    private static final String PRODUCT_IDENTIFIER = "com.lanretec.vvm";

    public static String getSessionProductIdentifier() {
        return PRODUCT_IDENTIFIER;
    }
}

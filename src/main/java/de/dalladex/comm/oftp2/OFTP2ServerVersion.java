package de.dalladex.comm.oftp2;

/**
 * Name and version of the product. Its package is the node of the user preferences.
 */
public class OFTP2ServerVersion {

    private static final String PRODUCT_NAME = "OFTP2 Server";
    private static final String VERSION = "1.0";

    public static String getProductName() {
        return (PRODUCT_NAME);
    }

    public static String getVersion() {
        return (VERSION);
    }

}

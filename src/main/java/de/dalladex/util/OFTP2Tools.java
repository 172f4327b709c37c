package de.dalladex.util;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers of the program
 */
public class OFTP2Tools {

    /**
     * Creates a new empty file in the temp directory of the system
     */
    public static Path createTempFile(String prefix, String suffix) throws Exception {
        return (Files.createTempFile(prefix, suffix));
    }

}

/*
 * Stand-in for IOUtil of the com.ygsoft signature-checking SDK, outside code that no registry serves.
 */
package com.ygsoft.abc.mapp.ygca.gwcw.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IOUtil {

    public static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

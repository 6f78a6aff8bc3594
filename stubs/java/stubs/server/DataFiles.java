/*
 * Part of the stand-in for the MIDlet's server: reads its small data files (stubs/data, on the class
 * path as /stubs/data/NAME).
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DataFiles {
    private DataFiles() {
    }

    /** The rows of a tab-separated data file; blank lines and lines starting with # are skipped. */
    public static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : lines(name)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    /** Every line of a data file. */
    public static List<String> lines(String name) throws IOException {
        InputStream in = DataFiles.class.getResourceAsStream("/stubs/data/" + name);
        if (in == null) {
            throw new IOException("no data file " + name);
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }
}

package org.taldaza.commons.csv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's library class (not served anywhere): reads CSV text (a chosen separator, double-quoted
 * fields with "" for a quote and line breaks inside quotes) into one map per row, written from the project's callers.
 */
public class CSVFileReader {

    private static final char QUOTE = '"';

    private final String _file_name;
    private final char _separator;

    public CSVFileReader(final String fileName, final char separator) {
        _file_name = fileName;
        _separator = separator;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Reads the whole file (UTF-8).
     *
     * @param firstRowIsHeader true: the first row names the columns; false: columns are named "0", "1", ...
     */
    public List<Map<String, String>> readAllAsMap(final boolean firstRowIsHeader) throws IOException {
        final String text = new String(Files.readAllBytes(Paths.get(_file_name)), StandardCharsets.UTF_8);
        return readTextAsMap(text, _separator, firstRowIsHeader);
    }

    /**
     * Same as readAllAsMap, on a text. Blank lines are skipped; a short row gets "" for its missing columns.
     */
    public static List<Map<String, String>> readTextAsMap(final String text, final char separator,
                                                          final boolean firstRowIsHeader) throws IOException {
        final List<Map<String, String>> result = new ArrayList<>();
        final List<List<String>> rows = parse(null != text ? text : "", separator);
        List<String> header = null;
        for (final List<String> row : rows) {
            if (firstRowIsHeader && null == header) {
                header = new ArrayList<>();
                for (final String name : row) {
                    header.add(name.trim());
                }
                continue;
            }
            final Map<String, String> item = new LinkedHashMap<>();
            final int columns = null != header ? Math.max(header.size(), row.size()) : row.size();
            for (int i = 0; i < columns; i++) {
                final String key = (null != header && i < header.size()) ? header.get(i) : String.valueOf(i);
                item.put(key, i < row.size() ? row.get(i) : "");
            }
            result.add(item);
        }
        return result;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static List<List<String>> parse(final String raw, final char separator) throws IOException {
        final String text = (!raw.isEmpty() && raw.charAt(0) == '\uFEFF') ? raw.substring(1) : raw;
        final List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        final StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean blank_line = true;
        final int len = text.length();
        for (int i = 0; i < len; i++) {
            final char c = text.charAt(i);
            if (quoted) {
                if (c == QUOTE) {
                    if (i + 1 < len && text.charAt(i + 1) == QUOTE) {
                        field.append(QUOTE);
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == QUOTE) {
                quoted = true;
                blank_line = false;
            } else if (c == separator) {
                row.add(field.toString());
                field.setLength(0);
                blank_line = false;
            } else if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') {
                    i++;
                }
                if (!blank_line) {
                    row.add(field.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                field.setLength(0);
                blank_line = true;
            } else {
                field.append(c);
                blank_line = false;
            }
        }
        if (quoted) {
            throw new IOException("CSV text ends inside a quoted field");
        }
        if (!blank_line) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

}

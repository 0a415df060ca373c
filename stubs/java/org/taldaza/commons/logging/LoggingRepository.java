package org.taldaza.commons.logging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's library class (not served anywhere): the loggers by name and the log file set for a
 * logger name (relative paths are under the working folder), written from the project's callers.
 */
public class LoggingRepository {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final Map<String, Logger> _loggers = new ConcurrentHashMap<>();
    private final Map<String, Path> _files = new ConcurrentHashMap<>();

    private static final LoggingRepository __instance = new LoggingRepository();

    private LoggingRepository() {
    }

    public static LoggingRepository getInstance() {
        return __instance;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Lines of the logger of this class also go to the given file.
     */
    public void setLogFileName(final Class<?> aclass, final String fileName) {
        if (null != aclass) {
            setLogFileName(aclass.getName(), fileName);
        }
    }

    /**
     * Lines of the named logger also go to the given file; a null or empty file name stops the file output.
     */
    public void setLogFileName(final String loggerName, final String fileName) {
        if (null == loggerName) {
            return;
        }
        if (null == fileName || fileName.isBlank()) {
            _files.remove(loggerName);
        } else {
            _files.put(loggerName, Paths.get(fileName).toAbsolutePath().normalize());
        }
    }

    /**
     * The logger of this name (one instance per name).
     */
    public Logger getLogger(final String name) {
        return _loggers.computeIfAbsent(null != name ? name : "", Logger::new);
    }

    // ------------------------------------------------------------------------
    //                      p a c k a g e
    // ------------------------------------------------------------------------

    void write(final String loggerName, final String line) {
        final Path file = _files.get(loggerName);
        if (null != file) {
            synchronized (this) {
                try {
                    final Path parent = file.getParent();
                    if (null != parent) {
                        Files.createDirectories(parent);
                    }
                    Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    System.err.println("Unable to write log file '" + file + "': " + e);
                }
            }
        }
    }

}

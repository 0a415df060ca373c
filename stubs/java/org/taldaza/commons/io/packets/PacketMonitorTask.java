package org.taldaza.commons.io.packets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.taldaza.commons.logging.Level;
import org.taldaza.commons.logging.util.LoggingUtils;
import org.taldaza.commons.util.ZipUtils;

/** Stand-in for the maker's library class (not served anywhere): every few seconds unpacks the zip packets found in its folder and hands their files to a callback; written from the project's callers. */
public class PacketMonitorTask {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final int _interval;
    private File _root;
    private PacketHandler _callback;
    private ScheduledExecutorService _timer;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    /**
     * @param interval seconds between two looks at the root folder
     */
    public PacketMonitorTask(final int interval) {
        _interval = Math.max(1, interval);
        _root = new File(".").getAbsoluteFile();
    }

    /** Receives a packet and the files unpacked from it (they are deleted once it returns). */
    @FunctionalInterface
    public interface PacketHandler {
        void handle(File source, List<File> files);
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * The folder to watch (created if missing).
     */
    public void root(final String path) throws IOException {
        _root = new File(path).getAbsoluteFile();
        Files.createDirectories(_root.toPath());
    }

    /**
     * The path a file named `name` has in the watched folder.
     */
    public String path(final String name) {
        return new File(_root, name).getPath();
    }

    public void callback(final PacketHandler callback) {
        _callback = callback;
    }

    /**
     * True for an existing, readable zip file with at least one file inside.
     */
    public boolean isValidPacket(final File file) {
        if (null == file || !file.isFile() || !file.getName().toLowerCase().endsWith(".zip")) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                if (!entries.nextElement().isDirectory()) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void open() {
        if (null == _timer) {
            _timer = Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread thread = new Thread(r, "PacketMonitorTask");
                thread.setDaemon(true);
                return thread;
            });
            _timer.scheduleWithFixedDelay(this::check, _interval, _interval, TimeUnit.SECONDS);
        }
    }

    public synchronized void close() {
        if (null != _timer) {
            _timer.shutdownNow();
            _timer = null;
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void check() {
        final File[] files = _root.listFiles(File::isFile);
        if (null == files) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (final File file : files) {
            // a packet still being written is left for the next look
            if (this.isValidPacket(file)) {
                this.process(file);
            }
        }
    }

    private void process(final File packet) {
        Path temp = null;
        try {
            temp = Files.createTempDirectory("packet_");
            final List<File> files = unzip(packet, temp);
            if (null != _callback) {
                _callback.handle(packet, files);
            }
        } catch (Throwable t) {
            LoggingUtils.getLogger(PacketMonitorTask.class).log(Level.SEVERE,
                    "Error processing packet " + packet.getName(), t);
        } finally {
            try {
                Files.deleteIfExists(packet.toPath());
            } catch (IOException ignored) {
                // left in place: it will be offered again
            }
            if (null != temp) {
                delete(temp);
            }
        }
    }

    private static List<File> unzip(final File packet, final Path target) throws IOException {
        ZipUtils.unzip(packet.getAbsolutePath(), target.toString());
        try (Stream<Path> paths = Files.walk(target)) {
            return paths.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
        }
    }

    private static void delete(final Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // temp folder
        }
    }
}

package org.taldaza.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/** Stand-in for the maker's library class (not served anywhere): watches a folder on its own thread (java.nio WatchService) and reports create (256), delete (512), modify (2) events in its mask; written from the project's callers. */
public class FileObserver {

    // ------------------------------------------------------------------------
    //                      c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final int MODIFY = 2;
    private static final int CREATE = 256;
    private static final int DELETE = 512;
    private static final int ALL = CREATE | DELETE | MODIFY;

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final String _root;
    private final boolean _recursive;
    private final boolean _include_dirs;
    private final int _mask;
    private final IFileObserverListener _listener;
    private final Map<WatchKey, Path> _keys;
    private WatchService _watcher;
    private Thread _thread;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    /**
     * Watches the files (not sub-folders) directly in path, for every event.
     */
    public FileObserver(final String path, final IFileObserverListener listener) {
        this(path, false, false, ALL, listener);
    }

    /**
     * @param recursive   also watch sub-folders (and those created later)
     * @param includeDirs also report events about folders
     */
    public FileObserver(final String path, final boolean recursive, final boolean includeDirs, final int mask,
                        final IFileObserverListener listener) {
        _root = path;
        _recursive = recursive;
        _include_dirs = includeDirs;
        _mask = mask;
        _listener = listener;
        _keys = new ConcurrentHashMap<>();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Starts the watching thread (the folder is created if missing); does nothing if already watching.
     */
    public synchronized void startWatching() throws IOException {
        if (null != _thread) {
            return;
        }
        final Path root = new File(_root).getAbsoluteFile().toPath();
        Files.createDirectories(root);
        _watcher = FileSystems.getDefault().newWatchService();
        this.register(root);
        final WatchService watcher = _watcher;
        _thread = new Thread(() -> this.loop(watcher), "FileObserver-" + root.getFileName());
        _thread.setDaemon(true);
        _thread.start();
    }

    /**
     * Stops reporting events and releases the watch service.
     */
    public synchronized void stopWatching() {
        if (null != _watcher) {
            try {
                _watcher.close();
            } catch (IOException ignored) {
                // already closed
            }
            _watcher = null;
        }
        _keys.clear();
        _thread = null;
    }

    /**
     * Stops watching and interrupts the watching thread.
     */
    public synchronized void interrupt() {
        final Thread thread = _thread;
        this.stopWatching();
        if (null != thread) {
            thread.interrupt();
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void register(final Path folder) throws IOException {
        if (_recursive) {
            try (Stream<Path> paths = Files.walk(folder)) {
                for (final Path dir : (Iterable<Path>) paths.filter(Files::isDirectory)::iterator) {
                    this.registerOne(dir);
                }
            }
        } else {
            this.registerOne(folder);
        }
    }

    private void registerOne(final Path dir) throws IOException {
        final WatchKey key = dir.register(_watcher,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);
        _keys.put(key, dir);
    }

    private void loop(final WatchService watcher) {
        while (!Thread.currentThread().isInterrupted()) {
            final WatchKey key;
            try {
                key = watcher.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            final Path dir = _keys.get(key);
            if (null != dir) {
                for (final WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    final Path path = dir.resolve((Path) event.context());
                    this.handle(event.kind(), path);
                }
            }
            if (!key.reset()) {
                _keys.remove(key);
            }
        }
    }

    private void handle(final WatchEvent.Kind<?> kind, final Path path) {
        final int code = kind == StandardWatchEventKinds.ENTRY_CREATE ? CREATE
                : kind == StandardWatchEventKinds.ENTRY_DELETE ? DELETE : MODIFY;
        final boolean is_dir = Files.isDirectory(path);
        if (is_dir && code == CREATE && _recursive) {
            try {
                this.register(path);
            } catch (IOException | ClosedWatchServiceException ignored) {
                // folder gone or observer stopped
            }
        }
        if ((is_dir && !_include_dirs) || (_mask & code) == 0 || null == _listener) {
            return;
        }
        try {
            _listener.onEvent(code, path.toString());
        } catch (Throwable ignored) {
            // a failing listener must not stop the observer
        }
    }
}

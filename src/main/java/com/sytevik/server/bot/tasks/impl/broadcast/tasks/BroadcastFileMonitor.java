/*
 * Watches a directory and, when a file event with code 256 arrives for a path that exists, waits
 * in the background until the file's CRC reads as nonzero and then passes the CRC and path to the
 * FileCallback. The constructor creates the directory, open() starts a FileObserver that reports
 * to onEvent, and close() interrupts it. Nothing reaches the callback if none was given.
 */
package com.sytevik.server.bot.tasks.impl.broadcast.tasks;

import org.taldaza.commons.async.Async;
import org.taldaza.commons.io.FileObserver;
import org.taldaza.commons.io.IFileObserverListener;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.FormatUtils;

public class BroadcastFileMonitor extends AbstractLogEmitter implements IFileObserverListener {

    private final String _root;
    private final FileCallback _callback;
    private FileObserver _file_observer;

    public BroadcastFileMonitor(String root, FileCallback callback) {
        _root = root;
        _callback = callback;

        // make the directory, if it does not exists
        FileUtils.tryMkdirs(_root);
    }

    // region Public

    public void open() {
        try {
            // Calling open() again interrupts the earlier observer first, so this monitor keeps at
            // most one observer on the root.
            if (null != _file_observer) {
                _file_observer.interrupt();
                _file_observer = null;
            }
            _file_observer = new FileObserver(_root, true, false, 770, this);
            _file_observer.startWatching();
        } catch (Throwable t) {
            super.logger().error(t.toString());
        }
    }

    public void close() {
        try {
            // If no observer exists, the exception thrown here is swallowed and the field stays
            // null.
            _file_observer.interrupt();
            _file_observer = null;
        } catch (Throwable ignored) {
        }
    }

    // endregion

    // region Overrides

    @Override
    public void onEvent(int event, String path) {
        try {

            // retornar sin hacer nada si no hay manejador
            if (null == _callback) return;

            if ((event == 256 && FileUtils.exists(path))) {
                // The wait sleeps for seconds, so it runs through Async.invoke instead of on the
                // observer's thread, one task per qualifying event.
                Async.invoke(args -> {
                    waitFileIsReady(path);
                });
            }
        } catch (Throwable t) {
            super.error("onEvent", t);
        }
    }

    // endregion

    // region Private

    // espera a que el archivo haya acabado de escribirse
    // antes de generar el evento
    private void waitFileIsReady(final String path) {
        try {
            int count = 0;
            long crc = 0;
            // Reads the CRC up to 11 times, sleeping 5 seconds after each of the first 10 reads,
            // so about 50 seconds at most. The sleep also follows a successful read, so even a
            // file that is ready at once is reported about 5 seconds after the event.
            while (crc == 0) { // esperar a que crc sea diferente de cero
                count++;
                crc = FileUtils.getCRC(path);
                if (count > 10) {
                    break;
                }
                Thread.sleep(5000);
            }
            // A CRC that is still zero after the last read, or is negative, produces no callback.
            if (crc > 0) {
                _callback.handle(crc, path);
            }
        } catch (Throwable t) {
            super.error("onEvent", FormatUtils.format("Error reading file '%s': %s", path, t));
        }
    }

    // endregion

    // region Callback

    @FunctionalInterface
    public interface FileCallback {
        /**
         * Receives the nonzero CRC read by waitFileIsReady together with the path from the event.
         */
        void handle(final long crc, final String path);
    }

    // endregion

}

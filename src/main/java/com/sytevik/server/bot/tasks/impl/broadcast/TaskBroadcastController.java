/*
 * Sets up the broadcast folders and links two producers to a single BroadcastSender. A file
 * monitor watches the root folder, and each file it finds is moved to a temp folder, parsed as a
 * broadcast item, upserted into the broadcast store and deleted. A BroadcastTask is built with the
 * sender's send method. Callers can also copy files in with putContent, or send at once with
 * sendBroadcast and sendDirect. open and close start and stop both monitors together.
 */
package com.sytevik.server.bot.tasks.impl.broadcast;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.tasks.impl.broadcast.tasks.BroadcastFileMonitor;
import com.sytevik.server.bot.tasks.impl.broadcast.tasks.BroadcastTask;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskBroadcast;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskBroadcast;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * A class for controll broadcast tasks for bots
 */
public class TaskBroadcastController extends AbstractLogEmitter {

    private static final String ROOT =
            IBotConstants.BOT_PATH_BOTS_BROADCAST;
    /**
     * The temp folder is a subfolder of ROOT, the folder the monitor is given.
     */
    private static final String ROOT_TEMP =
            PathUtils.concat(ROOT, "temp");

    private final String _root;
    private final String _root_temp;

    private final BroadcastFileMonitor _monitor_dir;
    private final BroadcastTask _monitor_db;
    private final BroadcastSender _sender;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public TaskBroadcastController() {
        _root = PathUtils.getAbsolutePath(ROOT);
        _root_temp = PathUtils.getAbsolutePath(ROOT_TEMP);

        // Both folders are created before the monitor is built, so onFileFound has a folder to
        // copy into.
        FileUtils.tryMkdirs(_root);
        FileUtils.tryMkdirs(_root_temp);

        _sender = new BroadcastSender();
        _monitor_dir = new BroadcastFileMonitor(_root, this::onFileFound);
        _monitor_db = new BroadcastTask(_sender::send);
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public void open() {
        _monitor_dir.open();
        _monitor_db.open();
    }

    public void close() {
        _monitor_dir.close();
        _monitor_db.close();
    }

    public String root() {
        return _root;
    }

    public void putContent(String source_path, boolean remove_source) throws IOException {
        // The file keeps its own name inside the root folder, so a file with the same name already
        // there is replaced by the copy.
        String target_path = PathUtils.concat(_root, PathUtils.getFilename(source_path, true));
        FileUtils.copy(new File(source_path), new File(target_path));
        if (remove_source) {
            // The source is deleted only after the copy, and only when the caller asks for it.
            FileUtils.delete(source_path);
        }
    }

    public void sendBroadcast(final ModelTaskBroadcast model) {
        if (null != _sender && null != model) {
            _sender.send(model);
        }
    }

    public void sendDirect(final String channel, final String platform_bot_id, final String recipient_id, final String lang, final JSONArray messages) {
        // Null or empty message arrays are dropped here; the other arguments are checked inside
        // BroadcastSender.send.
        if (null != _sender && null != messages && messages.length() > 0) {
            _sender.send(channel, platform_bot_id, recipient_id, lang, messages);
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    /**
     * Chamado pelo file system monitor
     * Este metodo salvara o arquivo na base de dados para ser tratado pelo ModelTaskBroadcast
     */
    private void onFileFound(final long crc, final String path) {
        try {
            // Only a positive crc is processed; zero or negative values are ignored.
            if (crc > 0) {

                // The file is moved to temp before it is parsed, so the watched folder no longer
                // holds it while it is read and stored.
                String temp_name = PathUtils.concat(_root_temp, PathUtils.getFilename(path, true));
                FileUtils.copy(new File(path), new File(temp_name));
                FileUtils.delete(path);
                putIntoStore(temp_name);
                // If putIntoStore throws, the error is logged and the temp copy remains, because
                // this delete is skipped.
                FileUtils.delete(temp_name);
            }
        } catch (Throwable t) {
            super.error("onContent", t);
        }
    }

    private void putIntoStore(String path) throws Exception {
        final String text = FileUtils.readFileToString(new File(path), "UTF-8");
        // Text that is not a JSON object is ignored without error, while a JSON object without a
        // bot_id throws, and onFileFound logs that error.
        if (StringUtils.isJSONObject(text)) {
            ModelTaskBroadcast item = new ModelTaskBroadcast(text);
            if (!StringUtils.hasText(item.botId())) {
                throw new Exception("Invalid message to broadcast: MISSING 'bot_id'");
            }
            // Upserting places the item in the store, the same store that setBroadcast in
            // BroadcastUtils writes to.
            ServiceTaskBroadcast.instance().upsert(item);
        }
    }

}

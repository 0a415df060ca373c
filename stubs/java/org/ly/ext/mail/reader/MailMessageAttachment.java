package org.ly.ext.mail.reader;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** Stand-in for the maker's library class (not served anywhere): one attachment of a mail read by MailReader, held in memory, written from the project's callers. */
public class MailMessageAttachment {

    private final String _file_name;
    private final byte[] _content;

    MailMessageAttachment(String file_name, byte[] content) {
        _file_name = file_name;
        _content = content;
    }

    /**
     * Writes the attachment, under its own file name, into the folder at path (created if missing).
     * An existing file is replaced only when overwrite is set.
     */
    public File saveFileTo(String path, boolean overwrite) throws Exception {
        final File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create folder: " + folder.getAbsolutePath());
        }
        final File file = new File(folder, _file_name);
        if (file.exists() && !overwrite) {
            throw new FileAlreadyExistsException(file.getAbsolutePath());
        }
        Files.write(file.toPath(), _content,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        return file;
    }
}

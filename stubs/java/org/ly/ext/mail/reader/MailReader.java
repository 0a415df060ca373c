package org.ly.ext.mail.reader;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/** Stand-in for the maker's library class (not served anywhere): reads (and deletes) the mails of a POP3 box with Jakarta Mail (Angus Mail), written from the project's callers. */
public class MailReader {

    // ------------------------------------------------------------------------
    // c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String INBOX = "INBOX";
    private static final int PORT_POP3S = 995;
    private static final String TIMEOUT_MS = "30000";

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    private final String _server;
    private final int _port;
    private final String _user;
    private final String _password;
    private boolean _remove_after_read;

    // ------------------------------------------------------------------------
    // c'tor
    // ------------------------------------------------------------------------

    /** A server on port 995 is reached over SSL (POP3S), any other port over plain POP3. */
    public MailReader(String server, int port, String user, String password) {
        _server = server;
        _port = port;
        _user = null != user ? user : "";
        _password = null != password ? password : "";
        _remove_after_read = false;
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    /** When set, check() deletes from the server every mail it has read. */
    public void removeAfterRead(boolean value) {
        _remove_after_read = value;
    }

    /** Reads every mail of the box into memory (header, body, attachments); none is lost when the box is closed. */
    public Collection<MailMessage> check() throws Exception {
        final List<MailMessage> response = new ArrayList<>();
        final Store store = this.connect();
        try {
            final Folder folder = store.getFolder(INBOX);
            folder.open(_remove_after_read ? Folder.READ_WRITE : Folder.READ_ONLY);
            try {
                for (final Message message : folder.getMessages()) {
                    response.add(new MailMessage(message));
                    if (_remove_after_read) {
                        message.setFlag(Flags.Flag.DELETED, true);
                    }
                }
            } finally {
                folder.close(_remove_after_read);
            }
        } finally {
            store.close();
        }
        return response;
    }

    /** Deletes from the server the mail(s) matching the given one (same Message-ID, or same sender, subject and date). */
    public void delete(MailMessage message) {
        if (null == message) {
            return;
        }
        try {
            final Store store = this.connect();
            try {
                final Folder folder = store.getFolder(INBOX);
                folder.open(Folder.READ_WRITE);
                try {
                    for (final Message item : folder.getMessages()) {
                        if (message.matches(item)) {
                            item.setFlag(Flags.Flag.DELETED, true);
                        }
                    }
                } finally {
                    folder.close(true);
                }
            } finally {
                store.close();
            }
        } catch (MessagingException e) {
            throw new IllegalStateException("Mail not deleted on " + _server + ":" + _port + ": " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private Store connect() throws MessagingException {
        final String protocol = _port == PORT_POP3S ? "pop3s" : "pop3";
        final Properties props = new Properties();
        props.put("mail.store.protocol", protocol);
        props.put("mail." + protocol + ".host", _server);
        props.put("mail." + protocol + ".port", String.valueOf(_port));
        props.put("mail." + protocol + ".connectiontimeout", TIMEOUT_MS);
        props.put("mail." + protocol + ".timeout", TIMEOUT_MS);
        final Store store = Session.getInstance(props).getStore(protocol);
        store.connect(_server, _port, _user, _password);
        return store;
    }
}

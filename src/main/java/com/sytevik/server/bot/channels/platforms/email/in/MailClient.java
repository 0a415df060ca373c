package com.sytevik.server.bot.channels.platforms.email.in;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ly.ext.mail.reader.MailMessage;
import org.ly.ext.mail.reader.MailReader;
import org.taldaza.commons.Delegates;

/**
 * The MailClient class represents a simple mail client that connects to a mail server and reads emails.
 * Read emails can optionally be removed from the mailbox.
 */
public class MailClient {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // members
    ///////////////////////////////////////////////////////////////////////////////////////////

    private final String _server;
    private final int _port;
    private final String _username;
    private final String _password;
    private final boolean _remove_after_read;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // ctor
    ///////////////////////////////////////////////////////////////////////////////////////////

    public MailClient(final String server, final int port, final String username, final String password) {
        // By default, messages are removed from the mailbox after they are read.
        this(server, port, username, password, true);
    }

    public MailClient(final String server, final int port, final String username, final String password, final boolean remove_after_read) {
        _server = server;
        _port = port;
        _username = username;
        _password = password;
        _remove_after_read = remove_after_read;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Reading Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Checks given mailbox and marks the mails as read or deletes them.
     *
     * @param callback callback
     */
    public void read(final Delegates.Callback<MailMessage> callback) throws Exception {
        readEmails(callback);
    }

    /**
     * Retrieves all available emails of the given account and passes each one to the callback
     */
    private void readEmails(final Delegates.Callback<MailMessage> callback) throws Exception {
        // A new reader is built on every call, so no connection is kept between reads.
        final MailReader reader = new MailReader(_server, _port, _username, _password);
        reader.removeAfterRead(_remove_after_read);

        final Collection<MailMessage> messages = reader.check();
        if (!messages.isEmpty()) {
            final ArrayList<String> list = new ArrayList<>();
            for (final MailMessage message : messages) {
                // With a null callback, messages are still fetched but nothing handles them. Null
                // messages are skipped.
                if ((null != callback) && (null != message)) {
                    callback.handle(message);
                }
            }
        }
    }

    /**
     * Drops preloaded emails which were already read
     */
    private void removeEmails(final List<MailMessage> to_remove) {
        // Uses its own reader instance and deletes the messages one by one, in list order.
        final MailReader reader = new MailReader(_server, _port, _username, _password);
        for (final MailMessage message : to_remove) {
            reader.delete(message);
        }
    }
}

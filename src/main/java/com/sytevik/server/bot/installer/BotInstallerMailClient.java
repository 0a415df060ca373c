/*
 * Polls a mailbox on a timer and turns authorized email attachments into bot installs. Each tick
 * opens a MailReader with the configured server and credentials and reads the messages. For each
 * message it checks that a sender maps to an account and that the subject matches the configured
 * one. Each attachment is unpacked with BotPackageInspector to read its bot id. Only ids among the
 * sender's allowed bot names are passed to BotInstaller.copyFileToInstallFolder, which drops the
 * file into the monitored folder. Logging goes through the owning installer.
 */
package com.sytevik.server.bot.installer;

import com.sytevik.server.persistence.global.account.model.ModelAccount;
import com.sytevik.server.persistence.global.account.service.ServiceAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ly.ext.mail.reader.MailMessage;
import org.ly.ext.mail.reader.MailMessageAttachment;
import org.ly.ext.mail.reader.MailReader;
import org.taldaza.commons.async.future.Timed;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;

public class BotInstallerMailClient {

    /**
     * Passed to Timed as the polling interval and printed in the startup log as seconds.
     */
    private static final int INTERVAL =
        15 * 2; // 30 seconds

    private final BotInstaller _installer;
    private final BotInstallerMailConfig _config;
    private Timed _timed;
    /**
     * Counts failed polls. Only the first is logged, and no code here resets the counter, so later
     * failures stay silent.
     */
    private int _error_count;

    // ------------------------------------------------------------------------
    // c'tor
    // ------------------------------------------------------------------------

    public BotInstallerMailClient(final BotInstaller installer) {
        _installer = installer;
        _config = new BotInstallerMailConfig();
        _error_count = 0;
    }

    // ------------------------------------------------------------------------
    // public
    // ------------------------------------------------------------------------

    public void open() {
        // When the config is disabled, no timer is created and close() does nothing.
        if (_config.enabled()) {
            this.init();
        }
    }

    public void close() {
        if (null != _timed) {
            _timed.stop(true);
            _timed = null;
        }
    }

    // ------------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------------

    private void init() {
        // Stops any running timer first, so a second init does not leave two pollers on the same
        // mailbox.
        this.close();
        _timed = new Timed(INTERVAL);
        _timed.start(this::handle);
        _installer.info("mailclient#init", FormatUtils.format(
            "Mail Listener enabled on server '%s' port '%s'" +
                ". Listening interval: %s seconds.",
            _config.server(),
            _config.port(),
            INTERVAL
        ));
    }

    private void handle(Timed.TaskInterruptor interruptor){
        try {

            // Asks the timer to stop when the client was closed or disabled; the rest of this tick
            // still runs.
            if(null == _timed || !_config.enabled()){
                interruptor.stop();
            }

            // creo il lettore dei messaggi email
            final MailReader reader = new MailReader(
                _config.server(),
                _config.port(),
                _config.user(),
                _config.psw()
            );
            // rimuovo l'email dal server dopo averla letta
            reader.removeAfterRead(true);
            // leggo tutti i messaggi
            final Collection<MailMessage> messages = reader.check();
            // controllo che ci siano messaggi da esaminare
            if (!messages.isEmpty()) {
                _installer.info(
                    "check-email",
                    FormatUtils.format("Received %s emails. Now parse to check attachments and authorizations...", messages.size())
                );
                // Collects the messages that passed checkMessage. Authorized senders with no
                // attachments also count, because checkMessage returns true once sender and
                // subject are valid.
                List<MailMessage> installed = new ArrayList<>();
                for (final MailMessage message : messages) {
                    if (checkMessage(message)) {
                        installed.add(message);
                    }
                }
            }
        }catch (final Throwable t) {
            // Any failure in the tick, including connection errors, ends up here and increments
            // the counter.
            _error_count++;
            if (_error_count == 1) {
                // faccio stampare solo il primo errore
                _installer.error("mailclient#handle", t);
            }
        }

    }

    /**
     * Opens its own reader and deletes the given messages one by one. An error ends the loop and
     * is logged, and the remaining messages are left in place.
     */
    private void removeEmails(final List<MailMessage> to_remove)
    {
        try {
            // ricreo il client
            final MailReader reader = new MailReader(
                    _config.server(),
                    _config.port(),
                    _config.user(),
                    _config.psw()
            );
            for(final MailMessage message : to_remove){
                reader.delete(message);
            }
        } catch (final Throwable t){
            _installer.error("check-email.removeEmails", t);
        }
    }

    /**
     * Returns true only for a ready message whose sender is authorized and whose subject passes
     * hasValidSubject. Each attachment is installed on its own, and a failing attachment is logged
     * inside install without changing the result.
     */
    private boolean checkMessage(final MailMessage message){
        // ora controllo ogni email
        if (message.isReady()) {
            // ottengo i mittenti
            String[] sender = message.header().fromAsArray();
            // controllo se sono autorizzato
            final Set<String> auth_bots = authBots(message);
            // An empty set means no sender address maps to an account, or the account lookup
            // failed.
            if (!auth_bots.isEmpty()) {
                // controllo oggetto
                if (hasValidSubject(message)) {
                    // controllo gli allegati
                    if (message.body().hasAttachments()) {
                        // installo ogni allegato
                        message.body().attachmentForEach(attachment -> {
                            install(sender, auth_bots, attachment);
                        });
                    }
                    return true;
                }else{
                    _installer.warning(
                            "checkMessage",
                            FormatUtils.format(
                                    "Found message with no attachments from: %s",
                                    StringUtils.toString(sender)
                            )
                    );
                }
            } else {
                _installer.warning(
                    "checkMessage",
                    FormatUtils.format(
                        "Found unauthorized message from: %s",
                        StringUtils.toString(sender)
                    )
                );
            }
        } else {
            _installer.error(
                "checkMessage",
                FormatUtils.format(
                    "Message has errors: %s",
                    message.header().error()
                )
            );
        }
        return false;
    }

    /**
     * check if property installer-mail-subject is valid against email subject
     * @param message
     * @return
     */
    private boolean hasValidSubject(final MailMessage message) {
        // A blank configured subject accepts every message. Otherwise both sides are trimmed and
        // compared ignoring case, so a configured " Install " matches the subject "INSTALL". Any
        // exception, such as a missing subject, also counts as a match.
        try {
            final String cfg_subject = _config.subject().trim();
            if(!StringUtils.hasText(cfg_subject)) {
                return true;
            }
            final String subject = message.header().subject().trim();
            return (cfg_subject.equalsIgnoreCase(subject));
        } catch(final Throwable t){
            // true by default
            return true;
        }
    }

    /**
     * Walks the sender addresses in order, skipping blank ones, and returns the bot names of the
     * first address that matches an account. Later senders are not consulted once one matches, and
     * a lookup error yields an empty set.
     */
    private Set<String> authBots(final MailMessage message) {
        try {
            // ottengo gli indirizzi email dei mittenti sotto forma di array
            final String[] sender = message.header().fromAsEmailArray();
            // esamino ogni mail address per controllarne l'autorizzazione
            for(final String email : sender) {
                // proseguo solo se la stringa non è vuota
                if (StringUtils.hasText(email)) {
                    final ModelAccount client = ServiceAccount.instance().getByEmail(email);
                    if (null != client) {
                        // ottengo il set di tutti i bot autorizzati
                        final Set<String> bots = client.botNames();
                        return bots;
                    }
                }
            }
        } catch (final Throwable t) {
            _installer.error("auth", t);
        }
        return new HashSet<>();
    }

    /**
     * Saves the attachment in a fresh random temporary directory and reads its bot id from the
     * package model. The file is copied to the install folder only when the id is non-empty and in
     * auth_bots; a denial is logged with the first sender. The inner finally deletes the temporary
     * directory even when inspection or copying throws. The outer catch logs the error, so the
     * next attachment is still processed.
     */
    private void install(final String[] sender,
                         final Set<String> auth_bots,
                         final MailMessageAttachment attachment) {
        try {
            final String temp = PathUtils.getTemporaryDirectory(
                RandomUtils.randomUUID()
            );
            try {
                // salvo l'allegato nella cartella temporanea
                final File file = attachment.saveFileTo(
                    temp,
                    true
                );
                // ottengo il nome del bot
                final BotPackageInspector inspector = new BotPackageInspector(file).open();
                final String bot_id = inspector.botId();
                // controllo se il bot è consentito al proprietario dell'account
                // che ha inviato l'email
                if (StringUtils.hasText(bot_id) && auth_bots.contains(bot_id)) {
                    // INSTALLAZIONE /////////////////////////////
                    // chiedo all'installer di copiare il file nella cartella da monitorare
                    _installer.copyFileToInstallFolder(file);
                    // END INSTALLAZIONE /////////////////////////
                } else {
                    _installer.error(
                        "install",
                        FormatUtils.format(
                            "Bot '%s' is not authorized for user '%s'.",
                            bot_id,
                            sender[0]
                        )
                    );
                }
                // chiudo l'ispettore del pacchetto
                inspector.close();
            } finally {
                // cancello la cartella temporanea nonostante tutti i test
                FileUtils.delete(temp);
            }
        } catch (final Throwable t) {
            _installer.error("install", t);
        }
    }

}

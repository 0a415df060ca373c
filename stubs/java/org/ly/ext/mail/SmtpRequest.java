package org.ly.ext.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/** Stand-in for the maker's library class (not served anywhere): one mail sent over SMTP with Jakarta Mail (Angus Mail), written from the project's callers. */
public class SmtpRequest {

    // ------------------------------------------------------------------------
    // c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String CHARSET = "UTF-8";
    private static final String TIMEOUT_MS = "30000";

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    private final List<String> _addresses;
    private String _host;
    private int _port;
    private boolean _tls;
    private boolean _ssl;
    private String _user;
    private String _password;
    private String _from;
    private String _reply_to;
    private String _subject;
    private String _body;
    private boolean _html;

    // ------------------------------------------------------------------------
    // c'tor
    // ------------------------------------------------------------------------

    public SmtpRequest() {
        _addresses = new ArrayList<>();
        _host = "localhost";
        _port = 25;
        _body = "";
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    public void host(String value) {
        _host = value;
    }

    public void port(int value) {
        _port = value;
    }

    /** STARTTLS, required once set. */
    public void tls(boolean value) {
        _tls = value;
    }

    /** SSL from the first byte (SMTPS). */
    public void ssl(boolean value) {
        _ssl = value;
    }

    public void user(String value) {
        _user = value;
    }

    public void password(String value) {
        _password = value;
    }

    public void from(String value) {
        _from = value;
    }

    public void replyTo(String value) {
        _reply_to = value;
    }

    /** Adds a recipient (a comma-separated list adds each). */
    public void address(String value) {
        if (hasText(value)) {
            _addresses.add(value.trim());
        }
    }

    public void subject(String value) {
        _subject = value;
    }

    public void bodyText(String value) {
        _body = null != value ? value : "";
        _html = false;
    }

    public void bodyHtml(String value) {
        _body = null != value ? value : "";
        _html = true;
    }

    /** Sends the mail now; any failure is thrown as an IllegalStateException holding the cause. */
    public void send() {
        try {
            if (_addresses.isEmpty()) {
                throw new MessagingException("No recipient address");
            }
            final Session session = this.session();
            final MimeMessage message = new MimeMessage(session);
            final String from = hasText(_from) ? _from : _user;
            if (hasText(from)) {
                message.setFrom(new InternetAddress(from));
            } else {
                message.setFrom();
            }
            if (hasText(_reply_to)) {
                message.setReplyTo(InternetAddress.parse(_reply_to));
            }
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", _addresses)));
            message.setSubject(_subject, CHARSET);
            message.setSentDate(new Date());
            if (_html) {
                message.setContent(_body, "text/html; charset=" + CHARSET);
            } else {
                message.setText(_body, CHARSET);
            }
            Transport.send(message);
        } catch (MessagingException e) {
            throw new IllegalStateException("Mail not sent to " + _addresses + " via " + _host + ":" + _port + ": " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private Session session() {
        final Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", _host);
        props.put("mail.smtp.port", String.valueOf(_port));
        props.put("mail.smtp.connectiontimeout", TIMEOUT_MS);
        props.put("mail.smtp.timeout", TIMEOUT_MS);
        props.put("mail.smtp.writetimeout", TIMEOUT_MS);
        if (_ssl) {
            props.put("mail.smtp.ssl.enable", "true");
            props.put("mail.smtp.ssl.checkserveridentity", "true");
        }
        if (_tls) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }
        if (hasText(_user)) {
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.user", _user);
            final String user = _user;
            final String password = null != _password ? _password : "";
            return Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            });
        }
        return Session.getInstance(props);
    }

    private static boolean hasText(String value) {
        return null != value && !value.trim().isEmpty();
    }
}

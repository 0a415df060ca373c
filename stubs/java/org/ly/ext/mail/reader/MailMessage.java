package org.ly.ext.mail.reader;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/** Stand-in for the maker's library class (not served anywhere): one mail read by MailReader (sender, subject, attachments, read error), held in memory, written from the project's callers. */
public class MailMessage {

    // ------------------------------------------------------------------------
    // t y p e s
    // ------------------------------------------------------------------------

    /** The header of the mail. */
    public class Header {
        private Header() {
        }

        /** Senders as written, e.g. "Ann Smith &lt;ann@example.org&gt;". */
        public String[] fromAsArray() {
            return Arrays.stream(_from).map(InternetAddress::toUnicodeString).toArray(String[]::new);
        }

        /** Senders' addresses only, e.g. "ann@example.org". */
        public String[] fromAsEmailArray() {
            return Arrays.stream(_from).map(InternetAddress::getAddress).toArray(String[]::new);
        }

        /** The subject, "" when the mail has none. */
        public String subject() {
            return null != _subject ? _subject : "";
        }

        /** What went wrong while reading the mail, null if nothing (see isReady()). */
        public Throwable error() {
            return _error;
        }
    }

    /** The body of the mail. */
    public class Body {
        private Body() {
        }

        public boolean hasAttachments() {
            return !_attachments.isEmpty();
        }

        public void attachmentForEach(AttachmentHandler handler) {
            for (final MailMessageAttachment attachment : _attachments) {
                handler.handle(attachment);
            }
        }
    }

    public interface AttachmentHandler {
        void handle(MailMessageAttachment attachment);
    }

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    private final List<MailMessageAttachment> _attachments;
    private InternetAddress[] _from;
    private String _subject;
    private String _message_id;
    private Date _sent_date;
    private Throwable _error;

    // ------------------------------------------------------------------------
    // c'tor
    // ------------------------------------------------------------------------

    /** Reads the whole mail now: an error is kept (see Header.error()) instead of thrown. */
    MailMessage(Message message) {
        _attachments = new ArrayList<>();
        _from = new InternetAddress[0];
        try {
            _from = addresses(message.getFrom());
            _subject = message.getSubject();
            _sent_date = message.getSentDate();
            _message_id = header(message, "Message-ID");
            this.collect(message);
        } catch (Throwable t) {
            _error = t;
        }
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    /** True when the mail was read whole, with no error. */
    public boolean isReady() {
        return null == _error;
    }

    public Header header() {
        return new Header();
    }

    public Body body() {
        return new Body();
    }

    // ------------------------------------------------------------------------
    // p a c k a g e
    // ------------------------------------------------------------------------

    /** True when the given server mail is this one: same Message-ID, or (with none) same sender, subject and date. */
    boolean matches(Message item) throws MessagingException {
        final String message_id = header(item, "Message-ID");
        if (null != _message_id || null != message_id) {
            return Objects.equals(_message_id, message_id);
        }
        return Arrays.equals(_from, addresses(item.getFrom()))
                && Objects.equals(_subject, item.getSubject())
                && Objects.equals(_sent_date, item.getSentDate());
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private void collect(Part part) throws Exception {
        if (part.isMimeType("multipart/*")) {
            final Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                this.collect(multipart.getBodyPart(i));
            }
        } else {
            final String name = part.getFileName();
            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || (null != name && !name.isBlank())) {
                try (InputStream in = part.getInputStream()) {
                    _attachments.add(new MailMessageAttachment(this.fileName(name), in.readAllBytes()));
                }
            }
        }
    }

    private String fileName(String raw) throws Exception {
        String name = null != raw ? MimeUtility.decodeText(raw) : "";
        // never a path: only the last segment of what the sender wrote
        name = new File(name.replace('\\', '/')).getName().trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "attachment-" + (_attachments.size() + 1);
        }
        return name;
    }

    private static String header(Message message, String name) throws MessagingException {
        final String[] values = message.getHeader(name);
        return (null != values && values.length > 0) ? values[0].trim() : null;
    }

    private static InternetAddress[] addresses(Address[] addresses) {
        if (null == addresses) {
            return new InternetAddress[0];
        }
        final List<InternetAddress> response = new ArrayList<>();
        for (final Address address : addresses) {
            if (address instanceof InternetAddress) {
                response.add((InternetAddress) address);
            }
        }
        return response.toArray(new InternetAddress[0]);
    }
}

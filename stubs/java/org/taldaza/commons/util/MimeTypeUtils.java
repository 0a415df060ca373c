package org.taldaza.commons.util;

import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the maker's library class (not served anywhere): tells image, video and audio files by their name's
 * extension (or by a mime type such as "image/png"), written from the project's callers.
 */
public class MimeTypeUtils {

    private static final Set<String> IMAGE = Set.of(
            "jpg", "jpeg", "jpe", "png", "gif", "bmp", "webp", "svg", "ico", "tif", "tiff", "heic", "heif", "avif");
    private static final Set<String> VIDEO = Set.of(
            "mp4", "m4v", "mov", "avi", "wmv", "flv", "mkv", "webm", "mpg", "mpeg", "3gp", "3g2", "ogv", "ts");
    private static final Set<String> AUDIO = Set.of(
            "mp3", "wav", "ogg", "oga", "m4a", "aac", "flac", "wma", "mid", "midi", "amr", "opus", "aif", "aiff");

    private MimeTypeUtils() {
    }

    public static boolean isAudioType(final String mimeType) {
        return is(mimeType, "audio/", AUDIO);
    }

    public static boolean isImageType(final String mimeType) {
        return is(mimeType, "image/", IMAGE);
    }

    public static boolean isVideoType(final String mimeType) {
        return is(mimeType, "video/", VIDEO);
    }

    private static boolean is(final String value, final String mimePrefix, final Set<String> extensions) {
        if (!StringUtils.hasText(value)) {
            return false;
        }
        final String text = value.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith(mimePrefix)) {
            return true;
        }
        return extensions.contains(PathUtils.getFilenameExtensionNotNull(text, false));
    }
}

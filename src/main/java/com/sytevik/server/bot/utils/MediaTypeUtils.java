/*
 * Classifies a URL or path into one of five media-type strings based on its file name. typeOf
 * reduces an http URL to its path, takes the file name, and tests it for image, then video, then
 * audio. Any other named file gives "file", and blank input or a missing file name gives "none".
 * Each isType helper compares typeOf's result against one constant.
 */
package com.sytevik.server.bot.utils;

import org.taldaza.commons.util.MimeTypeUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.URLWrapper;

public class MediaTypeUtils {

    // region CONSTANTS

    public static final String MEDIA_NONE = "none";
    public static final String MEDIA_VIDEO = "video";
    public static final String MEDIA_AUDIO = "audio";
    public static final String MEDIA_IMAGE = "image";
    public static final String MEDIA_FILE = "file";

    // endregion

    // region STATIC API

    public static String typeOf(String raw_url) {
        if (StringUtils.hasText(raw_url)) {
            final String url;
            // For http URLs only the wrapper's path is used to find the file name; other input is
            // used as given.
            if (PathUtils.isHttp(raw_url)) {
                final URLWrapper w = new URLWrapper(raw_url);
                url = w.path();
            } else {
                url = raw_url;
            }
            final String name = PathUtils.getFilename(url, true);
            if (StringUtils.hasText(name)) {
                // The first matching test wins, so a name that matches both image and video is
                // reported as image.
                if (MimeTypeUtils.isImageType(name)) {
                    return MEDIA_IMAGE;
                } else if (MimeTypeUtils.isVideoType(name)) {
                    return MEDIA_VIDEO;
                } else if (MimeTypeUtils.isAudioType(name)) {
                    return MEDIA_AUDIO;
                } else {
                    return MEDIA_FILE;
                }
            }
        }
        // default.
        return MEDIA_NONE;
    }

    public static boolean isTypeNone(String url) {
        // typeOf always returns one of the constants, so equals is never called on null, even for
        // null input.
        return typeOf(url).equals(MEDIA_NONE);
    }

    public static boolean isTypeAudio(String url) {
        return typeOf(url).equals(MEDIA_AUDIO);
    }

    public static boolean isTypeVideo(String url) {
        return typeOf(url).equals(MEDIA_VIDEO);
    }

    public static boolean isTypeImage(String url) {
        return typeOf(url).equals(MEDIA_IMAGE);
    }

    public static boolean isTypeFile(String url) {
        return typeOf(url).equals(MEDIA_FILE);
    }

    // endregion

}

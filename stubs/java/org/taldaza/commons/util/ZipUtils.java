package org.taldaza.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the maker's library class (not served anywhere): extracts a zip archive into a folder and packs a
 * folder into a zip archive (java.util.zip), written from the project's callers.
 */
public class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Extracts every entry of zipFile under targetDir (created when missing), keeping the entries' folders.
     * An entry that would land outside targetDir is refused.
     */
    public static void unzip(final String zipFile, final String targetDir) throws IOException {
        final Path target = new File(targetDir).getAbsoluteFile().toPath().normalize();
        Files.createDirectories(target);
        try (ZipFile zip = new ZipFile(zipFile)) {
            final var entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Packs the content of dir (its files and folders, paths relative to dir) into the archive zipFile (replaced).
     */
    public static void zipDir(final String zipFile, final File dir) throws IOException {
        final Path root = dir.getAbsoluteFile().toPath();
        final List<File> items = new ArrayList<>();
        FileUtils.list(items, dir, null, null, -1, true);
        final File out_file = new File(zipFile);
        final File parent = out_file.getAbsoluteFile().getParentFile();
        if (null != parent) {
            parent.mkdirs();
        }
        try (OutputStream out = Files.newOutputStream(out_file.toPath());
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (final File item : items) {
                final String name = root.relativize(item.getAbsoluteFile().toPath()).toString().replace('\\', '/');
                if (item.isDirectory()) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                    zip.closeEntry();
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(item.toPath(), zip);
                    zip.closeEntry();
                }
            }
        }
    }
}

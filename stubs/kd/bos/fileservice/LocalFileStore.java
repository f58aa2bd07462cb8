// Stand-in for the host platform: the one local folder (java.io.tmpdir/hies-stub-files) behind temp files and attachments.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

/**
 * Each stored file lives in its own sub folder named by a file id ("hsf-" + 32 hex digits); any URL or path
 * that contains the id reads the file back.
 */
public final class LocalFileStore {

    private static final Pattern FILE_ID = Pattern.compile("hsf-[0-9a-f]{32}");

    private LocalFileStore() {
    }

    public static File root() {
        File root = new File(System.getProperty("java.io.tmpdir"), "hies-stub-files");
        root.mkdirs();
        return root;
    }

    /** Copies the stream into the folder (the stream is closed) and returns the new file id. */
    public static String save(String name, InputStream in) {
        String id = "hsf-" + UUID.randomUUID().toString().replace("-", "");
        File dir = new File(root(), id);
        dir.mkdirs();
        String safeName = name == null || name.isEmpty() ? "file" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
        try (InputStream source = in) {
            Files.copy(source, new File(dir, safeName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return id;
    }

    /** The file id named in a URL or path, or null. */
    public static String idOf(String urlOrPath) {
        if (urlOrPath == null) {
            return null;
        }
        Matcher m = FILE_ID.matcher(urlOrPath);
        return m.find() ? m.group() : null;
    }

    /** The stored file a URL or path points at; fails when there is none. */
    public static File fileOf(String urlOrPath) {
        String id = idOf(urlOrPath);
        File[] files = id == null ? null : new File(root(), id).listFiles();
        if (files == null || files.length == 0) {
            throw new KDBizException("File not found: " + urlOrPath);
        }
        return files[0];
    }

    public static InputStream open(String urlOrPath) {
        try {
            return Files.newInputStream(fileOf(urlOrPath).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

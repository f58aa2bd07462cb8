// Stand-in for the host platform: moves import/export files between the file service (URLs) and local temp files.
package kd.hr.hies.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.url.UrlService;

public final class ImportFileUtil {

    /** Seconds the platform is asked to keep uploaded files. */
    private static final int KEEP_SECONDS = 7200;

    private ImportFileUtil() {
    }

    private static TempFileCache tempFileCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }

    /** Copies the file behind the URL into a new local temp file and returns its path. */
    public static String downloadFile(String url) throws IOException {
        if (StringUtils.isBlank(url)) {
            throw new IOException("No file URL given.");
        }
        String suffix = suffixOf(url);
        Path local = Files.createTempFile("hies_", suffix);
        try (InputStream in = tempFileCache().getInputStream(url)) {
            if (in == null) {
                Files.deleteIfExists(local);
                throw new IOException("File not found: " + url);
            }
            Files.copy(in, local, StandardCopyOption.REPLACE_EXISTING);
        } catch (RuntimeException e) {
            Files.deleteIfExists(local);
            throw new IOException("Cannot read file " + url + ": " + e.getMessage(), e);
        }
        return local.toString();
    }

    /** A temp file URL (from the upload control) copied to disk. */
    public static String downloadTempFile(String url) throws IOException {
        return downloadFile(url);
    }

    /** A file of an attachment panel copied to disk. */
    public static String downloadAttachPanelFileToDisk(String url) throws IOException {
        return downloadFile(url);
    }

    /**
     * Stores a local file as an uploaded file: "serverUrl" (relative URL the services read),
     * "uploadId" (the same file, used for downloads) and "clientUrl" (full URL for the browser).
     */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        File file = new File(localPath);
        if (!file.isFile()) {
            throw new IOException("File not found: " + localPath);
        }
        String name = StringUtils.defaultIfBlank(fileName, file.getName());
        String serverUrl;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            serverUrl = tempFileCache().saveAsUrl(name, in, KEEP_SECONDS);
        }
        Map<String, String> info = new HashMap<>(4);
        info.put("serverUrl", serverUrl);
        info.put("uploadId", serverUrl);
        info.put("clientUrl", UrlService.getFullUrl(serverUrl));
        info.put("fileName", name);
        return info;
    }

    /** Deletes a local temp file; a blank path or a missing file is ignored. */
    public static void deleteLocalTempFile(String path) throws IOException {
        if (StringUtils.isBlank(path)) {
            return;
        }
        Files.deleteIfExists(Paths.get(path));
    }

    /** The same content stored again under the given file name, for a download with that name. */
    public static String downloadRenameFile(String url, String fileName) throws IOException {
        try (InputStream in = tempFileCache().getInputStream(url)) {
            if (in == null) {
                throw new IOException("File not found: " + url);
            }
            return tempFileCache().saveAsFullUrl(fileName, in, KEEP_SECONDS);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read file " + url + ": " + e.getMessage(), e);
        }
    }

    private static String suffixOf(String url) {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        String suffix = dot > slash && dot >= 0 ? path.substring(dot) : ".xlsx";
        return suffix.length() > 6 || ".do".equals(suffix) ? ".xlsx" : suffix;
    }
}

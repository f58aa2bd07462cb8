// Stand-in for the host platform: temporary files kept in the local file folder and addressed by URL.
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.LocalFileStore;
import kd.bos.url.UrlService;

public class TempFileCache {

    /**
     * Stores the stream and returns the relative URL "tempfile/download.do?configKey=tempfile&id=<file id>".
     * The timeout is accepted as the platform does; files stay until deleted.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        return UrlService.getTempFileUrl(LocalFileStore.save(fileName, in));
    }

    /** As saveAsUrl, prefixed with the domain context URL (the request's client path when set). */
    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        return UrlService.getFullUrl(saveAsUrl(fileName, in, timeoutSeconds));
    }

    /** Reads back a file by any URL (relative or full) or path this stand-in handed out. */
    public InputStream getInputStream(String url) {
        return LocalFileStore.open(url);
    }

}

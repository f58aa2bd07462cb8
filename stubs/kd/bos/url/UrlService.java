// Stand-in for the host platform: builds the URLs of the server, its temp files and attachments.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;

public final class UrlService {

    private UrlService() {
    }

    /**
     * The request's client context path when set, else system property stub.domainContextUrl
     * (default http://localhost:8080/app), without a trailing slash.
     */
    public static String getDomainContextUrl() {
        RequestContext rc = RequestContext.get();
        String url = rc == null ? null : rc.getClientFullContextPath();
        if (url == null || url.trim().isEmpty()) {
            url = System.getProperty("stub.domainContextUrl", "http://localhost:8080/app");
        }
        return url.replaceAll("/+$", "");
    }

    public static String getTempFileUrl(String fileId) {
        return "tempfile/download.do?configKey=tempfile&id=" + fileId;
    }

    public static String getFullUrl(String relativeUrl) {
        return getDomainContextUrl() + "/" + relativeUrl.replaceAll("^/+", "");
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}

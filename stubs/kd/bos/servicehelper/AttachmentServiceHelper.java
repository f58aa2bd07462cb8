// Stand-in for the host platform: attachments of a record's attachment panel, files kept in the local file folder.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.url.UrlService;

public final class AttachmentServiceHelper {

    /** (formId|pk|attachKey) -> attachments in upload order. */
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    private AttachmentServiceHelper() {
    }

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }

    /**
     * Saves a file as an attachment of record pkId of form formId in panel attachKey and returns its
     * description (uid, name, size, type, path, url, createdate, status).
     */
    public static Map<String, Object> saveAttachment(String formId, Object pkId, String attachKey, String name,
            InputStream in) {
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, formId, in));
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("uid", LocalFileStore.idOf(path));
        attachment.put("name", name);
        attachment.put("size", LocalFileStore.fileOf(path).length());
        attachment.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        attachment.put("path", path);
        attachment.put("url", UrlService.getAttachmentFullUrl(path));
        attachment.put("createdate", System.currentTimeMillis());
        attachment.put("status", "success");
        ATTACHMENTS.computeIfAbsent(key(formId, pkId, attachKey), k -> new CopyOnWriteArrayList<>()).add(attachment);
        return attachment;
    }

    /** Copies of the attachments saved against (formId, pkId, attachKey), oldest first; empty when none. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> attachment : ATTACHMENTS.getOrDefault(key(formId, pkId, attachKey), List.of())) {
            result.add(new LinkedHashMap<>(attachment));
        }
        return result;
    }
}

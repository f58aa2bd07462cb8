// Stand-in for the host platform: the attachment file service over the local file folder.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileService {

    /**
     * Stores the item's content and returns its server path "/<item path>/<file id>/<file name>"; the item
     * path is a folder hint such as the form id (may be empty).
     */
    public String upload(FileItem item) {
        String id = LocalFileStore.save(item.getFileName(), item.getInputStream());
        String folder = item.getPath() == null ? "" : item.getPath().replaceAll("^/+|/+$", "");
        return "/" + (folder.isEmpty() ? "" : folder + "/") + id + "/" + LocalFileStore.fileOf(id).getName();
    }

    /** Reads a file by server path or by any URL this stand-in handed out. */
    public InputStream getInputStream(String path) {
        return LocalFileStore.open(path);
    }
}

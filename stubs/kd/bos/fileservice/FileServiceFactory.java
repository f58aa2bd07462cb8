// Stand-in for the host platform: gives the file services (all backed by the local file folder).
package kd.bos.fileservice;

public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}

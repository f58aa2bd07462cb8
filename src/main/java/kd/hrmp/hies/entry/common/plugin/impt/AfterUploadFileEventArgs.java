/*
 * Lets a plugin read the uploaded import file and swap in a rewritten one. The original is read
 * from the attachment file service by sourceFileServerUrl. A replacement is written to a local
 * temp file through getOutputStream, and uploadFile then uploads it under filename, stores the
 * result in newFileInfo and deletes the temp file. getOutputStream must run before uploadFile,
 * because only getOutputStream sets localPath.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.FileUtils;

/**
 * @Description 上传导入文件后事件
 */
@SdkPublic(scriptName = "上传导入文件后事件")
public class AfterUploadFileEventArgs  extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 8418257698272259499L;

    /**
     * Used only by deleteLocalFile to log failed deletes.
     */
    private static final Log LOGGER = LogFactory.getLog(AfterUploadFileEventArgs.class);

    /**
     * 返回上传后的数据文件的地址
     */
    private String sourceFileServerUrl;

    /**
     * 文件的显示名称
     */
    private String filename;

    public String getSourceFileServerUrl() {
        return sourceFileServerUrl;
    }

    public void setSourceFileServerUrl(String sourceFileServerUrl) {
        this.sourceFileServerUrl = sourceFileServerUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Map<String, String> getNewFileInfo() {
        return newFileInfo;
    }

    public void setNewFileInfo(Map<String, String> newFileInfo) {
        this.newFileInfo = newFileInfo;
    }

    /**
     * 用于返回最后上传的文件
     */
    private Map<String, String> newFileInfo;

    /**
     * Null until getOutputStream runs. Each call creates a new temp file and overwrites this path,
     * so only the file from the last call is uploaded and deleted.
     */
    private String localPath;

    public AfterUploadFileEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    /**
     * @Description 获取源文件输入流
     */
    public InputStream getSourceFileInputStream() {
        // sourceFileServerUrl must be set before this call, since it is the only key passed to the
        // file service.
        FileService service = FileServiceFactory.getAttachmentFileService();
        return service.getInputStream(sourceFileServerUrl);
    }

    /**
     * @Description 获取输出流，用户将excel文件写到服务器本地文件
     */
    public OutputStream getOutputStream() throws IOException {
        // The temp file gets a random UUID prefix and is created in the JVM's default temp
        // directory.
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        localPath = tempFile.getPath();
        return FileUtils.openOutputStream(tempFile);
    }

    /**
     * @Description 上传用户写入后的文件
     */
    public Map<String, String> uploadFile() throws Exception {
        // The temp file is deleted even when the upload throws.
        try {
            // The result is saved in newFileInfo as well as returned. If the upload throws,
            // newFileInfo keeps its earlier value.
            this.newFileInfo = ImportFileUtil.uploadFile(filename, localPath);
        } finally {
            this.deleteLocalFile();
        }
        return newFileInfo;
    }

    /**
     * @Description 删除另存的文件
     */
    private void deleteLocalFile() {
        // A FileSystemException is logged at info level and any other Throwable at error level.
        // Neither is rethrown, so a failed delete never replaces the upload's result or its
        // exception.
        try {
            ImportFileUtil.deleteLocalTempFile(localPath);
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        }catch (Throwable e){
            LOGGER.error(e);
        }
    }
}

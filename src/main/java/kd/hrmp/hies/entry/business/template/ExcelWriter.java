/*
 * Builds xlsx exports on a streaming POI workbook: subclasses fill the shared wb field, using
 * getRow for row access, then call saveExcelFile. saveExcelFile writes the workbook to a local
 * temp file, uploads that file to the platform temp file cache and returns the URL. It also closes
 * and disposes wb, so it is the last call on an instance.
 */
package kd.hrmp.hies.entry.business.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public abstract class ExcelWriter {

    private static final Log log = LogFactory.getLog(ExcelWriter.class);


    private static final String XLSX = ".xlsx";
    private static final int    MAX_FILE_NAME_LENGTH = 50;

    protected SXSSFWorkbook wb = null;

    /**
     * The streaming workbook keeps at most 5000 rows per sheet in memory and flushes older rows to
     * compressed temp files, so rows that far back are out of reach of getRow.
     */
    public ExcelWriter() {
        this.wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
    }

    /**
     * 获取行，不存在时创建
     */
    public static SXSSFRow getRow(final SXSSFSheet sheet, final int rowIndex) {
        // 1048576 is the xlsx row limit per sheet. Indexes are zero-based, so 1048575 is the last
        // allowed, and any higher index stops the export with a message asking the user to filter
        // and export in batches.
        if (rowIndex >= 1048576) {
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，" + "请合理设置过滤条件，分批导出。", HiesEntryRes.ExcelWriter_0.resId(),"hrmp-hies-entry"),1048576));
        }
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    protected String saveExcelFile(String fileName, RequestContext rc) throws IOException {
        // The workbook is written to this file and read back from it for the upload. The finally
        // block deletes the file whether or not the upload succeeds.
        final File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        try (SXSSFWorkbook workbook = wb;
             final FileInputStream fis = new FileInputStream(temp);
             final OutputStream fos = new FileOutputStream(temp)) {
            workbook.write(fos);
            // dispose removes the streaming workbook's own flushed-row temp files once its content
            // is in the output file.
            workbook.dispose();
            return uploadTempFile(fileName + XLSX, fis, rc);
        } finally {
            ImportFileUtil.deleteLocalTempFile(temp.toPath().toString());
        }
    }

    /**
     * 截取过长的文件名并上传到临时文件缓存
     */
    private String uploadTempFile(final String fileName, final InputStream fis, final RequestContext rc) {
        String fn = fileName;
        // Example: a 55-character name ending in .xlsx gives trimLength 5, keeps the first 45
        // characters and re-appends .xlsx, giving exactly 50. The name always has a dot here
        // because saveExcelFile appends the extension.
        if (fn.length() > MAX_FILE_NAME_LENGTH) {
            final int trimLength = fn.length() - MAX_FILE_NAME_LENGTH;
            final int suffixIndex = fn.lastIndexOf('.');
            final String suffix = fn.substring(suffixIndex);
            fn = fn.substring(0, (fn.length() - trimLength - suffix.length())) +
                    suffix;
        }
        log.info("uploadTempFile_fileName=" + fn);
        // Copies the caller's client path into the current thread's request context before the
        // cache builds the full URL. A null rc leaves the current context as it is.
        if (rc != null) {
            RequestContext.get().setClientFullContextPath(rc.getClientFullContextPath());
        }
        final TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        final String url = tfc.saveAsFullUrl(fn, fis, 60);
        log.info("uploadTempFile_url=" + url);
        return url;
    }


}

/*
 * Builds the failure report of an entry import by reading the import file again in MODE_FAIL with
 * an EntryExcelImptFailedSheetHandler. Errors are only logged, and the local temp file is deleted
 * afterward whether reading succeeded or not.
 */
package kd.hrmp.hies.entry.core.parse;

import java.io.File;
import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class EntryReporter {

    private static final Log LOGGER = LogFactory.getLog(EntryReporter.class);

    private final EntryImportStarter entryImportStarter;

    public EntryReporter (final EntryImportStarter starter){
        this.entryImportStarter = starter;
    }

    public void genReport(){

        LOGGER.info("EntryReport_started.");
        EntryImportContext importContext = entryImportStarter.getImportContext();
        try {
            File file = new File(importContext.getFileLocalPath());
            // A missing local copy is fetched again, and its new path replaces the stored one so
            // the finally block deletes that file.
            if(!file.exists()){
                String localPath = ImportFileUtil.downloadFile(importContext.getFilePath());
                importContext.setFileLocalPath(localPath);
                file = new File(localPath);
            }
            new EntryExcelReader(importContext).read(file, new EntryExcelImptFailedSheetHandler(importContext), EntryExcelReader.MODE_FAIL);
            LOGGER.info("Reporter_end.");
        }catch (Throwable e){
            LOGGER.error("Reporter-call() error:", e);
        }finally {
            try {
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (IOException ex) {
                LOGGER.error("Reporter-deleteLocalTempFile() error:", ex);
            }
        }
    }


}

/*
 * Runs the parse step of an entry import as a Callable: it downloads the import file, reads it
 * with an EntryImptSheetHandler that feeds bills to the starter's queue, then stores the merged
 * cells in the context and marks the starter ended. Any Throwable is logged and passed to end as a
 * failure, notifyWhenEnd runs in every case, and the result is always null.
 */
package kd.hrmp.hies.entry.core.parse;

import java.io.File;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class EntryParser implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(EntryParser.class);

    private EntryImportStarter entryImportStarter;

    public EntryParser(EntryImportStarter entryImportStarter) {
        this.entryImportStarter = entryImportStarter;
    }

    /**
     * 运行
     */
    @Override
    public String call() throws Exception {
        try{
            MethodUtil.syncRequestTraceId(entryImportStarter.getImportContext().getRc());
            String localPath = ImportFileUtil.downloadFile(entryImportStarter.getImportContext().getFilePath());
            File file = new File(localPath);
            EntryImptSheetHandler excelImportSheetHandler = new EntryImptSheetHandler(entryImportStarter);
            new EntryExcelReader(entryImportStarter.getImportContext()).read(file, excelImportSheetHandler);
            // Read from the handler only after the reader has finished the whole file.
            entryImportStarter.getImportContext().setMergeCellList(excelImportSheetHandler.getMergeCellList());
            entryImportStarter.setEnd(true);
        }catch (Throwable e){
            LOGGER.error("EntryParser-call() error:", e);
            entryImportStarter.end(true, true, e);
        }finally {
            entryImportStarter.notifyWhenEnd();
        }
        return null;
    }

}

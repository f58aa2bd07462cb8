/*
 * Drives the demo bill through three downloads and prints, for each, the local file and a summary
 * of its first sheet: the wizard's import template, a full export, and an export made with two
 * grid rows selected. lastDownload takes the view's newest recorded URL, where maps it to a local
 * path for printing, and describe parses it with POI. exportAndWait blocks until the export
 * dialog's progress bar finishes, so no file is read before it is written.
 */
package example;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/**
 * Issue 3, the current layout: the user downloads the import template of the entry's layout from the
 * import wizard (J1), exports the entry's rows from the export dialog (J8), downloads the file again
 * from its link (J10), and exports only the rows selected in the grid.
 */
public class CurrentLayoutWalk {

    /**
     * Key of the export dialog's progress bar that exportAndWait polls.
     */
    private static final String EXPORT_BAR = "progressbarap";

    public static void run(FormView bill) {
        FormView wizard = DemoHost.openWizard(bill);
        wizard.click("btndowntpl");
        // The click records the template as a download, so the newest URL is the file just
        // produced.
        String templateUrl = lastDownload(wizard);
        System.out.println("J1 import template of the current layout: " + where(templateUrl));
        System.out.println("   " + describe(templateUrl));
        wizard.close();

        FormView dialog = exportAndWait(bill);
        String exportUrl = lastDownload(dialog);
        System.out.println("J8 " + ((Label) dialog.getControl("maintitle")).getText() + ": " + where(exportUrl));
        System.out.println("   " + describe(exportUrl));
        dialog.click("exportfilename");
        // The link click adds another download entry. Comparing it with the export URL tells
        // whether the link served the same temp file or a new one. Both calls come after the
        // click, so they see the same list.
        System.out.println("J10 file link downloaded " + (exportUrl.equals(lastDownload(dialog)) ? "the same file again" : "another file") + ": " + lastDownload(dialog));
        dialog.close();

        EntryGrid grid = bill.getControl(DemoHost.ENTRY);
        // Selects the first and third rows (0-based 0 and 2), which the output calls rows 1 and 3.
        grid.selectRows(new int[]{0, 2}, 0);
        FormView selected = exportAndWait(bill);
        String selectedUrl = lastDownload(selected);
        System.out.println("J8 with rows 1 and 3 selected, " + ((Label) selected.getControl("maintitle")).getText() + ": " + where(selectedUrl));
        System.out.println("   " + describe(selectedUrl));
        selected.close();
        // An empty index array clears the selection again, so later exports from this bill are not
        // limited to two rows.
        grid.selectRows(new int[0], -1);
        // Shows that exporting a selection left the entry's rows in place.
        System.out.println("   the entry still holds " + bill.getModel().getEntryRowCount(DemoHost.ENTRY) + " rows");
    }

    /** Opens the export dialog (it starts the export itself) and polls its progress bar until the file is in. */
    static FormView exportAndWait(FormView bill) {
        // The dialog starts exporting as it opens, so only the wait is left here.
        FormView dialog = DemoHost.openExportDialog(bill);
        try {
            // runProgress returns false if the bar has not finished within 60,000 ms.
            if (!dialog.runProgress(EXPORT_BAR, 60_000L)) {
                throw new IllegalStateException("The export did not finish within a minute");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return dialog;
    }

    static String lastDownload(FormView view) {
        List<String> downloads = view.getDownloads();
        if (downloads.isEmpty()) {
            throw new IllegalStateException(view.getEntityId() + " downloaded nothing; errors: " + view.getErrorNotifications());
        }
        // Downloads are kept in order, so the last one is the newest.
        return downloads.get(downloads.size() - 1);
    }

    static String where(String url) {
        return LocalFileStore.fileOf(url).getAbsolutePath();
    }

    /** The visible sheet's titles (row 5) and, below them, the first two cells of each data row. */
    static String describe(String url) {
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            List<String> titles = new ArrayList<>();
            // Row index 4 is the fifth spreadsheet row, where the titles sit.
            sheet.getRow(4).forEach(cell -> titles.add(formatter.formatCellValue(cell)));
            List<String> rows = new ArrayList<>();
            // Data rows start at index 5 and run to getLastRowNum inclusive. Rows never written
            // come back null and are skipped.
            for (int r = 5; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row != null) {
                    // Column 0 is left out. A missing cell formats as an empty string, so a row
                    // with only index 1 filled prints as "first/".
                    rows.add(formatter.formatCellValue(row.getCell(1)) + "/" + formatter.formatCellValue(row.getCell(2)));
                }
            }
            List<String> hidden = new ArrayList<>();
            // Hidden sheets are listed by name because the first sheet alone does not show them.
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                if (wb.isSheetHidden(i)) {
                    hidden.add(wb.getSheetName(i));
                }
            }
            return "sheet " + sheet.getSheetName() + ", titles " + titles + ", data rows " + rows + ", hidden sheets " + hidden;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}

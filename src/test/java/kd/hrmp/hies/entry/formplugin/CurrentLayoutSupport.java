package kd.hrmp.hies.entry.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.DemoHost;
import kd.bos.cache.CacheFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/** What the current-layout tests share: a clean start, saved layouts, and reading the files back. */
final class CurrentLayoutSupport {

    /**
     * Formats cells as Excel shows them, so dates, grouped amounts and booleans compare as
     * displayed text.
     */
    private static final DataFormatter FORMATTER = new DataFormatter();

    private CurrentLayoutSupport() {
    }

    /** Clean store, the demo user signed in with the grid layout the platform saves, the demo bill open. */
    static FormView openDemoBill() {
        DataStore.clear();
        return DemoHost.openDemo();
    }

    /** Saves the user's layout of the entry grid: columns (field keys or groups) in order. */
    static void saveLayout(JSONArray columns) {
        // cs lists the top-level column ids in order, and cv maps each to its position. For level,
        // work, textfield: cv = {level:0, work:1, textfield:2}. Child columns appear only inside
        // cwg.
        JSONArray cs = new JSONArray();
        // An ordered object, so cv keeps the insertion order of the columns.
        JSONObject cv = new JSONObject(true);
        columns.forEach(c -> {
            cs.add(((JSONObject) c).getString("colId"));
            cv.put(((JSONObject) c).getString("colId"), cv.size());
        });
        JSONObject grid = new JSONObject();
        grid.put("cs", cs);
        grid.put("cwg", columns);
        grid.put("cv", cv);
        JSONObject setting = new JSONObject();
        setting.put(DemoHost.ENTRY, grid);
        UserConfigServiceHelper.saveSetting(DemoHost.USER, DemoHost.BILL, setting.toJSONString());
    }

    /**
     * name equals colId. A leaf gets no "children" key at all, only a group gets one.
     */
    static JSONObject column(String colId, JSONObject... children) {
        JSONObject column = new JSONObject(true);
        column.put("colId", colId);
        column.put("name", colId);
        if (children.length > 0) {
            column.put("children", new JSONArray(List.of((Object[]) children)));
        }
        return column;
    }

    static XSSFWorkbook read(String url) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            // The workbook is fully read before the stream is closed. An IOException becomes
            // unchecked.
            return new XSSFWorkbook(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The cells of a row as shown, empty cells as "". */
    static List<String> texts(Sheet sheet, int rowIndex) {
        List<String> texts = new ArrayList<>();
        Row row = sheet.getRow(rowIndex);
        if (row != null) {
            // getLastCellNum is one past the last cell and -1 for a row without cells, so a
            // missing row or empty row gives an empty list.
            for (int c = 0; c < row.getLastCellNum(); c++) {
                Cell cell = row.getCell(c);
                texts.add(cell == null ? "" : FORMATTER.formatCellValue(cell));
            }
        }
        return texts;
    }

    /** Values of a column from the first row index down to the first empty cell. */
    static List<String> columnValues(Sheet sheet, int col, int firstRow) {
        List<String> values = new ArrayList<>();
        // Stops at the first missing row or the first cell that shows as empty. DataFormatter
        // shows a missing cell as "".
        for (int r = firstRow; sheet.getRow(r) != null && !FORMATTER.formatCellValue(sheet.getRow(r).getCell(col)).isEmpty(); r++) {
            values.add(FORMATTER.formatCellValue(sheet.getRow(r).getCell(col)));
        }
        return values;
    }

    /** Opens the export dialog on the bill (it starts the export) and polls its bar until the file is in. */
    static FormView exportAndWait(FormView bill) throws InterruptedException {
        FormView dialog = DemoHost.openExportDialog(bill);
        // Gives up after 30 s and throws AssertionError.
        if (!dialog.runProgress("progressbarap", 30_000L)) {
            throw new AssertionError("export did not finish");
        }
        return dialog;
    }
}

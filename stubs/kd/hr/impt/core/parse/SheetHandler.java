// Stand-in for the host platform: SAX handler over one worksheet XML part that turns cells into rows of text values.
package kd.hr.impt.core.parse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The reader calls {@link #startSheet} before each sheet and then feeds the sheet XML to this
 * handler. Each finished row goes to {@link #handleRow}; empty rows are skipped unless
 * {@link #isSkipEmptyRow()} says otherwise. Values are text: shared and inline strings as
 * written, numbers in plain notation, date-formatted numbers as "yyyy-MM-dd",
 * "yyyy-MM-dd HH:mm:ss" or "HH:mm:ss", booleans as "true"/"false".
 */
public abstract class SheetHandler extends DefaultHandler {

    /** One worksheet row: its 0-based number and the values by 0-based column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data = new TreeMap<>();

        public ParsedRow(int rowNum) {
            this.rowNum = rowNum;
        }

        public int getRowNum() {
            return rowNum;
        }

        public String get(int column) {
            return data.get(column);
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }

        @Override
        public String toString() {
            return rowNum + ":" + data;
        }
    }

    private SharedStrings sharedStrings;
    private StylesTable styles;
    private String currentSheetName;
    private volatile boolean interrupt;
    private final Map<String, List<String>> mergeCellList = new LinkedHashMap<>();

    private ParsedRow rowHolder = new ParsedRow(0);
    private int nextRowNum;
    private int nextColumn;
    private int cellColumn;
    private String cellType;
    private int cellStyle = -1;
    // text of the cell's <v> element and of its inline string (<is><t>), kept apart
    private StringBuilder inText;
    private final StringBuilder value = new StringBuilder();
    private final StringBuilder inlineText = new StringBuilder();
    private boolean valueSeen;
    private boolean inlineSeen;

    /** Called by the reader before the XML of a sheet is parsed. */
    public void startSheet(String sheetName, SharedStrings sharedStrings, StylesTable styles) {
        this.currentSheetName = sheetName;
        this.sharedStrings = sharedStrings;
        this.styles = styles;
        this.rowHolder = new ParsedRow(0);
        this.nextRowNum = 0;
    }

    public abstract void handleRow(ParsedRow row);

    /** Rows without any value are not passed to handleRow. */
    protected boolean isSkipEmptyRow() {
        return true;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    /** Asks the reader not to read the sheets after the current one. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** Merged areas ("A1:C1") found so far, by sheet name. */
    public Map<String, List<String>> getMergeCellList() {
        return mergeCellList;
    }

    /**
     * For a row of group captions (only the first cell of a merged area holds the text), gives each
     * caption cell the columns it spans: from its own column to the column before the next caption;
     * the last caption spans to the last column of the sheet.
     */
    public Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        Map<Integer, Set<Integer>> result = new HashMap<>(rowData.size());
        List<Integer> starts = new ArrayList<>(new TreeSet<>(rowData.keySet()));
        int lastColumn = SpreadsheetVersion.EXCEL2007.getLastColumnIndex();
        for (int i = 0; i < starts.size(); i++) {
            int from = starts.get(i);
            int to = i + 1 < starts.size() ? starts.get(i + 1) - 1 : lastColumn;
            Set<Integer> columns = new TreeSet<>();
            for (int c = from; c <= to; c++) {
                columns.add(c);
            }
            result.put(from, columns);
        }
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        switch (tag(localName, name)) {
            case "row":
                String r = attributes.getValue("r");
                int rowNum = r == null ? nextRowNum : Integer.parseInt(r) - 1;
                rowHolder = new ParsedRow(rowNum);
                nextRowNum = rowNum + 1;
                nextColumn = 0;
                break;
            case "c":
                String ref = attributes.getValue("r");
                cellColumn = ref == null ? nextColumn : new CellReference(ref).getCol();
                nextColumn = cellColumn + 1;
                cellType = attributes.getValue("t");
                String s = attributes.getValue("s");
                cellStyle = s == null ? -1 : Integer.parseInt(s);
                value.setLength(0);
                inlineText.setLength(0);
                valueSeen = false;
                inlineSeen = false;
                break;
            case "v":
                inText = value;
                valueSeen = true;
                break;
            case "t":
                inText = inlineText;
                inlineSeen = true;
                break;
            case "mergeCell":
                String area = attributes.getValue("ref");
                if (area != null) {
                    mergeCellList.computeIfAbsent(currentSheetName, key -> new ArrayList<>()).add(area);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inText != null) {
            inText.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        switch (tag(localName, name)) {
            case "v":
            case "t":
                inText = null;
                break;
            case "c":
                if (valueSeen || inlineSeen) {
                    String text = cellText();
                    if (text != null) {
                        rowHolder.getData().put(cellColumn, text);
                    }
                }
                break;
            case "row":
                if (!rowHolder.isEmpty() || !isSkipEmptyRow()) {
                    handleRow(rowHolder);
                }
                break;
            default:
                break;
        }
    }

    private static String tag(String localName, String qName) {
        if (localName != null && !localName.isEmpty()) {
            return localName;
        }
        int colon = qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }

    private String cellText() {
        if ("inlineStr".equals(cellType) && inlineSeen) {
            return inlineText.toString();
        }
        String raw = value.toString();
        if ("s".equals(cellType)) {
            if (sharedStrings == null || raw.isEmpty()) {
                return null;
            }
            return sharedStrings.getItemAt(Integer.parseInt(raw.trim())).getString();
        }
        if ("inlineStr".equals(cellType) || "str".equals(cellType) || "e".equals(cellType)) {
            return raw;
        }
        if ("b".equals(cellType)) {
            return "1".equals(raw.trim()) ? "true" : "false";
        }
        if (raw.isEmpty()) {
            return null;
        }
        return numberText(raw.trim());
    }

    private String numberText(String raw) {
        XSSFCellStyle style = styles != null && cellStyle >= 0 && cellStyle < styles.getNumCellStyles()
                ? styles.getStyleAt(cellStyle) : null;
        if (style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())) {
            double serial = Double.parseDouble(raw);
            Date date = DateUtil.getJavaDate(serial);
            String pattern;
            if (serial < 1d) {
                pattern = "HH:mm:ss";
            } else if (serial == Math.floor(serial)) {
                pattern = "yyyy-MM-dd";
            } else {
                pattern = "yyyy-MM-dd HH:mm:ss";
            }
            return new SimpleDateFormat(pattern).format(date);
        }
        try {
            return new BigDecimal(raw).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return raw;
        }
    }
}

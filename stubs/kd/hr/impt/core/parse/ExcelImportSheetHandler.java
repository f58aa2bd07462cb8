// Stand-in for the host platform: general-purpose import sheet handler that callers subclass to receive each row of a sheet.
package kd.hr.impt.core.parse;

/**
 * Subclasses implement handleRow; they may stop after a sheet with setInterrupt(true), or abort
 * the read by throwing from any callback.
 */
public abstract class ExcelImportSheetHandler extends SheetHandler {
}

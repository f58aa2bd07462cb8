// Stand-in for the host platform: one editor covering a start and an end date field.
package kd.bos.form.field;

public class DateRangeEdit extends RangeEdit {
}

// Stand-in for the host platform: one editor covering a start and an end time field.
package kd.bos.form.field;

public class TimeRangeEdit extends RangeEdit {
}

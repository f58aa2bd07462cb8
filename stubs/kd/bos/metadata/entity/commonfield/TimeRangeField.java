// Stand-in for the host platform: a time range field made of a start and an end time property.
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends DateRangeField {
}

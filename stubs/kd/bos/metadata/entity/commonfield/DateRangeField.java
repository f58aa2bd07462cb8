// Stand-in for the host platform: a date range field made of a start and an end date property.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DateRangeField extends Field<Object> {
    private String startDateFieldKey;
    private String endDateFieldKey;

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        startDateFieldKey = (String) desc.get("startDateFieldKey");
        endDateFieldKey = (String) desc.get("endDateFieldKey");
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}

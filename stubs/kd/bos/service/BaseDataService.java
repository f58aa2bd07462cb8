// Stand-in for the host platform: base data control service (which base data records an org may use).
package kd.bos.service;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

public class BaseDataService {

    /** Filter on the base data entity selecting the records the org may use. */
    public QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return DataValidateServiceHelper.getBaseDataQFilter(entityNumber, Collections.singletonList(orgId), true);
    }
}

// Stand-in for the host platform: HR query field (single base data picked through a query entity).
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

public class QueryProp extends BasedataProp implements IQueryProp {
}

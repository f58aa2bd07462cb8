// Stand-in for the host platform: HR multi query field (several base data picked through a query entity).
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.MulBasedataProp;

public class MulQueryProp extends MulBasedataProp implements IQueryProp {
}

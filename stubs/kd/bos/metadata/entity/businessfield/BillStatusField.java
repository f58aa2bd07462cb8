// Stand-in for the host platform: bill status field design metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BillStatusField extends Field<Object> {
}

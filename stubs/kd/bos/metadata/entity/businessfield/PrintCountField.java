// Stand-in for the host platform: print count field design metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class PrintCountField extends Field<Object> {
}

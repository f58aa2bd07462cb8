// Stand-in for the host platform: modifier field design metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class ModifierField extends Field<Object> {
}

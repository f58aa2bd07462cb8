// Stand-in for the host platform: design-time editor of a field; its key is the field key.
package kd.bos.metadata.form.control;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
}

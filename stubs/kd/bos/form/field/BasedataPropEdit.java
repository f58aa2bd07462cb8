// Stand-in for the host platform: read-only editor showing an attribute of another base data field.
package kd.bos.form.field;

public class BasedataPropEdit extends FieldEdit {
}

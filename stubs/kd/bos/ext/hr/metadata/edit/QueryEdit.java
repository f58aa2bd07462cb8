// Stand-in for the host platform: editor of a query field (base data chosen through a query).
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class QueryEdit extends BasedataEdit {
}

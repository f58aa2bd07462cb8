// Stand-in for the host platform: the root container of a page holding all its top-level controls.
package kd.bos.form.container;

public class FormRoot extends Container {
}

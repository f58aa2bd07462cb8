// Stand-in for the host platform: design-time group of entry columns under one header.
package kd.bos.metadata.form.control;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.container.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<Container> {
}

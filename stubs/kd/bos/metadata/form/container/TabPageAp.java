// Stand-in for the host platform: design-time page of a tab control.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class TabPageAp extends ContainerAp<Container> {
}

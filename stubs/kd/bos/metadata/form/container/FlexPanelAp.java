// Stand-in for the host platform: design-time flex panel.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class FlexPanelAp extends ContainerAp<Container> {
}

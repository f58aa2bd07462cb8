// Stand-in for the host platform: how a form is shown when opened.
package kd.bos.form;

public enum ShowType {
    NonModal, Modal, InContainer
}

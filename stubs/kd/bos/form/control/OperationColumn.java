// Stand-in for the host platform: a grid or list column of operation links; its items come from the description.
package kd.bos.form.control;

public class OperationColumn extends Control {
}

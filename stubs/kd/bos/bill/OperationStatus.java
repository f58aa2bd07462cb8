// Stand-in for the host platform: whether a page adds, edits or only shows data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}

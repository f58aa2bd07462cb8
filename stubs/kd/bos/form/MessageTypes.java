// Stand-in for the host platform: kind of message box shown.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}

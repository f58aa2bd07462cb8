// Stand-in for the host platform: a control showing a rich-text hint.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    private String content;

    /** Sets the shown (HTML) content. */
    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

// Stand-in for the host platform: a button; may also receive uploaded files.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    public void addUploadListener(UploadListener listener) {
        addUploadListenerInternal(listener);
    }
}

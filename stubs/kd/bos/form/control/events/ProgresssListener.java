// Stand-in for the host platform: polled by a running progress bar.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ProgresssListener extends EventListener {
    void onProgress(ProgressEvent evt);
}

// Stand-in for the host platform: told when files were uploaded to a control.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface UploadListener extends EventListener {
    default void upload(UploadEvent evt) {
    }
}

// Stand-in for the host platform: a panel holding uploaded files; tells upload listeners about new files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        addUploadListenerInternal(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }

    /** Files reaching the panel are listed (url, name, size) before the listeners are told. */
    @Override
    @SuppressWarnings("unchecked")
    public void fireUpload(Object[] urls) {
        for (Object u : urls) {
            Map<String, Object> item = new HashMap<>();
            if (u instanceof Map) {
                item.putAll((Map<String, Object>) u);
            } else {
                String url = String.valueOf(u);
                item.put("url", url);
                item.put("name", url.substring(url.lastIndexOf('/') + 1));
            }
            attachments.add(item);
        }
        super.fireUpload(urls);
    }
}

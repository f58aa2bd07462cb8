// Stand-in for the host platform: a control of a page: key, visibility, enablement, click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Control {
    private String key;
    private IFormView view;
    private String entryKey;
    private boolean visible = true;
    private boolean enable = true;
    private final Map<String, Object> metadata = new HashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Key of the entry the control sits in, or null for a header control. */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public boolean isInvisible() {
        return !visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** Client-side properties pushed to the control (colors, headers, items ...). */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Plays a user click: every listener's beforeClick, then, unless one cancelled, click. */
    public void fireClick() {
        List<ClickListener> listeners = new ArrayList<>(clickListeners);
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : listeners) {
            l.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        EventObject evt = new EventObject(this);
        for (ClickListener l : listeners) {
            l.click(evt);
        }
    }

    protected void addUploadListenerInternal(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** Tells the upload listeners that files arrived at this control. */
    public void fireUpload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
    }
}

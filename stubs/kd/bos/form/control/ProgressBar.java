// Stand-in for the host platform: a progress bar that polls its listeners while started.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One poll of a started bar: each listener may set the new percentage. Returns whether it still runs. */
    public boolean poll() {
        if (!running) {
            return false;
        }
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            ProgressEvent evt = new ProgressEvent(this, percent);
            l.onProgress(evt);
            percent = evt.getProgress();
        }
        return running;
    }
}

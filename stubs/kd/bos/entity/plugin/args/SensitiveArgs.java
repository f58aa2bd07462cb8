// Stand-in for the host platform: arguments of the sensitive-field masking events; names who asks.
package kd.bos.entity.plugin.args;

public class SensitiveArgs {
    private final Object source;

    public SensitiveArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}

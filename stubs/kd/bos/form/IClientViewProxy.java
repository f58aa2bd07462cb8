// Stand-in for the host platform: queue of actions sent to the client page.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}

// Stand-in for the host platform: controller of a page.
package kd.bos.mvc.form;

public interface IFormController {
    /** Lets the page's plug-ins register their listeners (again). */
    void registerListener();
}

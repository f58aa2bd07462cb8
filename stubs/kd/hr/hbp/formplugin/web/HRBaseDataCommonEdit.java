// Stand-in for the host platform: base of HR base data edit plug-ins.
package kd.hr.hbp.formplugin.web;

public class HRBaseDataCommonEdit extends HRDataBaseEdit {
}

// Stand-in for the host platform: class named in the job form info as the click handler of a background import task.
package kd.hr.impt.business;

public class ImportTaskClick {
}

// Stand-in for the host platform: the row type of a tree entry (rows linked by pid).
package kd.bos.entity;

public class TreeEntryType extends EntryType {
}

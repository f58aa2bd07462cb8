// Stand-in for the host platform: the row type of a sub entry (entry inside an entry).
package kd.bos.entity;

public class SubEntryType extends EntryType {
}

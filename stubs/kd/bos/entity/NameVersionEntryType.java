// Stand-in for the host platform: the row type of a name-version entry.
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {
}

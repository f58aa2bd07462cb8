// Stand-in for the host platform: the row type of a link entry (source bill links).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
}

// Stand-in for the host platform: link entry property (source bill links).
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}

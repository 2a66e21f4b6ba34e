// Stand-in for the form platform's EntryProp: an entry, whose fields name it as parent.
package kd.bos.entity.property;

public class EntryProp extends FieldProp {
}

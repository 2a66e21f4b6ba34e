// Stand-in for the form platform's IFieldHandle: a field with a display name.
package kd.bos.entity.property;

public interface IFieldHandle {
    String getDisplayName();
}

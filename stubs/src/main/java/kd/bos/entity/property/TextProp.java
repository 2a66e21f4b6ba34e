// Stand-in for the form platform's TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}

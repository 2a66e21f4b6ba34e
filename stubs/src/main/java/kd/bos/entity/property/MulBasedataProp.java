// Stand-in for the form platform's MulBasedataProp: a field that refers to several base data rows.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
}

// Stand-in for the form platform's BasedataProp: a field that refers to a base data row.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
}

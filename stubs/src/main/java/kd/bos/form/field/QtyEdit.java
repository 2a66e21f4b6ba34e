// Stand-in for the form platform's QtyEdit: a quantity field's control.
package kd.bos.form.field;

public class QtyEdit extends FieldEdit {
}

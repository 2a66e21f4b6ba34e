// Stand-in for the form platform's ComboEdit: a combo field's control.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}

// Stand-in for the form platform's UnitEdit: a unit field's control.
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}

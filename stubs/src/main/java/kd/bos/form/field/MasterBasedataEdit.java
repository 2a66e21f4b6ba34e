// Stand-in for the form platform's MasterBasedataEdit: a master basedata field's control.
package kd.bos.form.field;

public class MasterBasedataEdit extends BasedataEdit {
}

// Stand-in for the form platform's BillShowParameter: how a bill form is shown.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}

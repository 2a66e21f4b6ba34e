// Stand-in for the form platform's ShowType.
package kd.bos.form;

public enum ShowType {
    Modal
}

// Stand-in for the form platform's OperateOption: options of an operation (none are read).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}

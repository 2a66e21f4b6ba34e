// Stand-in for the form platform's OperationResult: success, or the messages that stopped it.
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {
    private final List<IOperateInfo> allErrorOrValidateInfo;

    public OperationResult(List<IOperateInfo> allErrorOrValidateInfo) {
        this.allErrorOrValidateInfo = allErrorOrValidateInfo;
    }

    public boolean isSuccess() {
        return allErrorOrValidateInfo.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }
}

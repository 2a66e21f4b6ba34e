/*
 * Thin wrapper over the platform's assist-unit lookup that always passes true as the last argument
 * and returns the platform's unit id list unchanged.
 */
package kd.bd.sbd.servicehelper;

import java.util.List;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BDServiceHelper {

    /**
     * 物料的辅助计量单位（含基本单位），convertType 为空时取全部换算类型
     */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType) {
        return BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, convertType, true);
    }
}

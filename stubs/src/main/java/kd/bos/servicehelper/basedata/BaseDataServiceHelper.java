// Stand-in for the form platform's BaseDataServiceHelper: org filter and a material's units from stored rows.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /** Base data rows of the org: the stand-in's rows carry the org in createorg. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * The material's units from bd_unitconversion rows (material, unit, converttype) of that
     * conversion type, every type when it is blank; the base unit first when asked.
     */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType, boolean includeBaseUnit) {
        List<Long> units = new ArrayList<>();
        if (includeBaseUnit) {
            units.add(baseUnitId);
        }
        QFilter filter = new QFilter("material", "=", materialId);
        if (StringUtils.isNotBlank(convertType)) {
            filter.and("converttype", "=", convertType);
        }
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_unitconversion", "unit", filter.toArray())) {
            units.add(row.getLong("unit.id"));
        }
        return units;
    }
}

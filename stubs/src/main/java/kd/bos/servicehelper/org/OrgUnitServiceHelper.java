// Stand-in for the form platform's OrgUnitServiceHelper: org relations from stored bos_org_relation rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    /** {"data": [{"orgId": id}, ...]} from rows with fromorg, toorg, fromviewtype and toviewtype. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean toOrg = "toorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(toOrg ? "fromorg" : "toorg", "=", param.getOrgId())
                .and("fromviewtype", "=", param.getFromViewType()).and("toviewtype", "=", param.getToViewType());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_org_relation", "fromorg,toorg", filter.toArray())) {
            data.add(Map.of("orgId", row.getLong(toOrg ? "toorg.id" : "fromorg.id")));
        }
        return Map.of("data", data);
    }
}

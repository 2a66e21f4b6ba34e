// Stand-in for the form platform's permission look-up: orgs from stored perm_userorg rows (user, org, viewtype).
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    /** The orgs the user may use in that view type; the stand-in's rows do not tell apps or entities apart. */
    public static List<Long> getAllPermOrgs(Long userId, String viewType, String appId, String entityNumber) {
        QFilter filter = new QFilter("user", "=", userId).and("viewtype", "=", viewType);
        return Arrays.stream(BusinessDataServiceHelper.load("perm_userorg", "org", filter.toArray()))
                .map(row -> row.getLong("org.id")).collect(Collectors.toList());
    }
}

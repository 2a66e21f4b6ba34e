/*
 * Checks each row of a purchase-info import against two conditions: the row's purchasing org must
 * be one the current user has permission for, and its material must be purchasable and enabled.
 * initImportData fills the instance-level tempCache with the matching material property values and
 * the permitted org ids. beforeImportData then checks each row against that cache and cancels the
 * row with a localized message when either check fails. tempCache is also passed to
 * BillImportHelper when the org is resolved.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.BillImportHelper;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class MaterialPurInfoImportPlugin extends AbstractBasePlugIn {

    // 每次查询的条数
    private final static int batchSize = 2000;
    // 临时缓存
    private Map<String, Object> tempCache = new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // An empty source list returns before any caching, so this call sets neither materialInfo
        // nor hasPermissionOrg.
        if (sourceDataList.isEmpty()) {
            return;
        }
        // 从原始信息，查询可用可采购的物料，保存到临时缓存中
        getCanUseMaterial4Cache(sourceDataList);
        IDataModel model = (IDataModel) e.getSource();
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        // Permitted orgs are fetched only once per plugin instance; later calls reuse the cached
        // list.
        if (hasPermissionOrg == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            Long userId = UserServiceHelper.getCurrentUserId();
            // The list is requested for the current app, this form's entity name and the current
            // user.
            hasPermissionOrg = BillImportHelper.getHasPermissionOrg(appId, model.getDataEntityType().getName(), "02", userId);
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Org permission is checked before purchasability, and either check can cancel the row on
        // its own.
        checkOrgPermission(e);
        checkMaterialIsEnable(e);
    }


    /**
     * 检查组织
     */
    private void checkOrgPermission(BeforeImportDataEventArgs e){
        DynamicObject org = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null, null, tempCache);
        // A row whose org can't be resolved skips the permission check.
        if (org == null) {
            return;
        }
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        if (org != null && !hasPermissionOrg.contains(org.getPkValue())) {
            Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("org"));
            e.setCancel(true);
            // The message shows the row's org value under the property named by importprop, as
            // given in the import.
            String cancelMessage = String.format(ResManager.loadKDString("采购组织【%s】不在用户权限范围内。",
                    "MaterialPurInfoImportPlugin_0", "bd-sbd-formplugin",
                    new Object[0]), propMap.get(propMap.get("importprop")));
            e.setCancelMessages(0, 0, new ArrayList<String>() {
                {
                    add(cancelMessage);
                }
            });
            // Cancelled rows also skip the after-import event.
            e.setFireAfterImportData(false);
        }
    }

    /**
     * 校验物料是否可采购
     */
    private void checkMaterialIsEnable(BeforeImportDataEventArgs e) {
        Set<String> materialSet = (Set<String>) tempCache.get("materialInfo");
        // The masterid value goes through format4ImportAndApi twice, and the material value is
        // read from the second result under the property named by its importprop.
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("masterid"));
        if (propMap != null) {
            Map<?, ?> map = BillImportHelper.format4ImportAndApi(propMap);
            if (map != null) {
                String materialNum = (String) map.get(map.get("importprop"));
                // Values are compared as strings against the set built in getCanUseMaterial4Cache;
                // a value not in the set cancels the row.
                if (!materialSet.contains(materialNum)) {
                    e.setCancel(true);
                    String cancelMessage = String.format(ResManager.loadKDString("物料编码为【%s】的物料不是可采购物料。", "MaterialPurInfoImportPlugin_1",
                            "bd-sbd-formplugin", new Object[0]), materialNum);
                    e.setCancelMessages(0, 0, new ArrayList<String>() {
                        {
                            add(cancelMessage);
                        }
                    });
                    e.setFireAfterImportData(false);
                }
            }
        }

    }


    /**
     * 根据原始信息，查询可用可采购的物料，保存到临时缓存中
     */
    private void getCanUseMaterial4Cache(List<Map<String, Object>> sourceDataList) {
        // Collects the material values from each row's masterid and uses the importprop of the
        // first material found as the property to query for every row. Values already in
        // materialInfo are not queried again, and the set keeps growing across calls.
        List<String> materialNumber = new ArrayList<>();
        String propName = "";
        Set<String> materialSet = (Set<String>) tempCache.get("materialInfo");
        if (materialSet == null) {
            materialSet = new HashSet<>();
            tempCache.put("materialInfo", materialSet);
        }
        for (Map<?, ?> data : sourceDataList) {
            if (data.get("masterid") != null) {
                Map<?, ?> materialMap = BillImportHelper.format4ImportAndApi(data.get("masterid"));
                if (materialMap != null) {
                    if (StringUtils.isBlank(propName)) {
                        propName = (String) materialMap.get("importprop");
                    }
                    String number = (String) materialMap.get(materialMap.get("importprop"));
                    if (!materialSet.contains(number)) {
                        materialNumber.add(number);
                    }
                }
            }
        }
        // Values are queried in partitions of batchSize, and each query keeps only materials that
        // are purchasable, enabled and in status C.
        List<List<Object>> partitionList = BillImportHelper.partition(materialNumber, batchSize);
        for (List<Object> partition : partitionList) {
            QFilter materialFilter1 = new QFilter("enablepur", "=", true);
            QFilter materialFilter2 = new QFilter("status", "=", "C");
            QFilter materialFilter3 = new QFilter("enable", "=", "1");
            QFilter materialFilter4 = new QFilter(propName, "in", partition);
            DynamicObject[] materialInfoArray = BusinessDataServiceHelper.load("bd_material", "masterid," + propName, new QFilter[]{materialFilter1, materialFilter2, materialFilter3, materialFilter4});
            for (DynamicObject materialInfo : materialInfoArray) {
                // The set stores each match's value of the queried property, and
                // checkMaterialIsEnable compares imported values against that set.
                materialSet.add(materialInfo.getString(propName));
            }
        }
    }

}

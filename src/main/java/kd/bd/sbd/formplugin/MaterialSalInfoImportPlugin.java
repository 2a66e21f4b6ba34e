/*
 * Import plugin for material sales info that rejects rows before they are imported when the row's
 * sales org is outside the user's permission or its material is not an audited, enabled, saleable
 * material. initImportData runs for a list of source rows and fills tempCache with the keys of
 * qualifying materials and with the org ids that BillImportHelper.getHasPermissionOrg returns for
 * the current user and app. beforeImportData then checks each row against those cached values, so
 * it relies on initImportData having run first. A rejected row is cancelled with one message, and
 * its after-import event is suppressed.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.BillImportHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description 物料销售信息编辑界面导入插件
 */
public class MaterialSalInfoImportPlugin extends AbstractBasePlugIn {

    /**
     * Number of material keys sent per query, e.g. 4500 new keys are split into 2000, 2000 and
     * 500, giving three loads.
     */
    private static final int batchSize = 2000;

    /**
     * State shared between the batch-level initImportData and the per-row checks, holding
     * "hasPermissionOrg" and "materialInfo", and also handed to
     * BillImportHelper.getBaseDataFromCache.
     */
    private Map<String, Object> tempCache = new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // An empty list returns before either the materials or the permitted orgs are cached.
        if (sourceDataList.isEmpty()) {
            return;
        }
        getCanUseMaterial4Cache(sourceDataList);
        IDataModel model = (IDataModel) e.getSource();
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        // Permitted orgs are fetched only when not yet cached, so later lists reuse the first
        // result.
        if (hasPermissionOrg == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            Long userId = UserServiceHelper.getCurrentUserId();
            hasPermissionOrg = BillImportHelper.getHasPermissionOrg(appId,
                    model.getDataEntityType().getName(), "03", userId);
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        checkOrgPermission(e);
        checkMaterialIsEnable(e);
    }

    /**
     * 校验销售组织权限
     *
     * @param e
     */
    private void checkOrgPermission(BeforeImportDataEventArgs e) {
        // The org is resolved from the row's "org" value, and when nothing resolves the permission
        // check is skipped.
        DynamicObject org = BillImportHelper.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null, null, tempCache);
        if (org == null) {
            return;
        } else {
            List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
            if (org != null && !hasPermissionOrg.contains(org.getPkValue())) {
                // The formatted map names, under "importprop", the property the row used, and the
                // message shows that property's value.
                Map propMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("org"));
                e.setCancel(true);
                String cancelMessage = String.format(ResManager
                                .loadKDString("销售组织【%s】不在用户权限范围内。",
                                        "MaterialSalInfoImportPlugin_0", "bd-sbd-formplugin",
                                        new Object[0]),
                        propMap.get(propMap.get("importprop")));
                e.setCancelMessages(0, 0, new ArrayList<String>() {
                    {
                        add(cancelMessage);
                    }
                });
                // Together with setCancel this keeps the rejected row from reaching the
                // after-import step.
                e.setFireAfterImportData(false);
                return;
            }
        }
    }

    /**
     * 缓存可使用物料
     *
     * @param sourceDataList
     */
    private void getCanUseMaterial4Cache(List<Map<String, Object>> sourceDataList) {
        List<String> materialNumber = new ArrayList<>();
        // propName is taken from the first material that has one and is then used for every row
        // and every query below.
        String propName = "";
        Set<String> materialSet = (Set<String>) tempCache.get("materialInfo");
        if (materialSet == null) {
            materialSet = new HashSet<>();
            tempCache.put("materialInfo", materialSet);
        }
        for (Map<String, Object> data : sourceDataList) {
            if (data.get("masterid") != null) {
                Map materialMap = BillImportHelper.format4ImportAndApi(data.get("masterid"));
                if (materialMap != null) {
                    if (StringUtils.isBlank(propName)) {
                        propName = (String) materialMap.get("importprop");
                    }
                    String number = (String) materialMap.get(materialMap.get("importprop"));
                    // Keys already in the set from an earlier list are not queried again, while a
                    // key that repeats within this list is added once per occurrence.
                    if (!materialSet.contains(number)) {
                        materialNumber.add(number);
                    }
                }
            }
        }
        // Chunks keep each "in" filter to at most batchSize keys.
        List<List<Object>> partitionList = BillImportHelper.partition(materialNumber, batchSize);
        for (List<Object> partition : partitionList) {
            // 可销售物料
            QFilter materialFilter1 = new QFilter("enablesale", "=", true);
            // 已审核
            QFilter materialFilter2 = new QFilter("status", "=", "C");
            // 有效
            QFilter materialFilter3 = new QFilter("enable", "=", "1");
            // 物料编码
            QFilter materialFilter4 = new QFilter(propName, "in", partition);
            // Only saleable, audited, enabled materials are returned, and it is their value of the
            // queried property that goes into the set.
            DynamicObject[] materialInfoArray = BusinessDataServiceHelper.load("bd_material", "masterid," + propName,
                    new QFilter[]{materialFilter1, materialFilter2, materialFilter3, materialFilter4});
            // Only keys of materials that pass all filters enter the set, so any other key stays
            // absent and is rejected later in checkMaterialIsEnable.
            for (DynamicObject materialInfo : materialInfoArray) {
                materialSet.add(materialInfo.getString(propName));
            }
        }
    }

    /**
     * 检查导入物料是否可销售物料
     *
     * @param e
     */
    private void checkMaterialIsEnable(BeforeImportDataEventArgs e) {
        // Set filled by getCanUseMaterial4Cache, and a row without a masterid value skips this
        // check.
        Set<String> materialSet = (Set<String>) tempCache.get("materialInfo");
        Map materialInfo = BillImportHelper.format4ImportAndApi(e.getSourceData().get("masterid"));
        if (materialInfo != null) {
            Map map = BillImportHelper.format4ImportAndApi(materialInfo);
            if (map != null) {
                String materialNum = (String) map.get(map.get("importprop"));
                // E.g. a row whose material key was not returned by the load, because the material
                // is not saleable, audited or enabled or does not exist, is cancelled with a
                // message naming that key.
                if (!materialSet.contains(materialNum)) {
                    e.setCancel(true);
                    String cancelMessage = String.format(ResManager
                                    .loadKDString("物料编码为【%s】的物料不是可销售物料。",
                                            "MaterialSalInfoImportPlugin_1", "bd-sbd-formplugin",
                                            new Object[0]),
                            materialNum);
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
}

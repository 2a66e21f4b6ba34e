/*
 * Manages a form grid named entry that mirrors the plan-scope rows of an msplan_matplanscop record
 * for the current material and creating org. After data binding, fillEntry loads the enabled
 * record, stores its primary key in the page cache and rebuilds the grid. On save or submit,
 * getSaveMatplanscopResult reads that key back, copies the grid values into the record by position
 * and saves it, and the operation is cancelled if that save fails. Lookup (F7) handlers narrow the
 * org, warehouse and location choices, and propertyChanged clears dependent fields in a row when
 * an org or warehouse is emptied.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class MaterialMftPlugin extends MaterialBizInfoPlugin{
    private static final String ENTRY = "entry";
    private static final String MATPLANSCOPID = "matplanscopid";
    private static final String MSPLAN_MATPLANSCOP = "msplan_matplanscop";
    private static final String ENTRY_SUPPLIER_ORG = "entry_supplier_org";
    private static final String ENTRY_SUPPLIER_WAREHOUSE = "entry_supplier_warehouse";
    private static final String ENTRY_SUPPLIER_SHIPPING = "entry_supplier_shipping";
    private static final String ENTRY_IN_STORAGE_ORG ="entry_in_storage_org" ;
    private static final String ENTRY_STORAGE_WAREHOUSE = "entry_storage_warehouse";
    private static final String ENTRY_IN_STORAGE_SHIPPING ="entry_in_storage_shipping" ;

    /**
     * Property paths loaded from msplan_matplanscop by fillEntry; they cover each entrymatplanscop
     * field that setEntryValue reads.
     */
    private static final String SELECTPROPERTIES = "entrymatplanscop.seq,entrymatplanscop.planscope,entrymatplanscop.supplier_org,entrymatplanscop.supplier_warehouse,entrymatplanscop.supplier_shipping,entrymatplanscop.in_storage_org,entrymatplanscop.in_storage_warehouse,entrymatplanscop.in_storage_shipping,entrymatplanscop.start_useing";
    @Override
    protected void setInitializeData(BillShowParameter parameter) {
        super.setInitializeData(parameter);
        // Both custom parameters are optional; a missing one leaves its field at the value the
        // parent initialization gave it.
        Object baseUnitId = parameter.getCustomParam("baseunit");
        if (baseUnitId != null){
            this.getModel().setValue("mftunit",baseUnitId);
        }
        Object materialID = parameter.getCustomParam("materialid");
        if (materialID != null){
            this.getModel().setValue("material",materialID);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these five lookup fields gets its own pre-selection handler;
        // entry_in_storage_org gets none here, so this class adds no filter to its lookup.
        BasedataEdit supplierWarehouse = this.getView().getControl(ENTRY_SUPPLIER_WAREHOUSE);
        supplierWarehouse.addBeforeF7SelectListener(this::supplierWarehouseBeforeF7Select);
        BasedataEdit supplierShipping = this.getView().getControl(ENTRY_SUPPLIER_SHIPPING);
        supplierShipping.addBeforeF7SelectListener(this::supplierShippingBeforeF7Select);
        BasedataEdit storageWarehouse = this.getView().getControl(ENTRY_STORAGE_WAREHOUSE);
        storageWarehouse.addBeforeF7SelectListener(this::storageWarehouseBeforeF7Select);
        BasedataEdit storageShipping = this.getView().getControl(ENTRY_IN_STORAGE_SHIPPING);
        storageShipping.addBeforeF7SelectListener(this::storageShippingBeforeF7Select);
        BasedataEdit supplierOrg = this.getView().getControl(ENTRY_SUPPLIER_ORG);
        supplierOrg.addBeforeF7SelectListener(this::supplierOrgBeforeF7Select);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is read, so its new value and row index drive the
        // clearing.
        Object newObj = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // All four listed keys route to dealFieldIfnull; other properties are ignored here.
        switch (key){
            case ENTRY_SUPPLIER_ORG :
                dealFieldIfnull(key,newObj,rowIndex);
               break;
            case ENTRY_IN_STORAGE_ORG :
                dealFieldIfnull(key,newObj,rowIndex);
                break;
            case ENTRY_SUPPLIER_WAREHOUSE :
                dealFieldIfnull(key,newObj,rowIndex);
                break;
            case ENTRY_STORAGE_WAREHOUSE :
                dealFieldIfnull(key,newObj,rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Cascades a cleared field to the fields that depend on it in the same row: an org clears its
     * warehouse and location, and a warehouse clears its location. The final else branch is
     * reached only for entry_storage_warehouse, since propertyChanged passes no other key. A
     * non-null new value changes nothing, so picking a different org keeps the old warehouse.
     */
    private void dealFieldIfnull(String key,Object newObj,int rowIndex){
        if (newObj == null){
            if (ENTRY_SUPPLIER_ORG.equals(key)){
                this.getModel().setValue(ENTRY_SUPPLIER_WAREHOUSE,null,rowIndex);
                this.getModel().setValue(ENTRY_SUPPLIER_SHIPPING,null,rowIndex);
            }else if(ENTRY_IN_STORAGE_ORG.equals(key)){
                this.getModel().setValue(ENTRY_STORAGE_WAREHOUSE,null,rowIndex);
                this.getModel().setValue(ENTRY_IN_STORAGE_SHIPPING,null,rowIndex);
            }else if (ENTRY_SUPPLIER_WAREHOUSE.equals(key)){
                this.getModel().setValue(ENTRY_SUPPLIER_SHIPPING,null,rowIndex);
            }else {
                this.getModel().setValue(ENTRY_IN_STORAGE_SHIPPING,null,rowIndex);
            }
        }
    }
    /**
     * Limits supplier-org choices to the orgs returned by OrgUnitServiceHelper.getOrgRelation for
     * the form's creating org with the given view types and the toorg direction. The creating org
     * itself is added when bos_org marks it as an inventory org. createorg must be set, since its
     * id is read without a null check.
     */
    private void supplierOrgBeforeF7Select(BeforeF7SelectEvent e){
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        Long createOrgId = createOrg.getLong("id");
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(createOrgId);
        param.setFromViewType("04");
        param.setToViewType("05");
        param.setDirectViewType("toorg");
        Map<String,Object> map = OrgUnitServiceHelper.getOrgRelation(param);
        List<Map<String, Object>> orgRelations = (List<Map<String, Object>>) map.get("data");
        List<Long> orgList = new ArrayList<>(orgRelations.size());
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Single selection is set before the empty-list check, so it applies even when no filter
        // is added.
        showParameter.setMultiSelect(false);
        for (Map<String,Object> orgRelation :orgRelations) {
            Long orgId = (Long) orgRelation.get("orgId");
            orgList.add(orgId);
        }
        // With no related orgs the method returns before adding any filter, so the lookup is left
        // unrestricted and the creating org is not added.
        if (orgList.size() == 0){
            return;
        }
        boolean orgExists = QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("fisinventory", "=", true).and("id","=",createOrgId)});
        if (orgExists){
            orgList.add(createOrgId);
        }
        QFilter qFilter = new QFilter("id", "in", orgList);
        e.addCustomQFilter(qFilter);
    }

    private void supplierWarehouseBeforeF7Select (BeforeF7SelectEvent e){
        // The supplier org is read without a row index; with no org the lookup is cancelled and a
        // notification is shown.
        DynamicObject supplierOrg = (DynamicObject) this.getModel().getValue(ENTRY_SUPPLIER_ORG);
        if (supplierOrg == null){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择供货组织。", "MaterialMftPlugin_0", "bd-sbd-formplugin", new Object[0])));
            e.setCancel(true);
            return;
        }
        // The org's masterid is what setWarehouseFilter compares against im_warehousesetup.org.
        Long masterid = supplierOrg.getLong("masterid");

        setWarehouseFilter(e, masterid);
    }

    /**
     * Receiving-warehouse choices depend on the creating org and the row's plan scope, not on
     * entry_in_storage_org. Only warehouses listed in msplan_planscope_whs for that org's masterid
     * and the plan scope's masterid are offered.
     */
    private void storageWarehouseBeforeF7Select(BeforeF7SelectEvent e){
        DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
        long masterid = createOrg.getLong("masterid");
        Long planScopeValueId = (Long) this.getModel().getValue("entry_planscopeid");
        DynamicObject planScopeValue = BusinessDataServiceHelper.loadSingleFromCache(planScopeValueId, "msplan_planscope");
        // A plan scope that can't be loaded is treated as not yet filled in, and the lookup is
        // cancelled.
        if (planScopeValue != null){
            long planScope = planScopeValue.getLong("masterid");
            DynamicObjectCollection value = QueryServiceHelper.query("msplan_planscope_whs", "warehouse.id", new QFilter[]{new QFilter("createorg", "=", masterid).and("planscope","=",planScope)});
            List<Long> msplanPlanscopeWhsList = new ArrayList<>();
            for (DynamicObject msplanPlanscopeWhs : value) {
                msplanPlanscopeWhsList.add(msplanPlanscopeWhs.getLong("warehouse.id"));
            }
            QFilter qFilter = new QFilter("id", "in", msplanPlanscopeWhsList);
            e.addCustomQFilter(qFilter);
        }else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先填写计划范围。", "MaterialMftPlugin_1", "bd-sbd-formplugin", new Object[0])));
            e.setCancel(true);
        }
    }

    /**
     * Builds the list of warehouse ids whose im_warehousesetup row belongs to the given org and
     * matches the fixed initstatus, startstatus and enable values, then restricts the lookup to
     * those ids. The four conditions are joined with and into one filter.
     */
    private void setWarehouseFilter(BeforeF7SelectEvent e,Long masterid){
        QFilter qFilter1 = new QFilter("initstatus", "=", "B");
        QFilter qFilter2 = new QFilter("startstatus", "=", "B");
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        QFilter qFilter4 = new QFilter("org", "=", masterid);

        DynamicObjectCollection value = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{qFilter1.and(qFilter2).and(qFilter3).and(qFilter4)});
        List<Long> imWareHouseSetupList = new ArrayList<>();
        for (DynamicObject imWarehousesetup : value) {
            imWareHouseSetupList.add(imWarehousesetup.getLong("warehouse.id"));
        }
        QFilter qFilter = new QFilter("id", "in", imWareHouseSetupList);
        e.addCustomQFilter(qFilter);
    }

    /**
     * The supply-side location lookup needs a supply warehouse first; that warehouse's masterid
     * goes to setShippingFilter.
     */
    private void supplierShippingBeforeF7Select (BeforeF7SelectEvent e){
        DynamicObject supplierWarehouse = (DynamicObject) this.getModel().getValue(ENTRY_SUPPLIER_WAREHOUSE);
        if (supplierWarehouse == null){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择供货仓库。", "MaterialMftPlugin_2", "bd-sbd-formplugin", new Object[0])));
            e.setCancel(true);
            return;
        }
        Long masterid = supplierWarehouse.getLong("masterid");

        setShippingFilter(e, masterid);
    }
    /**
     * Works the same way as the supply side, but for the receiving warehouse and location fields.
     */
    private void storageShippingBeforeF7Select(BeforeF7SelectEvent e){
        DynamicObject storageWarehouse = (DynamicObject) this.getModel().getValue(ENTRY_STORAGE_WAREHOUSE);
        if (storageWarehouse == null){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择入库仓库。", "MaterialMftPlugin_3", "bd-sbd-formplugin", new Object[0])));
            e.setCancel(true);
            return;
        }
        Long masterid = storageWarehouse.getLong("masterid");

        setShippingFilter(e,masterid);
    }

    /**
     * Queries the bd_warehouse record whose id equals the given value and reads
     * entryentity.location, which gives one result row per location entry; the lookup is then
     * limited to those location ids. For a warehouse with three location entries, the query yields
     * three rows and the filter holds three ids.
     */
    private void setShippingFilter(BeforeF7SelectEvent e,Long masterid){
        QFilter qFilter = new QFilter("id", "=", masterid);
        DynamicObjectCollection value = QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter[]{qFilter});
        List<Long> locationList = new ArrayList<>();
        for (DynamicObject bdWarehouse : value) {
            locationList.add(bdWarehouse.getLong("entryentity.location"));
        }
        QFilter qFilter1 = new QFilter("id", "in", locationList);
        e.addCustomQFilter(qFilter1);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid is rebuilt from stored data each time data is bound.
        this.fillEntry();
    }
    /**
     * Loads the single enabled msplan_matplanscop record for the current material id and creating
     * org, reading only the SELECTPROPERTIES fields. With no material id or no matching record
     * nothing changes: the grid stays as it is and the page cache keeps whatever key it held
     * before.
     */
    private void fillEntry(){
        Long createorgid = (Long)this.getModel().getValue("createorg_id");
        Long materialId = (Long)this.getModel().getValue("id");
        if (materialId != null) {
            List<QFilter> qfilters = new ArrayList<>(3);
            qfilters.add(new QFilter("material.id", "=", materialId));
            qfilters.add(new QFilter("createorg.id", "=", createorgid));
            qfilters.add(new QFilter("enable", "=", '1'));
            DynamicObject matplanscop = BusinessDataServiceHelper.loadSingle(MSPLAN_MATPLANSCOP, SELECTPROPERTIES, qfilters.toArray(new QFilter[0]));
            if (matplanscop != null) {
                this.setEntryValue(matplanscop);
            }
        }
    }

    private void setEntryValue(DynamicObject matplanscop){
        // The key is cached even when the record has no rows, so getSaveMatplanscopResult will
        // still load and save the record.
        this.getPageCache().put(MATPLANSCOPID, matplanscop.getPkValue().toString());
        DynamicObjectCollection collections = matplanscop.getDynamicObjectCollection("entrymatplanscop");
        if (!collections.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Existing rows are deleted and the new ones created in bulk between beginInit and
            // endInit, and updateView then redraws the grid.
            model.beginInit();
            model.deleteEntryData("entry");
            // The addField order fixes the column order; each addRow array below must list its
            // values in the same order.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("seq", new Object[0]);
            vs.addField("entry_planscope_name", new Object[0]);
            vs.addField("entry_planscopeid", new Object[0]);
            vs.addField("entry_supplier_org", new Object[0]);
            vs.addField("entry_supplier_warehouse", new Object[0]);
            vs.addField("entry_supplier_shipping", new Object[0]);
            vs.addField("entry_in_storage_org", new Object[0]);
            vs.addField("entry_storage_warehouse", new Object[0]);
            vs.addField("entry_in_storage_shipping", new Object[0]);
            vs.addField("entry_is_used", new Object[0]);
            // seq restarts at 1 and rises by one per stored row, whatever seq the stored rows
            // carried.
            int seq = 1;
            for (DynamicObject collection : collections) {
                vs.addRow(new Object[]{
                        seq++,//序号
                        collection.getString("planscope.name"),//计划范围
                        collection.getLong("planscope.id"),//计划范围id
                        collection.getLong("supplier_org.id"),//供货组织
                        collection.getLong("supplier_warehouse.id"),//供货仓库
                        collection.getLong("supplier_shipping.id"),//供货库位
                        collection.getLong("in_storage_org.id"),//入库组织
                        collection.getLong("in_storage_warehouse.id"),//入库仓库
                        collection.getLong("in_storage_shipping.id"),//入库库位
                        collection.getBoolean("start_useing")//启用

                });
            }
            model.batchCreateNewEntryRow("entry", vs);
            model.endInit();
            this.getView().updateView("entry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate oper = (FormOperate)args.getSource();
        String operateKey = oper.getOperateKey();
        // Only save and submit sync the linked record; other operations pass through unchanged.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            String msg = this.getSaveMatplanscopResult();
            // A non-empty message means the linked save failed, so the form operation is
            // cancelled.
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
            // fillEntry runs whether or not the sync succeeded and reloads the grid from the
            // stored record; after a failure, this replaces the user's unsaved grid edits with the
            // stored values.
            this.fillEntry();
        }
    }

    /**
     * Returns null when nothing is cached, the cached record is gone or the save succeeds. Otherwise
     * it returns the localized failure message.
     */
    private String getSaveMatplanscopResult() {
        // The key literal equals MATPLANSCOPID, the key setEntryValue wrote.
        String obj = this.getPageCache().get("matplanscopid");
        if (obj != null) {
            DynamicObject matplanscop = BusinessDataServiceHelper.loadSingle(Long.valueOf(obj),MSPLAN_MATPLANSCOP);
            if (matplanscop != null) {
                DynamicObjectCollection collections = matplanscop.getDynamicObjectCollection("entrymatplanscop");
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
                // Grid rows are copied onto stored rows by position only when the two counts match
                // and are non-zero. For example, with 3 stored rows and 3 grid rows, grid row i
                // goes into stored row i with seq i+1; with 3 stored rows and 2 grid rows nothing
                // is copied. The plan scope itself is never copied back.
                if (!collections.isEmpty() && entrys.size() == collections.size()) {
                    for(int i = 0; i < collections.size(); ++i) {
                        DynamicObject entryDyn = collections.get(i);
                        entryDyn.set("seq", i + 1);
                        entryDyn.set("supplier_org", entrys.get(i).get("entry_supplier_org"));
                        entryDyn.set("supplier_warehouse", entrys.get(i).get("entry_supplier_warehouse"));
                        entryDyn.set("supplier_shipping", entrys.get(i).get("entry_supplier_shipping"));
                        entryDyn.set("in_storage_org", entrys.get(i).get("entry_in_storage_org"));
                        entryDyn.set("in_storage_warehouse", entrys.get(i).get("entry_storage_warehouse"));
                        entryDyn.set("in_storage_shipping", entrys.get(i).get("entry_in_storage_shipping"));
                        entryDyn.set("start_useing", entrys.get(i).get("entry_is_used"));
                    }
                }
                // The record is saved even when no rows were copied.
                OperationResult result = SaveServiceHelper.saveOperate(MSPLAN_MATPLANSCOP, new DynamicObject[]{matplanscop}, OperateOption.create());
                if (!result.isSuccess()) {
                    // Each error or validation message is joined with line breaks into the
                    // localized failure text.
                    String errMsg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
                    return String.format(ResManager.loadKDString("物料与计划范围关系表同步修改失败：\n%s", "MaterialMftPlugin_4", "bd-sbd-formplugin", new Object[0]), errMsg);
                }
            }
        }
        return null;
    }

}

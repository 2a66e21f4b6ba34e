/*
 * Form plugin for a material's purchase-info page that narrows F7 pick lists and keeps dependent
 * fields consistent while the user edits. registerListener attaches this plugin to the before-F7
 * events of the material control and both unit controls. beforeF7Select then appends filters to
 * the list being opened. Materials must be purchasable, enabled, audited, not of the excluded
 * configproperties value and in the base-data scope of the creating org. Units are limited to ids
 * that BDServiceHelper.getAssistMUListResult returns for the chosen material and its base unit.
 * propertyChanged sends material and control-flag changes to helpers that fill or clear units and
 * reset the tolerance fields, and afterBindData copies a loaded masterid into material without
 * leaving the page marked dirty.
 */
package kd.bd.sbd.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.sbd.enums.StatusEnum;
import kd.bd.sbd.servicehelper.BDServiceHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料采购信息编辑页插件
 */
public class MaterialPurInfoPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Value of configproperties that the material F7 filter excludes with a "!=" condition.
     */
    private static final String CHARACTERISTIC = "3";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.getModel().getValue("masterid") != null) {
            DynamicObject masterid = (DynamicObject) this.getModel().getValue("masterid");
            // material mirrors the primary key of the selected masterid, and because setValue
            // marks the model as changed, the flag is reset right after.
            this.getModel().setValue("material", masterid.getPkValue());
            // 清掉数据改变标识，避免执行属性变更值触发保存
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 注册监听事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 物料F7
        MasterBasedataEdit materialEdit = this.getView().getControl("masterid");
        // All three controls report to this one listener, so beforeF7Select must tell them apart
        // by property name.
        materialEdit.addBeforeF7SelectListener(this);
        // 物料采购单位
        UnitEdit purUnitEdit = this.getView().getControl("purchaseunit");
        purUnitEdit.addBeforeF7SelectListener(this);
        // 物料价格单位
        UnitEdit purPriceUnitEdit = this.getView().getControl("purchasepriceunit");
        purPriceUnitEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 属性值具体更改
     *
     * @param e 属性值更改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, so each change is handled as a single
        // new value.
        Object newValue = changeData[0].getNewValue();
        // Any other property key falls through to the empty default, and only the super call above
        // applies to it.
        switch (key) {
            case "masterid":
                change4material(newValue);
                break;
            case "iscontrolqty":
                change4IsControlQty(newValue);
                break;
            case "iscontrolday":
                change4IsControlDay(newValue);
                break;
            default:
        }
    }

    /**
     * 物料F7设置
     *
     * @param e 执行F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 字段名称
        String fieldKey = e.getProperty().getName();
        // The cast assumes the F7 opens as a list, and filters added to its list filter parameter
        // limit the rows it offers.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case "masterid": //物料
                // 过滤条件
                // 可采购物料
                QFilter purMaterialFilter = new QFilter("enablepur", "=", Boolean.TRUE);
                // 有效
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                // 已审核
                QFilter auditFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                // 特征物料 否
                QFilter configPropertiesFilter = new QFilter("configproperties", "!=", CHARACTERISTIC);
                // createorg may be empty, in which case 0L is passed to getBaseDataFilter instead
                // of an org id.
                DynamicObject applyBillOrg = ((DynamicObject) getModel().getValue("createorg"));
                // 当前申请单组织的物料
                QFilter orgIdFilter = BaseDataServiceHelper
                        .getBaseDataFilter("bd_material", applyBillOrg != null ?
                                Long.parseLong(applyBillOrg.getPkValue().toString()) : 0L);
                // 添加条件
                List<QFilter> list = new ArrayList<>();
                list.add(purMaterialFilter);
                list.add(enableFilter);
                list.add(auditFilter);
                list.add(configPropertiesFilter);
                list.add(orgIdFilter);
                // 追加过滤条件
                showParameter.getListFilterParameter().getQFilters().addAll(list);
                break;
            case "purchaseunit": // 采购单位
                // The unit lookup needs the material and its base unit, so without a material the
                // F7 is cancelled and a tip is shown instead.
                if (getModel().getValue("masterid") == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先录入物料。", "MaterialPurInfoPlugin_0",
                                    "bd-sbd-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                DynamicObject matDO = (DynamicObject) getModel().getValue("masterid");
                DynamicObject baseunitDO = matDO.getDynamicObject("baseunit");
                Long mid = matDO.getLong("id");
                Long buid = baseunitDO.getLong("id");
                // The purchase unit passes "1" as the third argument, while the price unit case
                // below passes an empty string, and this is the only difference between the two
                // branches.
                List<Long> fixconunitlist = BDServiceHelper.getAssistMUListResult(mid, buid, "1");
                // An "in" filter on id restricts the selectable units to exactly the ids returned
                // for this material.
                QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
                showParameter.getListFilterParameter().getQFilters().add(fixconFilter);
                break;
            case "purchasepriceunit": // 价格单位
                if (getModel().getValue("masterid") == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先录入物料。", "MaterialPurInfoPlugin_0",
                                    "bd-sbd-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                DynamicObject matDO2 = (DynamicObject) getModel().getValue("masterid");
                DynamicObject baseunitDO2 = matDO2.getDynamicObject("baseunit");
                Long mid2 = matDO2.getLong("id");
                Long buid2 = baseunitDO2.getLong("id");
                List<Long> fixconunitlist2 = BDServiceHelper.getAssistMUListResult(mid2, buid2, "");
                QFilter fixconFilter2 = new QFilter("id", "in", fixconunitlist2);
                showParameter.getListFilterParameter().getQFilters().add(fixconFilter2);
                break;
            default:
        }
    }

    /**
     * 物料选择值更改
     *
     * @param newValue
     */
    private void change4material(Object newValue) {
        IDataModel bill = this.getModel();
        // Clearing the material clears both unit fields and the mirrored material field together.
        if (newValue == null) {
            bill.setValue("purchaseunit", null);
            bill.setValue("purchasepriceunit", null);
            bill.setValue("material", null);
        } else {
            // 物料
            Long materialid = (Long) ((DynamicObject) newValue).getPkValue();
            bill.setValue("material", materialid);
            // 基本单位
            DynamicObject baseUnit = ((DynamicObject) newValue).getDynamicObject("baseunit");
            // If the material has no base unit, the unit fields keep whatever they held before,
            // e.g. the units of the previously chosen material.
            if (baseUnit != null) {
                Long baseUnitID = (Long) baseUnit.getPkValue();
                bill.setValue("purchaseunit", baseUnitID);
                bill.setValue("purchasepriceunit", baseUnitID);
            }
        }
    }

    /**
     * 采购是否限制到货数量改变时
     *
     * @param newValue
     */
    private void change4IsControlQty(Object newValue) {
        IDataModel bill = this.getModel();
        // Non-Boolean values, null included, are ignored, and only a change to false has an
        // effect: unticking sets receiveratedown and receiverateup to 0, while ticking leaves them
        // unchanged.
        if (newValue instanceof Boolean) {
            boolean IsControlQty = (Boolean) newValue;
            if (!IsControlQty) {
                bill.setValue("receiveratedown", BigDecimal.ZERO);
                bill.setValue("receiverateup", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 采购是否限制到货天数改变时
     *
     * @param newValue
     */
    private void change4IsControlDay(Object newValue) {
        IDataModel bill = this.getModel();
        // Same rule as the quantity flag, but the day limits are reset to the integer 0 rather
        // than BigDecimal.ZERO.
        if (newValue instanceof Boolean) {
            boolean IsControlDay = (Boolean) newValue;
            if (!IsControlDay) {
                bill.setValue("receivedayup", 0);
                bill.setValue("receivedaydown", 0);
            }
        }
    }
}

/*
 * Form plugin for a material's sales-info page that narrows F7 pick lists and keeps dependent
 * fields consistent while the user edits. registerListener attaches this plugin to the before-F7
 * events of the material, sales unit and amount unit controls. beforeF7Select appends filters:
 * materials must be saleable, enabled, audited, not of the excluded configproperties value and in
 * the creating org's base-data scope. Units are restricted to ids that
 * BDServiceHelper.getAssistMUListResult returns for the material and its base unit.
 * propertyChanged sends material changes and the two limit flags to helpers that fill or clear
 * units, reset limits to zero and switch the limit fields' editability.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.sbd.enums.ControlUnitEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bd.sbd.servicehelper.BDServiceHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料销售信息编辑页插件
 */

public class MaterialSalesInfoPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Value of configproperties that the material F7 filter excludes with a "!=" condition.
     */
    private static final String CHARACTERISTIC = "3";

    private static final Log LOG = LogFactory.getLog(MaterialSalesInfoPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.getModel().getValue("masterid") != null) {
            DynamicObject masterid = (DynamicObject) this.getModel().getValue("masterid");
            // material mirrors the primary key of the selected masterid, and the changed flag is
            // reset afterwards so binding alone does not leave the page dirty.
            this.getModel().setValue("material", masterid.getPkValue());
            // 清掉数据改变标识 避免执行属性变更值触发保存
            this.getModel().setDataChanged(false);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 物料F7
        MasterBasedataEdit materialEdit = this.getView().getControl("masterid");
        // All three controls share this listener, so beforeF7Select dispatches on the property
        // name.
        materialEdit.addBeforeF7SelectListener(this);
        // 销售单位
        UnitEdit saleUnitEdit = this.getView().getControl("salesunit");
        saleUnitEdit.addBeforeF7SelectListener(this);
        // 金额单位
        UnitEdit saleValUnitEdit = this.getView().getControl("salesvalunit");
        saleValUnitEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 仅调用父类实现
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 物料 单位
     *
     * @param e 执行F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 字段名称
        String key = e.getProperty().getName();
        // The cast assumes a list F7, whose list filter parameter collects the filters added
        // below.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            case "masterid":
                // 物料
                // 过滤条件
                // 可销售物料
                QFilter saleMaterialFilter = new QFilter("enablesale", "=", Boolean.TRUE);
                // 有效
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                // 已审核
                QFilter auditFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                // 特征物料 否
                QFilter configPropertiesFilter = new QFilter("configproperties", "!=", CHARACTERISTIC);
                // 当前申请单组织
                DynamicObject applyBillOrg = ((DynamicObject) getModel().getValue("createorg"));
                // 当前申请单组织的物料
                QFilter orgIdFilter = BaseDataServiceHelper
                        .getBaseDataFilter("bd_material", applyBillOrg != null ?
                                Long.parseLong(applyBillOrg.getPkValue().toString()) : 0L);
                // 添加条件
                List<QFilter> list = new ArrayList<>();
                // createorg may be empty, and 0L is then passed to getBaseDataFilter in place of
                // an org id.
                list.add(saleMaterialFilter);
                list.add(enableFilter);
                list.add(auditFilter);
                list.add(configPropertiesFilter);
                list.add(orgIdFilter);
                // 追加过滤条件
                showParameter.getListFilterParameter().getQFilters().addAll(list);
                break;
            case "salesunit": // 销售单位
                // Without a material there is no base unit to look up, so the F7 is cancelled and
                // a tip is shown.
                if (getModel().getValue("masterid") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                            "MaterialSalesInfoPlugin_0", "bd-sbd-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                DynamicObject matDO = (DynamicObject) getModel().getValue("masterid");
                DynamicObject baseunitDO = matDO.getDynamicObject("baseunit");
                Long mid = matDO.getLong("id");
                Long buid = baseunitDO.getLong("id");
                // The sales unit passes "1" as the third argument, while the amount unit case
                // below passes an empty string, and this is the only difference between the two
                // branches.
                List<Long> fixconunitlist = BDServiceHelper.getAssistMUListResult(mid, buid, "1");
                QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
                showParameter.getListFilterParameter().getQFilters().add(fixconFilter);
                break;
            case "salesvalunit": // 金额单位
                if (getModel().getValue("masterid") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                            "MaterialSalesInfoPlugin_0", "bd-sbd-formplugin", new Object[0]));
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


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // super.propertyChanged is reached only in the default branch, so the three keys handled
        // here bypass it.
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        // Only the first entry of the change set supplies the new value.
        Object newVal = changeDatas[0].getNewValue();
        switch (key) {
            case "masterid": // 基础物料
                masterIDChanged(newVal);
                break;
            case "iscontrolday": // 销售是否限制交货天数
                isControlDayChanged(newVal);
                break;
            case "iscontrolqty": // 销售是否限制交货数量
                isControlQTYChanged(newVal);
                break;
            default:
                super.propertyChanged(e);
        }


    }

    private void isControlQTYChanged(Object newVal) {
        // Ticking makes the ceiling and floor editable and sets controlunit to the sales-unit
        // value, while unticking zeroes both limits, locks them, locks controlunit and clears it.
        boolean isControlQTY = (Boolean) newVal;
        this.controlChanged(isControlQTY, new String[]{"dlivrateceiling", "dlivratefloor"});
        this.getView().setEnable(isControlQTY, new String[]{"controlunit"});
        IDataModel model = this.getModel();
        if (isControlQTY) {
            model.setValue("controlunit", ControlUnitEnum.SALESUNIT.getValue());
        } else {
            model.setValue("controlunit", null);
        }
    }

    private void isControlDayChanged(Object newVal) {
        // Same enable-and-reset rule as the quantity flag, applied to the advance and delay day
        // fields.
        this.controlChanged((Boolean) newVal, new String[]{"deliveradvdays", "deliverdelaydays"});
    }

    /**
     * 控制字段是否可编辑，不控制时清零
     *
     * @param isControl
     * @param fields
     */
    private void controlChanged(boolean isControl, String[] fields) {
        // Values are zeroed only when the limit is switched off, so switching it on keeps the
        // current numbers, and the editability update below runs in both cases.
        if (!isControl) {
            IDataModel model = this.getModel();
            for (String field : fields) {
                model.setValue(field, 0);
            }
        }
        IFormView view = this.getView();
        view.setEnable(isControl, fields);
    }

    private void masterIDChanged(Object newVal) {
        IDataModel model = this.getModel();
        // Clearing the material clears both unit fields and the mirrored material field together.
        if (newVal == null) { // 基础物料清空
            model.setValue("salesunit", null); //销售单位
            model.setValue("salesvalunit", null);// 相对销售单位
            model.setValue("material", null);
        } else { // 基础物料有值

            // 获取物料
            Long materialid = (Long) ((DynamicObject) newVal).getPkValue();
            model.setValue("material", materialid);
            // 获取物料基本单位
            DynamicObject baseUnit = ((DynamicObject) newVal).getDynamicObject("baseunit");
            // When the material has no base unit, the two unit fields keep their previous values.
            if (baseUnit != null) {
                Long baseUnitID = (Long) baseUnit.getPkValue();
                model.setValue("salesunit", baseUnitID);// 销售单位
                model.setValue("salesvalunit", baseUnitID);// 相对销售单位
            }
        }
    }

}

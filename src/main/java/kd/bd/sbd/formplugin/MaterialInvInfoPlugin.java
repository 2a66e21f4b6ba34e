/*
 * Drives a material's inventory settings form by reacting to field edits, load and bind events, F7
 * lookups, custom events and field postbacks. It toggles required flags, clears or defaults
 * dependent fields, and narrows lookup lists. propertyChanged is the hub: it sends each edited
 * field to a helper, and several helpers share the static ctrls map from a switch field to the
 * field it governs. The shelf-life default helpers must run end-date first, because the start-date
 * default reads the value the end-date step just wrote. getRefMsg's reference check backs both the
 * revert of shelf-life edits and the postback veto on the lot and shelf-life switches.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bd.sbd.enums.EndDateCalTypeEnum;
import kd.bd.sbd.enums.StartDateCalTypeEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialInvInfoPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Event name that customEvent matches, together with the isallowneginv key, before it opens a
     * menu page.
     */
    public static final String EVENT_CUSTOM_SHOWWAREHOUSESETUP = "ShowWareHouseSetup";
    /**
     * Maps each switch field to the quantity or time field it governs. It is filled once in the
     * static block and only read afterwards, by openSwitchSetMustInput and closeSwitchClearsData.
     */
    private static Map<String, String> ctrls = new HashMap<>(4);

    // 是否安全库存告警，最小库存告警，最大库存告警，再订货点告警


    static {
        ctrls.put("ismininvalert", "mininvqty");
        ctrls.put("issaftyinvalert", "saftyinvqty");
        ctrls.put("isreorderpointalert", "reorderpointqty");
        ctrls.put("ismaxinvalert", "maxinvqty");
        // The warning-lead switch is here as well, so closeSwitchClearsData can find warnleadtime
        // through the same lookup the alert switches use.
        ctrls.put("enablewarnlead", "warnleadtime");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Only a BaseShowParameter carries a use organisation, so other show parameters are
        // skipped.
        if (getView() != null && getView().getFormShowParameter() instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
            long useOrgId = baseShowParameter.getUseOrgId();
            // An id of 0 means no organisation was passed, so nothing is cached; for example 100
            // is stored as the string "100".
            if (useOrgId != 0) {
                getPageCache().put("createOrg", useOrgId + "");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change-set entry is read, so each event is handled as a change to a
        // single value.
        Object newObj = e.getChangeSet()[0].getNewValue();
        Object oldObj = e.getChangeSet()[0].getOldValue();
        // The key is lower-cased with an English locale so that the case labels match whatever
        // case the field name has.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "masterid":
                change4material(newObj);
                break;
            case "isreserve":
                change4IsReserve(e);
                break;
            case "enableserial":
                checkInUsed(newObj, "enableserial");
                break;
            case "enablelot":
                checkInUsed(newObj, "enablelot");
                break;
            case "enableshelflifemgr":// 启用保质期管理
                changeShelfLifeMgr(oldObj, newObj);
                break;
            case "ismininvalert":// 是否最小库存告警
            case "issaftyinvalert":// 是否安全库存告警
            case "isreorderpointalert":// 是否再订货点告警
            case "ismaxinvalert":// 是否最大库存告警
                // Alert switches only change whether their quantity field is required; the
                // quantities keep their values when a switch is turned off.
                openSwitchSetMustInput(key.toLowerCase(), newObj);
                break;
            case "enablewarnlead":// 启用预警设置
                closeSwitchClearsData(key.toLowerCase(), newObj);
                break;
            case "caldirection":// 计算方向
                // The required flags depend on the direction, so they are refreshed with the
                // current shelf-life flag before the defaults change.
                setLifeFieldMustInput(getModel().getDataEntity().getBoolean("enableshelflifemgr"));
                // End-date first: setCalStartDateVal reads calculationforenddate. For example,
                // switching to CALSTARTDATE clears the end-date rule here, and the blank value
                // then makes the next call default startdatecaltype to ENDDATEMINUSSHELFLIFE.
                setCalEndDateVal();
                setCalStartDateVal();
                break;
            case "calculationforenddate":// 由起始日计算到期日
                setCalStartDateVal();
                break;
            default:
        }

    }

    /**
     * 保质期计算方式的(算啥)变化时，由起始日计算到期日默认值将随着变化
     */
    private void setCalEndDateVal() {
        // 由起始日计算到期日,保质期计算方向为起始日计算到期日或者同时计算起始和到期日，默认为起始日+保质期
        String calDirection = getModel().getDataEntity().getString("caldirection");
        // Directions that compute the end date get start date plus shelf life, and the two other
        // known directions clear the rule; any other direction value leaves calculationforenddate
        // unchanged.
        if (CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)
                || CalDirectionEnum.CALBOTH.getValue().equals(calDirection)) {
            getModel().setValue("calculationforenddate", EndDateCalTypeEnum.STARTDATEADDSHELFLIFE.getValue());
        } else if ((CalDirectionEnum.CALNONE.getValue().equals(calDirection))
                || CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection)) {
            getModel().setValue("calculationforenddate", null);
        }
    }

    /**
     * 保质期计算方式的(算啥)变化时，由到期日计算起始日默认值将随着变化
     */
    private void setCalStartDateVal() {

        // The end-date rule and the direction together pick the start-date rule. Any combination
        // not matched below, such as CALBOTH with an unlisted end-date rule, leaves
        // startdatecaltype as it is.
        DynamicObject data = this.getModel().getDataEntity();
        String calDirection = data.getString("caldirection");
        String calCulForEndDate = data.getString("calculationforenddate");
        // 当计算方向为同时计算起始和到期日，且由起始日计算到期日为起始日+保质期（或取末日）时，由到期日计算到起始日默认为到期日-保质期
        // 当计算方向为同时计算起始和到期日，且由起始日计算到期日为起始日(或入库日)+保质期-1时，由到期日计算到起始日默认为到期日-保质期+1
        if (CalDirectionEnum.CALBOTH.getValue().equals(calDirection) && (EndDateCalTypeEnum.STARTDATEADDSHELFLIFE.getValue().equals(calCulForEndDate)
                || EndDateCalTypeEnum.STARTDATEADDLASTDAY.getValue().equals(calCulForEndDate))) {
            // Start date plus shelf life, or the last-day variant, is mirrored as end date minus
            // shelf life.
            getModel().setValue("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFE.getValue());
        } else if (CalDirectionEnum.CALBOTH.getValue().equals(calDirection) && EndDateCalTypeEnum.STARTDATEADDSHELFLIFEMINUSONE.getValue().equals(calCulForEndDate)) {
            // The minus-one end-date rule is mirrored by plus one, so the two dates round-trip to
            // the same span.
            getModel().setValue("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFEADDONE.getValue());
        } else if (CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection) && StringUtils.isBlank(calCulForEndDate)) {
            getModel().setValue("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFE.getValue());
        } else if (CalDirectionEnum.CALNONE.getValue().equals(calDirection) || CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)) {
            // Directions that never compute a start date have no start-date rule.
            getModel().setValue("startdatecaltype", null);
        }
    }

    /*
     * （启用安全库存、最小、最大、再订货点告警）的复选框打开时，对应数量字段必录
         */
    private void openSwitchSetMustInput(String lowerCase, Object newObj) {
        // Boolean.valueOf gives true only for the text "true" in any case; for example,
        // issaftyinvalert turned on makes saftyinvqty required.
        Boolean isOpen = Boolean.valueOf(newObj.toString());
        String control = ctrls.get(lowerCase);
        // The cast assumes the mapped control is a quantity field, which holds for the four alert
        // switches routed here.
        QtyEdit qtyEdit = (QtyEdit) getControl(control);
        qtyEdit.setMustInput(isOpen);
    }

    /*
     * 启用预警设置的复选框关闭时，清空对应字段值
     */
    private void closeSwitchClearsData(String lowerCase, Object newObj) {
        // A blank new value counts as switched off, so clearing the checkbox also clears the
        // mapped field.
        Boolean isOpen = false;
        if(StringUtils.isNotBlank(newObj)){
            isOpen = Boolean.valueOf(newObj.toString());
        }
        if (!isOpen) {
            String control = ctrls.get(lowerCase);
            // For enablewarnlead the mapped field is warnleadtime.
            getModel().setValue(control, null);
        }
    }

    /**
     * 1. 启用保质期管理的值变化时，如果资料已存在引用，不允许修改 2.
     * 当【启用保质期管理】未勾选时，【保质期单位】为可编辑但非必录，当【启用保质期管理】勾选后，【保质期单位】为可编辑且必录
     */
    private void changeShelfLifeMgr(Object oldObj, Object newObj) {
        boolean enableShelfLifeMgr = (Boolean) newObj;
        IDataModel model = getModel();
        Object id = model.getValue("id");
        // An id of null or 0 means an unsaved record, which cannot be referenced yet, so the
        // reference check is skipped.
        if (id != null && !id.equals(0L)) {
            DynamicObject data = model.getDataEntity(true);
            String msg = this.getRefMsg(data);
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                // beginInit/endInit wrap the restore so that writing the old value back is not
                // handled as a fresh user change, and the view is refreshed by hand afterwards.
                model.beginInit();
                model.setValue("enableshelflifemgr", oldObj);
                model.endInit();
                getView().updateView("enableshelflifemgr");
                // Returning here leaves every dependent shelf-life field untouched, because the
                // switch itself has been reverted.
                return;
            }
        }

        // 启用保质期管理值变化后，对保质期相关字段值，是否必录进行处理
        setLifeFieldMustInput(enableShelfLifeMgr);

        // 启用保质期管理值变化后，关联保质期相关字段值，将随之清空
        if (!enableShelfLifeMgr) {
            // Turning management off wipes every shelf-life setting, so stale rules are not kept
            // on a material that no longer tracks shelf life.
            model.setValue("shelflifeunit", null);// 保质期单位
            model.setValue("shelflife", null);// 保质期
            model.setValue("calculationforenddate", null);// 由起始日计算到期日
            model.setValue("leadtimeunit", null);// 前置期单位
            model.setValue("dateofoverdueforin", null);// 入库过期天数
            model.setValue("dateofoverdueforout", null);// 出库过期天数
            model.setValue("warnleadtime", null);// 过期预警时间
            model.setValue("enablewarnlead", null);// 启用预警设置
            model.setValue("caldirection", null);// 计算方向
            model.setValue("startdatecaltype", null);// 由到期日计算起始日
        }
        // 启用保质期管理中且计算方向为空的情况下，默认为同时计算起始和到期日
        if (enableShelfLifeMgr && StringUtils.isBlank(model.getValue("caldirection"))) {
            // Turning management on with no direction yet picks CALBOTH, the direction under which
            // both date rules become required.
            model.setValue("caldirection", CalDirectionEnum.CALBOTH.getValue());
        }
    }

    /**
     * 启用保质期管理值变化后，保质期相关字段值，是否必录进行处理 1. 启用保质期管理，保质期单位，必填 2.
     * 启用保质期管理，由起始日计算到期日，保质时计算方向为起始日计算到期日或者同时计算起始和到期日时，必填
     * 3. 启用保质期管理，前置期单位，必填 4.启用保质期管理,计算方向(保质期计算方向)，必填 5.
     * 启用保质期管理,由到期日计算起始日，保质时计算方向为到期日计算起始日或者同时计算起始和到期日时，必填
     */
    private void setLifeFieldMustInput(boolean enableShelfLifeMgr) {
        ComboEdit shelflifeUnit = (ComboEdit) getControl("shelflifeunit");
        ComboEdit calculationForEndDate = (ComboEdit) getControl("calculationforenddate");
        ComboEdit leadTimeUnit = (ComboEdit) getControl("leadtimeunit");
        ComboEdit calDirectionCombo = (ComboEdit) getControl("caldirection");// 保质期计算方向
        ComboEdit startDateCalTypeCombo = (ComboEdit) getControl("startdatecaltype");// 由到期日计算起始日

        DynamicObject materialInvInfo = this.getModel().getDataEntity();
        String calDirection = materialInvInfo.getString("caldirection");

        shelflifeUnit.setMustInput(enableShelfLifeMgr);// 保质期单位，必填
        // Example: management on and direction CALSTARTDATE makes the end-date rule optional and
        // the start-date rule required below; with CALBOTH both are required.
        boolean isEndDateMustInput = enableShelfLifeMgr && ((CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)
                || CalDirectionEnum.CALBOTH.getValue().equals(calDirection)));
        calculationForEndDate.setMustInput(isEndDateMustInput);// 由起始日计算到期日，保质时计算方向为起始日计算到期日或者同时计算起始和到期日时，必填
        leadTimeUnit.setMustInput(enableShelfLifeMgr);// 前置期单位，必填
        calDirectionCombo.setMustInput(enableShelfLifeMgr);// 计算方向，必填
        // 保质时计算方向为同时计算起始和到期日或计算起始日时，由到期日计算起始日，必填
        boolean isStartDateMustInput = enableShelfLifeMgr && (CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection)
                || CalDirectionEnum.CALBOTH.getValue().equals(calDirection));
        startDateCalTypeCombo.setMustInput(isStartDateMustInput);// 由到期日计算起始日，必填
    }

    /**
     * 检查批号、序列号是否已被单据引用
     */
    private void checkInUsed(Object newObj, String type) {
        // Without a creating organisation no reference query can be scoped, so the method returns
        // at once; in that case isoutputrequest is not synced either.
        DynamicObject org = (DynamicObject) getModel().getValue("createorg");
        if (org == null) {
            return;
        }
        DynamicObject masterid = (DynamicObject) getModel().getValue("masterid");
        // Only switching off is checked. Switching on, or no material selected, skips the query.
        if (masterid != null && !Boolean.parseBoolean(newObj.toString())) {
            QFilter filter1 = new QFilter("material", "=", masterid.getPkValue());
            DynamicObject[] objs = null;
            String errorCode = null;
            if ("enablelot".equals(type)) {
                QFilter filter2 = new QFilter("createorg", "=", org.getPkValue());
                // Lot records are matched on material and creating organisation.
                objs = BusinessDataServiceHelper.load("bd_lot", "id", new QFilter[] {filter1, filter2});

                errorCode = ResManager.loadKDString("启用批号已存在引用，不允许关闭。", "MaterialInvInfoPlugin_1",
                        "bd-sbd-formplugin", new Object[0]);
                if (objs != null && objs.length > 0) {
                    getView().showErrorNotification(errorCode);
                    // Writing TRUE back undoes the switch-off whenever at least one lot record
                    // exists for this material and organisation.
                    this.getModel().setValue("enablelot", Boolean.TRUE);
                }
            } else if ("enableserial".equals(type)) {
                // Serial-number records are scoped by the keeping organisation instead of the
                // creating one.
                QFilter filter2 = new QFilter("keeporg", "=", org.getPkValue());
                objs = BusinessDataServiceHelper.load("bd_snmainfile", "id", new QFilter[] {filter1, filter2});

                errorCode = ResManager.loadKDString("启用序列号已存在引用，不允许关闭。", "MaterialInvInfoPlugin_2",
                        "bd-sbd-formplugin", new Object[0]);
                if (objs != null && objs.length > 0) {
                    getView().showErrorNotification(errorCode);
                    this.getModel().setValue("enableserial", Boolean.TRUE);
                }
            }
        }
        // This runs after any revert above, so isoutputrequest follows the final enableserial
        // value.
        if ("enableserial".equals(type)) {
            // Copies enableserial as it now stands into isoutputrequest, and updateView shows it.
            this.getModel().setValue("isoutputrequest", this.getModel().getValue("enableserial"));
            this.getView().updateView("isoutputrequest");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEnable();
        // 初始化启用保质期字段值与保质期相关字段之间的关系
        boolean enableshelflifemgr = (Boolean) getModel().getValue("enableshelflifemgr");
        setLifeFieldMustInput(enableshelflifemgr);

        if (this.getModel().getValue("masterid") != null) {
            DynamicObject masterid = (DynamicObject) this.getModel().getValue("masterid");
            // material mirrors masterid's primary key on open, the same link change4material keeps
            // on edits.
            getModel().setValue("material", masterid.getPkValue());
            // Resetting the dirty flag stops this setup write from making an unedited form look
            // changed.
            getModel().setDataChanged(false);
        }
    }

    private void setEnable() {
        boolean isReserve = this.getModel().getDataEntity().getBoolean("isreserve");
        // Same rule as change4IsReserve, applied at bind time so the lock matches the loaded data.
        this.getView().setEnable(!isReserve, new String[] { "isallowneginv" });
    }

    private void change4IsReserve(PropertyChangedArgs e) {

        boolean isReserve = this.getModel().getDataEntity().getBoolean("isreserve");
        if (isReserve) {
            // Reservation and negative inventory exclude each other, so turning reservation on
            // forces isallowneginv off; turning it off unlocks the field but does not restore its
            // old value.
            this.getModel().setValue("isallowneginv", Boolean.FALSE);
        }
        this.getView().setEnable(!isReserve, new String[] { "isallowneginv" });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MasterBasedataEdit materialEdit = this.getView().getControl("masterid");
        // The plugin listens on masterid and inventoryunit only, and beforeF7Select branches on
        // exactly these two keys.
        materialEdit.addBeforeF7SelectListener(this);
        UnitEdit invUnitEdit = this.getView().getControl("inventoryunit");
        invUnitEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // The cast assumes both lookups open list forms.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("masterid".equals(fieldKey)) {
            QFilter invMaterialFilter = new QFilter("enableinv", "=", Boolean.TRUE);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter auditFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
            List<String> configpropertiesValues = new ArrayList<>();
            configpropertiesValues.add("1");
            configpropertiesValues.add("2");
            // Only materials whose configproperties is 1 or 2 are offered.
            QFilter configproperties = new QFilter("configproperties", "in", configpropertiesValues);
            DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
            // With no creating organisation, 0 is passed to the use-organisation filter.
            Long useOrgId = createOrg != null ? Long.parseLong(createOrg.getPkValue().toString()) : 0L;
            // 基础资料使用组织过滤
            QFilter orgIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", useOrgId);
            // setQFilters replaces any existing list filters with these five.
            showParameter.getListFilterParameter()
                    .setQFilters(Arrays.asList(invMaterialFilter, configproperties, enableFilter, auditFilter, orgIdFilter));
        } else if ("inventoryunit".equals(fieldKey)) {

            // The unit list depends on the material and its base unit, so the lookup is cancelled
            // with a hint while either is missing.
            if (checkFieldValueNull("masterid")) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MaterialInvInfoPlugin_3", "bd-sbd-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            if (checkFieldValueNull("baseunit")) {
                this.getView().showTipNotification(ResManager.loadKDString("请检查当前物料的基本单位是否正确。","MaterialInvInfoPlugin_4", "bd-sbd-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            Long mid = ((DynamicObject) this.getModel().getValue("masterid")).getLong("id");
            Long buid = ((DynamicObject) this.getModel().getValue("baseunit")).getLong("id");
            // The ids returned here become the only unit ids the list accepts.
            List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1", true);
            QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
            // Unlike the material branch, this appends to the list's existing filters instead of
            // replacing them.
            showParameter.getListFilterParameter().getQFilters().add(fixconFilter);
        }
    }

    /**
     * 检查必录字段的值是否为空
     */
    private boolean checkFieldValueNull(String fieldname){
        // Null counts as empty, and so does a data object whose id is 0 or negative; any other
        // non-null value counts as filled.
        Object value = this.getModel().getValue(fieldname);
        if(value != null){
            if(value instanceof DynamicObject){
                DynamicObject doValue = (DynamicObject)value;
                return doValue.getLong("id") <= 0;
            }else{
                return false;
            }
        }
       return true;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (StringUtils.equals(e.getKey(), "isallowneginv")
                && StringUtils.equals(e.getEventName(), EVENT_CUSTOM_SHOWWAREHOUSESETUP)) {
            // The warehouse-setup event opens a menu page chosen by two fixed identifiers.
            OpenPageUtils.openMenu(this.getView(), "/ECXMRIR/OVQ", "=9Q86DR2P+Q");
        }
        // The same event name from either the reservation switch or the reservation period opens a
        // second menu page.
        if ((StringUtils.equals(e.getKey(), "isreserve") || StringUtils.equals(e.getKey(), "reservationperiod"))
                && StringUtils.equals(e.getEventName(), "ShowScmParamList")) {
            OpenPageUtils.openMenu(this.getView(), "1160100948149006336", "05RE3QGF6PC2");

        }
    }

    private void change4material(Object newObj) {
        // Clearing the material clears its units and the mirrored material reference as well.
        if (newObj == null) {
            getModel().setValue("inventoryunit", null);
            getModel().setValue("baseunit", null);
            getModel().setValue("material", null);
        } else {
            DynamicObject mate = (DynamicObject) newObj;
            getModel().setValue("material", mate);
            DynamicObject baseunit = mate.getDynamicObject("baseunit");
            // A material without a base unit leaves both unit fields as they were; otherwise
            // inventory and base units both start at the base unit.
            if (baseunit != null) {
                getModel().setValue("inventoryunit", baseunit.get("id"));
                getModel().setValue("baseunit", baseunit.get("id"));
            }
        }
    }

    private String getRefMsg(DynamicObject data) {
        String resMsg = null;
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // References from these three entities are ignored, so they never block a change.
        checker.getIgnoreRefEntityIds().add("im_lotintrack");
        checker.getIgnoreRefEntityIds().add("im_warehousesetup");
        checker.getIgnoreRefEntityIds().add("im_invstart");
        BaseDataCheckRefrenceResult refrenceResult = checker.checkRef((BasedataEntityType) data.getDataEntityType(),
                data.getPkValue());
        // Returns null when nothing references the record, and callers treat that as no blocking
        // message.
        if (!refrenceResult.isRefence()) {
            return resMsg;
        } else {
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
            String billName = refMainType.getDisplayName().toString();
            // The raw column name is the fallback when no field below matches it.
            String fieldName = refrenceResult.getRefenceKey().getRefCol();
            // 查找引用列对应字段的显示名称
            for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                // Plain fields match when their alias equals the referencing column.
                if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
                    fieldName = ((IFieldHandle)property).getDisplayName().toString();
                    break;
                }

                // Multi-value basedata references are stored under the column fbasedataid, so
                // these match on table alias instead of column.
                if (property instanceof MulBasedataProp && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid") && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(), ((MulBasedataProp)property).getAlias())) {
                    fieldName = ((MulBasedataProp)property).getDisplayName().toString();
                    break;
                }
            }

            // The message fills %1$s with the referencing entity's display name and %2$s with the
            // field name.
            resMsg = String.format(ResManager.loadKDString("存在引用不能修改保质期管理、启用批号管理字段：[%1$s]的字段[%2$s]引用了此资料数据。", "MaterialInvInfoPlugin_15", "bd-sbd-formplugin", new Object[0]), new Object[]{billName, fieldName});
            return resMsg;
        }
    }

    /**
     * 对于【启用批号管理】、【启用保质期管理】，如果已被单据引用，禁止这2个字段的反写
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        // Only postbacks from controls carry a key that can be checked.
        if(!(source instanceof Control)) {
            return;
        }
        Control c = (Control)source;
        final String key = c.getKey();
        if("enableshelflifemgr".equals(key) || "enablelot".equals(key)) {
            IDataModel model = this.getModel();
            Object id = model.getValue("id");
            // Unsaved records cannot be referenced, so their postbacks pass through.
            if(id == null || id.equals(0L)) {
                return;
            }
            DynamicObject data = model.getDataEntity(true);
            String msg = this.getRefMsg(data);
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                Object oldValue = model.getValue(key);
                model.setValue(key, oldValue);
                getView().updateView(key);
                // Cancelling the postback keeps the client's new value out of the model, while the
                // tip explains which entity and field still refer to this material.
                e.setCancel(true);
            }
        }
    }
}

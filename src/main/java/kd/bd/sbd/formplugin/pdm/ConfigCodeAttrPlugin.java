/*
 * Maintains a configuration-code attribute record whose grid "entryentity" lists, per row, a
 * source object, a source field, a value object and a value field. Clicking the valuefield or
 * sourcefield cell opens a modal "botp_selectfield" tree built from entity metadata.
 * closedCallBack then writes the picked key into the selected row, choosing the column by the
 * action id given when the form was opened. propertyChanged keeps the four row columns consistent
 * and checks field types against the header "attrtype". The operation hooks gate save and new-row
 * on attrtype and flip "status" between "A" (editable) and "C".
 */
package kd.bd.sbd.formplugin.pdm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Registered both as the grid's cell-click listener and as the F7 listener of "sourceobject", so
 * every grid click and every source-object lookup passes through this class.
 */
public class ConfigCodeAttrPlugin extends AbstractFormPlugin implements CellClickListener, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Without these registrations cellClick and beforeF7Select would never be called for this
        // form.
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        grid.addCellClickListener(this);

        BasedataEdit sourceObj = getView().getControl("sourceobject");
        sourceObj.addBeforeF7SelectListener(this);
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        IDataModel modle = getModel();
        String sourceFldKey = evt.getFieldKey();
        // A blank or null status stays "", so the value-field picker below opens only when status
        // is exactly "A".
        String status = "";
        Object statusObj = modle.getValue("status");
        if(StringUtils.isNotBlank(statusObj)){
            status = String.valueOf(statusObj);
        }

        //先根据字段valuefield和状态判断是否满足条件，再根据选中行的取值来源对象进行是否是单据或者商品配置的判断，判断通过才出现弹层选择单据字段或商品配置字段
        if("valuefield".equals(sourceFldKey) && "A".equals(status)){
            EntryGrid eg = this.getControl("entryentity");
            // The row is taken from the grid selection, not from evt.getRow(), and only its first
            // entry is used.
            int[] arr = eg.getSelectRows();
            DynamicObject dynamicObject = (DynamicObject)modle.getValue("sourceobject",arr[0]);
            if(dynamicObject == null){
                // Converts the zero-based row index to the one-based number shown to the user,
                // e.g. index 2 gives row 3.
                int seq = arr[0] + 1;
                String cancelMessage = String.format(ResManager.loadKDString("取值来源第【%s】行请先选择来源对象。","ConfigCodeAttrPlugin_3","bd-sbd-formplugin",new Object[0]),seq);
                //不选择来源对象的提示语
                this.getView().showTipNotification(cancelMessage);
                eg.selectRows(arr[0],false);
                return;
            }
            String type = dynamicObject.getString("modeltype");
            // For a bill-form source object the tree is built from the source object itself.
            if("BillFormModel".equals(type)){
                this.dealBillWind(dynamicObject);
            }

            String number = dynamicObject.getString("number");
            // For the product configuration object the tree comes from the row's valueobject
            // instead, which propertyChanged fills from a basedata source field.
            if("pdm_productconfig".equals(number)){
                this.dealConfigWind(arr[0]);
            }
            eg.selectRows(arr[0],false);
        }

        // This part runs whatever the status is, so the source-field picker for product
        // configuration rows opens even after the record is locked.
        int row = evt.getRow();
        Object sourceObj = this.getModel().getValue("sourceobject",row);
        if(sourceObj instanceof  DynamicObject){
            String number = ((DynamicObject) sourceObj).getString("number");
            if(StringUtils.equals("pdm_productconfig",number) && "sourcefield".equals(sourceFldKey)){
                dealSourceField(modle);
            }
        }
    }

    /**
     * Repeats the empty-source-object guard from cellClick before opening the source-field tree
     * for the first selected row.
     */
    private void dealSourceField(IDataModel modle) {
        EntryGrid eg = this.getControl("entryentity");
        int[] arr = eg.getSelectRows();
        DynamicObject dynamicObject = (DynamicObject)modle.getValue("sourceobject",arr[0]);
        if(dynamicObject == null){
            int seq = arr[0] + 1;
            String cancelMessage = String.format(ResManager.loadKDString("取值来源第【%s】行请先选择来源对象。","ConfigCodeAttrPlugin_3","bd-sbd-formplugin",new Object[0]),seq);
            //不选择取值来源的提示语
            this.getView().showTipNotification(cancelMessage);
            eg.selectRows(arr[0],false);
            return;
        }
        this.dealSourceFieldWind(dynamicObject);
        eg.selectRows(arr[0],false);
    }

    /**
     * 打开来源对象层级结构
     * @param dynamicObject
     */
    private void dealSourceFieldWind(DynamicObject dynamicObject) {
        // Unlike getSrcBillNode, this tree is built without a property type taken from attrtype.
        TreeNode srcBillNode = getSourceSrcBillNode(dynamicObject);
        showSourceFieldForm(srcBillNode);
    }

    /**
     * The tree is sent as JSON in the custom parameter "treenodes", and the action id
     * "sourcefield" makes closedCallBack write the result into the sourcefield column.
     */
    private void showSourceFieldForm(TreeNode srcBillNode) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes",nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this,"sourcefield"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开商品属性的field结构
     * @param seq
     */
    private void dealConfigWind(int seq) {
        // seq is a row index; the method returns silently while valueobject is empty, which is the
        // state until a basedata source field has been picked.
        IDataModel modle = getModel();
        DynamicObject dynamicObject = (DynamicObject)modle.getValue("valueobject",seq);
        if(null == dynamicObject){
            return;
        }
        TreeNode srcBillNode = getSrcBillNode(dynamicObject);
        showSelectFieldForm(srcBillNode);
    }

    /**
     * 弹层显示单据field结构树
     * @param dynamicObject
     */
    private void dealBillWind(DynamicObject dynamicObject) {
        TreeNode srcBillNode = getSrcBillNode(dynamicObject);
        showSelectFieldForm(srcBillNode);
    }

    /**
     * Same modal form as showSourceFieldForm, but with the action id "bd_configcodeattr", which
     * routes the returned key to valuefield.
     */
    private void showSelectFieldForm(TreeNode srcBillNode) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes",nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this,"bd_configcodeattr"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private TreeNode getSrcBillNode(DynamicObject dynamicObject) {

        IDataModel modle = getModel();
        // String.valueOf turns a null attrtype into "null", which matches none of the codes and
        // leaves propType null.
        String attrType = String.valueOf(modle.getValue("attrtype"));
        IDataEntityProperty propType = null;
        // Maps attrtype to the property class passed as the third BillTreeBuildParameter argument:
        // A to TextProp, B to DateTimeProp, C to EntryProp.
        if("A".equals(attrType)){
            propType = new TextProp();
        }
        if("B".equals(attrType)){
            propType = new DateTimeProp();
        }
        if("C".equals(attrType)){
            propType = new EntryProp();
        }
        String name = dynamicObject.getString("number");
        // The row object's "number" is used as the entity id for the metadata lookup.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(name);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType, null, propType);
        // Including the primary-key field lets the key also be chosen from the tree.
        parameter.setIncludePKField(Boolean.TRUE);
        return EntityParseHelper.buildBillTreeNodes(parameter);
    }

    /**
     * 获取来源对象tree结构
     * @param dynamicObject
     * @return
     */
    private TreeNode getSourceSrcBillNode(DynamicObject dynamicObject) {

        String name = dynamicObject.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(name);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        parameter.setIncludePKField(Boolean.TRUE);
        return EntityParseHelper.buildBillTreeNodes(parameter);
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return value, as when the picker is closed without a choice, leaves the row
        // unchanged.
        super.closedCallBack(evt);
        String action = evt.getActionId();

        if("bd_configcodeattr".equals(action)){
            Object returnData = evt.getReturnData();
            if(null !=  returnData){
                EntryGrid eg = this.getControl("entryentity");
                // The result goes to the row selected when the picker closes, so it relies on the
                // selection made when the cell was clicked.
                int[] arr = eg.getSelectRows();
                getModel().setValue("valuefield",returnData,arr[0]);
            }
        }

        if("sourcefield".equals(action)){
            Object returnData = evt.getReturnData();
            if(null !=  returnData){
                EntryGrid eg = this.getControl("entryentity");
                int[] arr = eg.getSelectRows();
                getModel().setValue("sourcefield",returnData,arr[0]);
            }
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate obj = (AbstractOperate) args.getSource();
        String key = obj.getOperateKey();

        if ("save".equals(key)) {
            String attrtype = getModel().getValue("attrtype").toString();
            Set<String> arrStr = new HashSet<>();
            // A, B and C are the attribute types that draw values from source rows; saving one of
            // them with an empty grid is cancelled.
            arrStr.add("A");
            arrStr.add("B");
            arrStr.add("C");
            int count = getModel().getEntryRowCount("entryentity");

            if (arrStr.contains(attrtype) && count == 0) {
                getView().showTipNotification(ResManager.loadKDString("属性类型为文本/日期/行号，取值来源分录必须有分录行。", "ConfigCodeAttrPlugin_1","bd-sbd-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }

        if ("newentry".equals(key)) {
            String attrtype = String.valueOf(getModel().getValue("attrtype"));
            // For D and E rows cannot be added; propertyChanged also deletes all rows when
            // attrtype changes to D or E, so these types always keep an empty grid.
            if ("D".equals(attrtype) || "E".equals(attrtype) ) {
                getView().showTipNotification(ResManager.loadKDString("属性类型为常量/流水号，无法新增行。", "ConfigCodeAttrPlugin_5","bd-sbd-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Only a successful save locks the record; a failed save leaves status unchanged.
        if ("save".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // A successful save locks the record ("C"), and "modify" reopens it ("A"). Value-field
            // pickers only open while status is "A".
            getModel().setValue("status", "C");
            // Besides the model, the stored record found by number is loaded with just number and
            // status, set to "C" and saved, so the database copy matches the form.
            String number  = getModel().getValue("number").toString();
            QFilter filter = new QFilter("number","=",number);
            QFilter[] arr = new QFilter[]{filter};
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bd_configcodeattr","number,status",arr);
            obj.set("status","C");
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
        if ("modify".equals(key)) {
            getModel().setValue("status", "A");
        }
        // Runs after every operation and clears the changed flag of "status", so the status values
        // set by this plugin do not mark the form as modified.
        getModel().getDataEntity().getDataEntityState().setBizChanged((
                getModel().getDataEntityType().getProperty("status")).getOrdinal(),false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String proName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();
        // An event without change data is ignored.
        if (changeDatas == null || changeDatas.length == 0) {
            return;
        }
        // Only the first change is handled, so a change set covering several rows acts on the
        // first row only.
        ChangeData changeData = changeDatas[0];
        Object newobj = changeData.getNewValue();

        if ("attrtype".equals(proName)) {
            String attrType = String.valueOf(newobj);
            // Constant and serial-number types use no source rows, so all rows are removed and the
            // grid is refreshed.
            if ("D".equals(attrType) || "E".equals(attrType)) {
                //分录数据全部删除
                getModel().deleteEntryData("entryentity");
                getView().updateView("entryentity");
                return;
            }
        }

        // Row index of the changed cell; it is used only by the row-column branches below.
        int seq = changeData.getRowIndex();
        if ("sourceobject".equals(proName)) {
            // Clearing the source object resets every column that depends on it in the same row.
            if (null == newobj) {
                getModel().setValue("sourcefield", null, seq);
                getModel().setValue("valueobject", null, seq);
                getModel().setValue("valuefield", null, seq);
                return;
            }
            String number = ((DynamicObject) newobj).getString("number");

            // Product configuration rows let the user choose sourcefield and valueobject, so both
            // are enabled and the old value object is cleared.
            if ("pdm_productconfig".equals(number)) {
                getView().setEnable(true, seq, "sourcefield");
                getView().setEnable(true, seq, "valueobject");
                getModel().setValue("valueobject", null, seq);
                getView().updateView("entryentity");
            }

            String type = ((DynamicObject) newobj).getString("modeltype");
            // For a bill form the value object is the source object itself, so it is copied in and
            // locked together with sourcefield, and the earlier field choices are cleared.
            if ("BillFormModel".equals(type)) {
                getView().setEnable(false, seq, "sourcefield");
                getView().setEnable(false, seq, "valueobject");
                getModel().setValue("valueobject", newobj, seq);
                getModel().setValue("sourcefield", null, seq);
                getModel().setValue("valuefield", null, seq);
                getView().updateView("entryentity");
            }
        }


        if ("sourcefield".equals(proName)) {
            // The existing comments cover the clearing; the return skips the type check because
            // there is no field to check.
            if (null == newobj) {
                //选项改变时候，清空valuefield的数据
                getModel().setValue("valuefield", null, seq);
                //清空了sourcefield的数据，若sourceobject对象是pdm_productconfig,valueobject也要清空
                DynamicObject object = (DynamicObject)getModel().getValue("sourceobject", seq);
                if(null != object){
                    String number = object.getString("number");
                    if("pdm_productconfig".equals(number)){
                        getModel().setValue("valueobject", null, seq);
                    }
                }
                return;
            }
            // The picked field key is looked up among all fields of the row's source entity.
            DynamicObject obj = (DynamicObject) getModel().getValue("sourceobject", seq);
            String strName = newobj.toString();
            String number = obj.getString("number");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(number);
            Map<String, IDataEntityProperty> map = entityType.getAllFields();
            // Basedata field: valueobject becomes the referenced entity id, e.g. a field pointing
            // at entity X sets valueobject to X, and valuefield is cleared so it can be picked
            // from X's tree later.
            if (map.get(strName) instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp) map.get(strName);
                String propName = prop.getBaseEntityId();
                getModel().setValue("valueobject", propName, seq);
                getModel().setValue("valuefield", null, seq);
            } else {
                // Plain field: its type must match attrtype, e.g. attrtype "B" with a DateTimeProp
                // field copies the key into valuefield and clears valueobject.
                String attrType = String.valueOf(getModel().getValue("attrtype"));
                if ("A".equals(attrType) && map.get(strName) instanceof TextProp) {
                    getModel().setValue("valuefield", strName, seq);
                    getModel().setValue("valueobject", null, seq);
                    return;
                }
                if ("B".equals(attrType) && map.get(strName) instanceof DateTimeProp) {
                    getModel().setValue("valuefield", strName, seq);
                    getModel().setValue("valueobject", null, seq);
                    return;
                }
                if ("C".equals(attrType) && map.get(strName) instanceof EntryProp) {
                    getModel().setValue("valuefield", strName, seq);
                    getModel().setValue("valueobject", null, seq);
                    return;
                }

                // No match: the one-based row number is shown, e.g. index 0 gives row 1, and the
                // source field is reset.
                String cancelMessage = String.format(ResManager.loadKDString("第【%s】行来源字段类型与属性类型不匹配，重新选择。","ConfigCodeAttrPlugin_6","bd-sbd-formplugin",new Object[0]),seq + 1);
                this.getView().showTipNotification(cancelMessage);
                getModel().setValue("sourcefield", null, seq);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String pName = paramBeforeF7SelectEvent.getProperty().getName();
        // Limits the source-object lookup to ids not already used by any row, the current row
        // included; e.g. rows holding ids 10 and 20 give the filter id not in [10, 20].
        if("sourceobject".equals(pName)){
            List<Object> ids = new ArrayList<>();
            ids = getIds(ids);
            QFilter listFilter = new QFilter("id","not in",ids);
            ListShowParameter showParameter = (ListShowParameter)paramBeforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(listFilter);
        }
    }

    /**
     * Adds to the list passed in and returns that same list; rows with an empty source object add
     * nothing.
     */
    private List<Object> getIds(List<Object> ids) {
        DynamicObjectCollection dataCol = getModel().getEntryEntity("entryentity");
        for (DynamicObject obj : dataCol) {
            if(!ObjectUtils.isEmpty(obj.getDynamicObject("sourceobject"))){
                Object id = obj.getDynamicObject("sourceobject").getPkValue();
                ids.add(id);
            }
        }
        return ids;
    }
}

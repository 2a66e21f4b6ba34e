/*
 * Backs the serial-number master file form. It limits the dimension picker, shows or hides panels
 * depending on the data, checks and defaults imported rows, and fills the movement-track entry
 * with direct SQL when a record loads. Import runs in two phases. initImportData scans the source
 * rows in batches of 250 and tags any row whose inventory org is not an inventory organization
 * with an error key. beforeImportData later cancels each tagged row and fills defaults into the
 * rest. afterLoadData fills moveentry, then the current org, warehouse and location, and clears
 * the dirty flag last so those writes do not count as user edits.
 */
package kd.bd.sbd.formplugin.sn;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 序列号主档插件
 */
public class SnMainFilePlugin extends AbstractBasePlugIn implements IDataModelListener, BeforeF7SelectListener {

    /**
     * 非库存组织
     */
    private static final String EX_TYPE_NOT_INVORG = "error_notinvorg";

    /**
     * 数据库处理最大批量
     */
    private static final Integer DB_HANDLE_MAX_SIZE = 250;

    /**
     * 库存组织
     */
    private static final String INV_ORG = "invorg";

    /**
     * 是否库存组织
     */
    private static final String ISINVENTORY = "fisinventory";

    /**
     * 单据状态
     */
    private static final String BILL_STATUS = "billstatus";

    /**
     * 更多维
     */
    private static final String SNDIMITEM = "sndimitem";

    /**
     * 当前库存组织
     */
    private static final String CURINVORG = "curinvorg";
    /**
     * 当前仓库
     */
    private static final String CURWAREHOUS = "curwarehous";
    /**
     * 当前库位
     */
    private static final String CURLOCATION = "curlocation";

    /**
     * 流转卡需要取的列
     */
    private static String[] COLS = {
            "fbizhappendate",
            "fbllentityid",
            "fbiztypeid",
            "fbillno",
            "fsrcsupplierid",
            "fdescustomerid",
            "fbizdeptid",
            "fkeeporgid",
            "fdeptid",
            "fwarehouseid",
            "flocationid",
            "fbillstatus",
            "fauditdate",
            "fsrcinvorgid",
            "fsrcwarehouseid",
            "fsrclocationid",
            "finlotnum",
            "foutlotnum"
    };


    @Override
    public void registerListener(EventObject e) {
        // Attaches this plugin as the before-F7 listener on the sndimitem field, and as the
        // item-click listener on advcontoolbarap when the form contains that toolbar; the null
        // check covers forms without it.
        super.registerListener(e);
        BasedataEdit snDimEdit = this.getView().getControl(SNDIMITEM);
        snDimEdit.addBeforeF7SelectListener(this); // 注册F7弹框事件
        BasedataEdit snDimItemEdit = this.getControl(SNDIMITEM);
        snDimItemEdit.addBeforeF7SelectListener(this);
        Toolbar toolbar = this.getView().getControl("advcontoolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the sndimitem lookup gets a filter; any other F7 field that reaches here opens
        // unfiltered.
        if (SNDIMITEM.equals(fieldKey)) {
            IDataModel model = this.getModel();
            filterSnDimItem(model, beforeF7SelectEvent);
        }
    }

    /**
     * 更多维过滤
     *
     * @param model               IDataModel
     * @param beforeF7SelectEvent BeforeF7SelectEvent
     */
    private void filterSnDimItem(IDataModel model, BeforeF7SelectEvent beforeF7SelectEvent) {
        // Looks up the dimension numbered SNUMBER; if none exists the method returns before
        // setting a filter, so the picker lists every dimension.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bd_sndimension", "id", new QFilter[]{new QFilter("number", "=", "SNUMBER")});
        if (dynamicObject == null) {
            return;
        }

        // 排除序列号维度及已选维度（避免重复录入）
        DynamicObjectCollection entryList = model.getEntryEntity("sndimentity");
        List<Long> ids = new ArrayList<Long>(entryList.size());
        // Rows with an empty sndimitem are skipped; the dimensions of all other rows are excluded.
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject dimension = (DynamicObject) entryList.get(i).get("sndimitem");
            if (dimension == null) {
                continue;
            } else {
                long id = dimension.getLong("id");
                ids.add(id);
            }
        }
        // Example: SNUMBER has id 10 and the entry rows hold dimensions 3 and 7, so the list is
        // filtered to id != 10 and id not in [3, 7]; with no filled rows the not-in array is
        // empty.
        Long id = (Long) dynamicObject.get("id");
        QFilter filter = new QFilter("id", "!=", id);
        QFilter filter1 = new QFilter("id", "not in", ids.toArray());
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // setFilter replaces the list filter on the show parameter rather than adding to it.
        showParameter.getListFilterParameter().setFilter(filter.and(filter1));
    }

    /**
     * 根据不同参数设置页面显示状态
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long id = this.getModel().getDataEntity().getLong("id");
        // Relation rows linking movement tracks to this serial number; whether any exist decides
        // if the moveentry panel is shown.
        DynamicObject[] isHasTrack = BusinessDataServiceHelper.load(
                "bd_snmovetrack_rel",
                "id",
                new QFilter[]{new QFilter("snmainfileid", "=", id)});
        // Any dimension other than SNUMBER means extra dimensions can be maintained, so advconap
        // is visible only when at least one such dimension exists.
        DynamicObject[] snDim = BusinessDataServiceHelper.load(
                "bd_sndimension", "id",
                new QFilter[]{new QFilter("number", "!=", "SNUMBER")});
        if (snDim == null || snDim.length == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
        }
        if (isHasTrack == null || isHasTrack.length == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"moveentry"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"moveentry"});
        }
    }

    /**
     * 导入时验证
     *
     * @param e 验证参数
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> importDataMaps = e.getSourceDataList();
        int startIndex = 0;
        int importDataCount = importDataMaps.size();
        // Splits the rows into full batches plus a remainder. Example: 620 rows give 2 full
        // batches and a remainder of 120, so the checks cover [0,250), [250,500) and [500,620).
        // With zero rows nothing is checked.
        int dBHandleCount = importDataCount / DB_HANDLE_MAX_SIZE;
        int remainder = importDataCount % DB_HANDLE_MAX_SIZE;
        int endIndex;
        if (dBHandleCount >= 1) {
            for (int i = 1; i <= dBHandleCount; i++) {
                endIndex = DB_HANDLE_MAX_SIZE * i;
                checkImportSNMainFile(importDataMaps, startIndex, endIndex);
                startIndex = endIndex;
            }
        }
        if (remainder > 0) {
            endIndex = remainder + startIndex;
            checkImportSNMainFile(importDataMaps, startIndex, endIndex);
        }
    }

    /**
     * 导入时验证（具体验证）
     *
     * @param importDataMaps 导入数据
     * @param startIndex     开始位置
     * @param endIndex       结束位置
     */
    private void checkImportSNMainFile(List<Map<String, Object>> importDataMaps, int startIndex, int endIndex) {
        QFilter orgFilter = null;
        List<String> orgSelectors = new ArrayList<String>(20);
        Map<String, List<Map<String, Object>>> orgToImptData = new HashMap<String, List<Map<String, Object>>>();
        for (int k = startIndex; k < endIndex; k++) {
            Map<String, Object> importDataMap = importDataMaps.get(k);
            // The serial number is read only to build the error message below.
            String snnumber = (String) importDataMap.get("number");
            Map<String, Object> materialMap = (Map<String, Object>) importDataMap.get("material");
            // A missing material throws, which aborts the whole import rather than only this row.
            if (materialMap == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("序列号为[%1$s]对应的物料编码不能为空", "SnMainFilePlugin_1", "bd-sbd-formplugin", new Object[0]), snnumber));
            }
            Map<String, Object> orgMap = (Map<String, Object>) importDataMap.get("invorg");
            if (orgMap != null) {
                // Rows with an empty or absent invorg skip the organization check entirely.
                if (orgMap.isEmpty()) {
                    continue;
                }
                String orgKey = (String) orgMap.get("number");
                // Rows are grouped by org number so that one bos_org query covers the whole batch;
                // orgSelectors may repeat a number, which the in-filter tolerates.
                if (!orgToImptData.containsKey(orgKey)) {
                    orgToImptData.put(orgKey, new ArrayList<Map<String, Object>>());
                }
                orgToImptData.get(orgKey).add(importDataMap);
                orgSelectors.add(orgKey);
            }
        }

        if (orgSelectors.size() > 0) {
            orgFilter = new QFilter("number", "in", orgSelectors);
            // Loads only number and fisinventory for the referenced orgs. Org numbers that do not
            // exist in bos_org come back with no record, so their rows get no mark here.
            DynamicObject[] bosOrgs = BusinessDataServiceHelper.load("bos_org",
                    "number,fisinventory", orgFilter.toArray());
            for (DynamicObject bosOrg : bosOrgs) {
                String number = bosOrg.getString("number");
                boolean isinventory = bosOrg.getBoolean("fisinventory");
                // Every row that references a non-inventory org gets the error text under
                // EX_TYPE_NOT_INVORG; beforeImportData reads that key to cancel the row.
                if (!isinventory) {
                    List<Map<String, Object>> imptOrgs = orgToImptData.get(number);
                    for (Map<String, Object> orgMap : imptOrgs) {
                        orgMap.put(EX_TYPE_NOT_INVORG, ResManager.loadKDString("库存组织所在列不能导入非库存组织属性的业务单元。", "CheckExMsgNotInvOrg", "bd-sbd-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 导入数据前根据验证结果设置是否继续执行
     *
     * @param e 验证参数
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> importDataMap = e.getSourceData();
        // Any value under the error key, set during initImportData, cancels this row and uses the
        // stored text as the message.
        Object errorNotInvOrg = importDataMap.get(EX_TYPE_NOT_INVORG);
        if (errorNotInvOrg != null) {
            e.setCancel(true);
            e.setCancelMessage(errorNotInvOrg + "");
        } else {
            // Defaults are applied only to rows that passed the org check.
            initSNMainFileData(importDataMap);
        }
    }

    /**
     * 导入数据设置默认值
     *
     * @param importDataMap 导入数据
     */
    private void initSNMainFileData(Map<String, Object> importDataMap) {
        // Flags the record as created by import.
        importDataMap.put("isimport", Boolean.TRUE);
        String snStatus = (String) importDataMap.get("snstatus");
        // A null or empty snstatus is replaced with the code "A"; a status supplied in the file is
        // kept as is.
        if (StringUtils.isEmpty(snStatus)) {
            String snStatusPedingInInv = "A";
            importDataMap.put("snstatus", snStatusPedingInInv);
        }
    }

    /**
     * 加载流转卡分录数据
     *
     * @param e 事件参数
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The record id is appended directly into the SQL text below.
        final Object pkId = this.getModel().getValue("id");
        StringBuilder sql = new StringBuilder();
        // Joins each movement track to its relation row for this serial number. Ordering by
        // relation id makes the entry rows follow the order in which the relations were stored.
        sql.append("select ")
                .append(getSelectors())
                .append(" ")
                .append("from t_bd_snmovetrack tbs")
                .append(" ")
                .append("left join t_bd_snmovetrack_rel tbsr")
                .append(" ")
                .append("on tbs.fid=tbsr.ftrackid")
                .append(" ")
                .append("where tbsr.fsnmainfileid =")
                .append(pkId)
                .append(" ")
                .append("order by tbsr.fid asc");
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql.toString());
        // The entry is cleared and rebuilt only when the query returns rows; otherwise its current
        // rows are left alone.
        if (dataSet.hasNext()) {
            this.getModel().deleteEntryData("moveentry");
            // Counting runs on a copy so that the original dataSet can still be iterated
            // afterwards; the count sets how many moveentry rows are pre-created in one batch.
            DataSet copy = dataSet.copy();
            int size = copy.count("fbillno", false);
            copy.close();
            this.getModel().batchCreateNewEntryRow("moveentry", size);
            Map<String, String> sNMoveTrackToSels = this.getSNMoveTrackToSelectors();
            Map<String, String> billStatusEnToCN = this.getBillStatusENToCN();
            int index = 0;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Each column is written to its moveentry field through the column map, at the
                // same row index as the query row.
                for (String col : COLS) {
                    String sNMoveTrackCol = sNMoveTrackToSels.get(col);
                    Object sNMoveTrackColValue = row.get(col);
                    if (BILL_STATUS.equals(sNMoveTrackCol)) {
                        // Status codes are turned into display text. Example: "C" becomes the
                        // localized 已审核; a code outside A–D maps to null.
                        sNMoveTrackColValue = billStatusEnToCN.get(sNMoveTrackColValue);
                    }
                    this.getModel().setValue(sNMoveTrackCol, sNMoveTrackColValue, index);
                }
                index += 1;
            }
        }
        // Closed whether or not rows were read.
        dataSet.close();
        // Runs after the entry fill so that the header's current location fields are also set
        // before the dirty flag is cleared.
        this.billTopsetValue(this.getModel());
        // Marks the model unchanged so that the values written during load do not count as unsaved
        // edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 新建时设默认值
     *
     * @param e 默认设值参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The login organization is the fallback inventory org.
        long orgId = RequestContext.get().getOrgId();
        IFormView parentView = this.getView()
                .getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // Defaults are set only when the form was opened from a parent page; without one, invorg
        // stays unset.
        if (parentView != null) {
            IPageCache pageCache = (IPageCache) parentView.getService(IPageCache.class);
            String createOrg = pageCache.get("createOrg");
            // An org id cached by the parent page under createOrg takes priority over the login
            // org. Long.valueOf throws if that cached text is not numeric.
            if (createOrg == null || StringUtils.isEmpty(createOrg)) {
                this.getModel().setValue(INV_ORG, orgId);
            } else {
                this.getModel().setValue(INV_ORG, Long.valueOf(createOrg));
            }
        }
    }


    /**
     * 设置当前库存组织、仓库、库位
     *
     * @param model IDataModel
     */
    private void billTopsetValue(IDataModel model) {
        // Requires the record to have a material, because its primary key is read directly.
        DynamicObject material = model.getDataEntity().getDynamicObject("material");
        final Object materialId = material.getPkValue();
        final Object snid = model.getDataEntity().getPkValue();
        StringBuilder sql = new StringBuilder();
        // Joins through ffinalaudittrailid to pick only the relation recorded as the final audit
        // trail, then reads that track's keeper org, warehouse and location.
        sql.append("SELECT t2.fkeeporgid,t2.fwarehouseid,t2.fnowinvaccid,t2.flocationid FROM t_bd_snmainfile t LEFT JOIN T_BD_SNMOVETRACK_REL R")
                .append(" ON t.fid = r.fsnmainfileid and t.ffinalaudittrailid = r.fid")
                .append(" LEFT JOIN t_bd_snmovetrack t2 ON r.ftrackid = t2.fid")
                .append(" where fmaterialid = ")
                .append(materialId)
                .append(" and t.fid = ")
                .append(snid);
        final DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"),
                sql.toString());
        // If several rows match, the last one read wins; if none match, the three current fields
        // keep their values.
        while (dataSet.hasNext()) {
            final Row row = dataSet.next();
            final Long warehous = row.getLong("fwarehouseid");
            final Long location = row.getLong("flocationid");
            final Long bizorg = row.getLong("fkeeporgid");
            model.setValue(CURWAREHOUS, warehous);
            model.setValue(CURLOCATION, location);
            model.setValue(CURINVORG, bizorg);
        }
        dataSet.close();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        // The row index and new value come from the first change only; the SNUMBER dimension
        // branch below walks every change.
        final int index = valueSet[0].getRowIndex();
        final Object newValue = valueSet[0].getNewValue();
        switch (propName) {
            case SNDIMITEM:
                for (int i = 0; i < valueSet.length; i++) {
                    int rowIndex = valueSet[i].getRowIndex();
                    // Changing a row's dimension clears its dimension number, since the old number
                    // belonged to the previous dimension.
                    this.getModel().setValue("sndimnumber", null, rowIndex);
                }
                break;
            case "material":
                // auxpty is enabled exactly when the chosen material uses auxiliary properties;
                // clearing the material leaves the enable state unchanged.
                if (newValue != null) {
                    DynamicObject material = (DynamicObject) newValue;
                    Boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    this.getView().setEnable(isuseauxpty, "auxpty");
                }
                break;
            case "number":
            case "lotnumber":
                // Header fields are normalized on the data entity; the index 0 is ignored on that
                // path.
                relSpace(null, propName, 0);
                break;
            case "sndimnumber":
                // Entry fields are normalized in the row that changed.
                relSpace("sndimentity", propName, index);
                break;
            default:
                break;
        }
    }

    /**
     * 获取流转卡所需的字段
     *
     * @return 字段集合
     */
    private String getSelectors() {
        // Joins COLS in order with commas, for example
        // "fbizhappendate,fbllentityid,...,foutlotnum", so the SELECT list matches the columns
        // read back by name.
        StringBuilder sb = new StringBuilder();
        for (String col : COLS) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(col);
        }
        return sb.toString();
    }

    /**
     * 获取序列号跟流转卡关系表业务状态英转中
     *
     * @return 英转中字段
     */
    private Map<String, String> getBillStatusENToCN() {
        // Maps the four stored status codes A–D to localized labels; the map is rebuilt on every
        // call.
        Map<String, String> billStatusENToCN = new HashMap<String, String>();
        billStatusENToCN.put("A", ResManager.loadKDString("暂存", "SNBillStatusTempoaryCN", "bd-sbd-formplugin", new Object[0]));
        billStatusENToCN.put("B", ResManager.loadKDString("已提交", "SNBillStatusSubmitCN", "bd-sbd-formplugin", new Object[0]));
        billStatusENToCN.put("C", ResManager.loadKDString("已审核", "SNBillStatusAuditCN", "bd-sbd-formplugin", new Object[0]));
        billStatusENToCN.put("D", ResManager.loadKDString("已删除", "SNBillStatusDeleteCN", "bd-sbd-formplugin", new Object[0]));
        return billStatusENToCN;
    }

    /**
     * 获取序列号跟流转卡关系表字段
     *
     * @return 序列号跟流转卡关系表字段
     */
    private Map<String, String> getSNMoveTrackToSelectors() {
        // Maps each column in COLS to its moveentry field; any column added to COLS needs a
        // matching entry here, or it resolves to a null field name.
        Map<String, String> sNMoveTrackToSels = new HashMap<String, String>(16);
        sNMoveTrackToSels.put("fbizhappendate", "biztime");
        sNMoveTrackToSels.put("fbllentityid", "ebillentity");
        sNMoveTrackToSels.put("fbiztypeid", "biztype");
        sNMoveTrackToSels.put("fbillno", "ebillno");
        sNMoveTrackToSels.put("fsrcsupplierid", "supplier");
        sNMoveTrackToSels.put("fdescustomerid", "customer");
        sNMoveTrackToSels.put("fbizdeptid", "bizdept");
        sNMoveTrackToSels.put("fsrcinvorgid", "issueinvenorg");
        sNMoveTrackToSels.put("fsrcwarehouseid", "esrcwarehouse");
        sNMoveTrackToSels.put("fsrclocationid", "esrclocation");
        sNMoveTrackToSels.put("finlotnum", "inlotnum");
        sNMoveTrackToSels.put("foutlotnum", "outlotnum");
        sNMoveTrackToSels.put("fkeeporgid", "bizorg");
        sNMoveTrackToSels.put("fdeptid", "warehousedept");
        sNMoveTrackToSels.put("fwarehouseid", "bizwarehouse");
        sNMoveTrackToSels.put("flocationid", "bizlocation");
        sNMoveTrackToSels.put("fauditdate", "auditdate");
        sNMoveTrackToSels.put("fbillstatus", "billstatus");
        return sNMoveTrackToSels;
    }

    /**
     * 全角空格替换为半角空格并去除首尾空格
     *
     * @param entrykey   分录标识
     * @param currentkey 当前字段
     * @param index      行下标
     */
    private void relSpace(String entrykey, String currentkey, int index) {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject;
        if (entrykey != null) {
            dynamicObject = model.getEntryRowEntity(entrykey, index);
        } else {
            dynamicObject = model.getDataEntity();
        }
        // A null value is left untouched; no write happens.
        String currentValue = dynamicObject.getString(currentkey);
        if (currentValue != null) {
            currentValue = currentValue.replaceAll("\u3000", " ").trim();
            // Writing inside beginInit/endInit keeps the write-back from raising propertyChanged
            // again, which would otherwise re-enter this method.
            model.beginInit();
            if (entrykey != null) {
                model.setValue(currentkey, currentValue, index);
            } else {
                model.setValue(currentkey, currentValue);
            }
            model.endInit();
        }
    }
}

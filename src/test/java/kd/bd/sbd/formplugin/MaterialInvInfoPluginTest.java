/*
 * Scripted tests of the material inventory-info form bd_materialinvinfo. Each test runs the
 * inv.txt setup plus form commands through Scripts.run, then checks that the printed lines appear
 * in order. They cover org hand-over to serial files, the material and unit pickers, reserve
 * versus negative inventory, and serial, lot and shelf-life switches that references guard. They
 * also cover required-field rules, alert quantities, menu events and the cancelling of post-backs.
 */
package kd.bd.sbd.formplugin;

import static kd.bd.sbd.formplugin.Scripts.assertPrints;
import static kd.bd.sbd.formplugin.Scripts.run;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MaterialInvInfoPluginTest {

    /**
     * Tip shown when a referenced record tries to change shelf-life or lot management; two tests
     * expect it.
     */
    private static final String REF_TIP = "tip: 存在引用不能修改保质期管理、启用批号管理字段：[即时库存]的字段[库存信息]引用了此资料数据。";

    @Test
    void useOrgIsCachedAsCreateOrgForSerialFilesOpenedFromThePage() throws IOException {
        // Pages are numbered in the order they open, so the two serial files have parents page1
        // and page3. With useorg=200 the serial file gets 200:ORG2, and without useorg it gets
        // 100:ORG1.
        String out = run("inv.txt", "open bd_materialinvinfo 500 useorg=200", "open bd_snmainfile parent=page1", "show invorg",
                "open bd_materialinvinfo 500", "open bd_snmainfile parent=page3", "show invorg");
        assertPrints(out, "invorg = 200:ORG2", "invorg = 100:ORG1");
    }

    @Test
    void pickingMaterialSetsItsUnitsAndClearingClearsThem() throws IOException {
        // Clearing masterid must clear the material and both units it filled, not just the
        // material.
        String out = run("inv.txt", "open bd_materialinvinfo", "set masterid 1", "show material baseunit inventoryunit",
                "set masterid null", "show material baseunit inventoryunit");
        assertPrints(out, "material = 1:M001", "baseunit = 10:pcs", "inventoryunit = 10:pcs",
                "material = null", "baseunit = null", "inventoryunit = null");
    }

    @Test
    void materialPickerListsInventoryEnabledAuditedMaterialsOfTheCreateOrg() throws IOException {
        // Only M001 and M002 meet the picker's filter in the setup data.
        String out = run("inv.txt", "open bd_materialinvinfo", "set createorg 100", "f7 masterid");
        assertPrints(out, "rows: 1:M001, 2:M002");
    }

    @Test
    void unitPickerNeedsMaterialAndBaseUnitThenListsFixedConversionUnits() throws IOException {
        // Three states are traced. With no material, the picker is cancelled with a tip. Material
        // 3 gives the base-unit tip. Material 1 lists its units 10 and 11.
        String out = run("inv.txt", "open bd_materialinvinfo", "f7 inventoryunit", "set masterid 3", "f7 inventoryunit",
                "set masterid 1", "f7 inventoryunit");
        assertPrints(out, "cancelled", "tip: 请先录入物料。", "cancelled", "tip: 请检查当前物料的基本单位是否正确。",
                "rows: 10:pcs, 11:box");
    }

    @Test
    void reserveTurnsOffAndLocksNegativeInventory() throws IOException {
        // Record 501 opens reserved, so negative inventory is off and locked. Turning reserve off
        // unlocks it, and turning reserve on again forces it back to false and locked.
        String out = run("inv.txt", "open bd_materialinvinfo 501", "show isallowneginv", "set isreserve false",
                "set isallowneginv true", "show isallowneginv", "set isreserve true", "show isallowneginv");
        assertPrints(out, "isallowneginv = false locked", "isallowneginv = true", "isallowneginv = false locked");
    }

    @Test
    void serialNumbersInUseCannotBeSwitchedOff() throws IOException {
        // On 501, switching serial numbers off also clears isoutputrequest. On 500, which has
        // references, the switch is refused and both fields stay true.
        String out = run("inv.txt", "open bd_materialinvinfo 501", "set enableserial false", "show enableserial isoutputrequest",
                "open bd_materialinvinfo 500", "set enableserial false", "show enableserial isoutputrequest");
        assertPrints(out, "enableserial = false", "isoutputrequest = false",
                "error: 启用序列号已存在引用，不允许关闭。", "enableserial = true", "isoutputrequest = true");
    }

    @Test
    void lotNumbersInUseCannotBeSwitchedOff() throws IOException {
        // The lot switch follows the serial rule: 501 can turn it off, while 500 is refused and
        // keeps enablelot true.
        String out = run("inv.txt", "open bd_materialinvinfo 501", "set enablelot true", "set enablelot false", "show enablelot",
                "open bd_materialinvinfo 500", "set enablelot false", "show enablelot");
        assertPrints(out, "enablelot = false", "error: 启用批号已存在引用，不允许关闭。", "enablelot = true");
    }

    @Test
    void shelfLifeManagementRequiresItsFieldsClearsThemAndIsKeptWhenReferenced() throws IOException {
        // Enabling shelf-life management makes both units required and sets caldirection to 3,
        // also required. Disabling it clears all five fields. On referenced record 500, enabling
        // is refused with REF_TIP.
        String out = run("inv.txt", "open bd_materialinvinfo 501", "set enableshelflifemgr true",
                "show shelflifeunit leadtimeunit caldirection", "set shelflife 30", "set enablewarnlead true",
                "set enableshelflifemgr false", "show shelflifeunit leadtimeunit caldirection shelflife enablewarnlead",
                "open bd_materialinvinfo 500", "set enableshelflifemgr true", "show enableshelflifemgr");
        assertPrints(out, "shelflifeunit = null must", "leadtimeunit = null must", "caldirection = 3 must",
                "shelflifeunit = null", "leadtimeunit = null", "caldirection = null", "shelflife = null", "enablewarnlead = false",
                REF_TIP, "enableshelflifemgr = false");
    }

    @Test
    void directionAndEndDateRuleSetDefaultsAndRequiredFlags() throws IOException {
        // Direction 0 requires neither rule. Direction 1 requires only startdatecaltype,
        // defaulting to 1. Direction 2 requires only calculationforenddate, defaulting to 1. Under
        // direction 3, end-date rule 2 gives start type 2 and rule 3 gives start type 1, both
        // required.
        String out = run("inv.txt", "open bd_materialinvinfo 501", "set enableshelflifemgr true",
                "set caldirection 0", "show calculationforenddate startdatecaltype",
                "set caldirection 1", "show calculationforenddate startdatecaltype",
                "set caldirection 2", "show calculationforenddate startdatecaltype",
                "set caldirection 3", "set calculationforenddate 2", "show startdatecaltype",
                "set calculationforenddate 3", "show startdatecaltype");
        assertPrints(out, "calculationforenddate = null", "startdatecaltype = null",
                "calculationforenddate = null", "startdatecaltype = 1 must",
                "calculationforenddate = 1 must", "startdatecaltype = null",
                "startdatecaltype = 2 must", "startdatecaltype = 1 must");
    }

    @Test
    void alertSwitchesRequireTheirQuantitiesAndWarningLeadOffClearsItsTime() throws IOException {
        // Each alert switch makes its quantity required. Turning the minimum alert back off drops
        // that requirement while the other three stay, and turning warning lead off clears
        // warnleadtime.
        String out = run("inv.txt", "open bd_materialinvinfo", "set ismininvalert true", "set issaftyinvalert true",
                "set isreorderpointalert true", "set ismaxinvalert true", "set ismininvalert false",
                "show mininvqty saftyinvqty reorderpointqty maxinvqty",
                "set enablewarnlead true", "set warnleadtime 5", "set enablewarnlead false", "show warnleadtime");
        assertPrints(out, "mininvqty = null", "saftyinvqty = null must", "reorderpointqty = null must", "maxinvqty = null must",
                "warnleadtime = null");
    }

    @Test
    void customEventsOpenTheirMenus() throws IOException {
        // Each custom event name opens a menu form; the expected lines pin the app and menu
        // parameters passed.
        String out = run("inv.txt", "open bd_materialinvinfo", "event isallowneginv ShowWareHouseSetup",
                "event isreserve ShowScmParamList");
        assertPrints(out, "form: menu app=/ECXMRIR/OVQ {menuId==9Q86DR2P+Q}", "form: menu app=1160100948149006336 {menuId=05RE3QGF6PC2}");
    }

    @Test
    void postingBackLotOrShelfLifeOnAReferencedRecordIsCancelled() throws IOException {
        // On referenced record 500, posting back shelf-life or lot changes is cancelled with
        // REF_TIP each time and both values stay as they were. On 501, the lot post-back goes
        // through.
        String out = run("inv.txt", "open bd_materialinvinfo 500", "post enableshelflifemgr true", "post enablelot false",
                "show enableshelflifemgr enablelot", "open bd_materialinvinfo 501", "post enablelot true", "show enablelot");
        assertPrints(out, "cancelled", REF_TIP, "cancelled", REF_TIP, "enableshelflifemgr = false", "enablelot = true",
                "enablelot = true");
    }
}

/*
 * Scripted tests of the configuration code attribute form bd_configcodeattr against cca.txt. They
 * cover the source-object picker, how source object and source field changes lock, fill or clear
 * other row fields, and the field-tree dialogs opened by clicks. They also cover how the attribute
 * type governs whether rows may exist, and the status changes made by save and modify.
 */
package kd.bd.sbd.formplugin.pdm;

import static kd.bd.sbd.formplugin.Scripts.assertPrints;
import static kd.bd.sbd.formplugin.Scripts.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ConfigCodeAttrPluginTest {

    @Test
    void sourceObjectPickerLeavesOutSourcesUsedOnRows() throws IOException {
        // Row 2's picker leaves out the source objects already used on other rows, so only
        // bd_material remains.
        String out = run("cca.txt", "open bd_configcodeattr 900", "f7 sourceobject 2");
        assertPrints(out, "rows: bd_material:bd_material");
    }

    @Test
    void sourceObjectChangeLocksUnlocksOrClearsTheRow() throws IOException {
        // pur_order locks sourcefield and copies itself into a locked valueobject.
        // pdm_productconfig unlocks and clears both. Clearing the source object also clears
        // valuefield.
        String out = run("cca.txt", "open bd_configcodeattr 900", "set sourceobject pur_order 2", "show sourcefield valueobject",
                "set sourceobject pdm_productconfig 2", "show sourcefield valueobject",
                "set valuefield remark 2", "set sourceobject null 2", "show valuefield");
        assertPrints(out, "sourcefield[2] = null locked", "valueobject[2] = pur_order:pur_order locked",
                "sourcefield[2] = null", "valueobject[2] = null", "valuefield[2] = null");
    }

    @Test
    void sourceFieldChangeFillsValueObjectOrValueFieldByItsType() throws IOException {
        // config sets valueobject to bd_material, and remark clears it and copies into valuefield.
        // confdate mismatches the current attribute type, so a tip names row 【2】 (index 1) and
        // clears both fields. After type B, confdate is accepted, type C accepts confentry, and
        // clearing sourcefield clears valuefield.
        String out = run("cca.txt", "open bd_configcodeattr 900", "set sourcefield config 1", "show valueobject",
                "set sourcefield remark 1", "show valueobject valuefield", "set sourcefield confdate 1", "show sourcefield valuefield",
                "set attrtype B", "set sourcefield confdate 1", "show valuefield", "set attrtype C", "set sourcefield confentry 1",
                "show valuefield", "set sourcefield null 1", "show valuefield");
        assertPrints(out, "valueobject[1] = bd_material:bd_material", "valueobject[1] = null", "valuefield[1] = remark",
                "tip: 第【2】行来源字段类型与属性类型不匹配，重新选择。", "sourcefield[1] = null", "valuefield[1] = null",
                "valuefield[1] = confdate", "valuefield[1] = confentry", "valuefield[1] = null");
    }

    @Test
    void valueFieldClickOpensTheFieldTreeOfTheSourceOrValueObject() throws IOException {
        // Row 0 opens the pur_order tree and returning billno fills valuefield. Row 1 opens the
        // bd_material tree. Row 2, with no source object, gives a tip. At status C the click
        // prints nothing, and a new record with a pur_order row opens the same tree.
        String out = run("cca.txt", "open bd_configcodeattr 900", "click valuefield 0", "return billno", "click valuefield 1",
                "click valuefield 2", "show valuefield", "set status C", "click valuefield 0", "show status",
                "open bd_configcodeattr", "set attrtype A", "op newentry entryentity", "set sourceobject pur_order 0", "click valuefield 0");
        String purOrderTree = "form: botp_selectfield {treenodes={\"id\":\"pur_order\",\"text\":\"采购订单\",\"children\":["
                + "{\"id\":\"id\",\"text\":\"id\",\"children\":[]},{\"id\":\"billno\",\"text\":\"单据编号\",\"children\":[]}]}}";
        assertPrints(out, purOrderTree,
                "form: botp_selectfield {treenodes={\"id\":\"bd_material\",\"text\":\"物料\",\"children\":["
                        + "{\"id\":\"id\",\"text\":\"id\",\"children\":[]},{\"id\":\"name\",\"text\":\"名称\",\"children\":[]}]}}",
                "tip: 取值来源第【3】行请先选择来源对象。",
                "valuefield[0] = billno", purOrderTree);
        // Commands echo with "> ", so these two echoes standing next to each other prove the click
        // at status C printed nothing.
        assertTrue(out.contains("> click valuefield 0\n> show status"), out);
    }

    @Test
    void sourceFieldClickOnProductConfigurationOpensItsTree() throws IOException {
        // The product configuration tree lists all its fields; returning remark sets sourcefield
        // and also copies it into valuefield.
        String out = run("cca.txt", "open bd_configcodeattr 900", "click sourcefield 1", "return remark", "show sourcefield valuefield");
        assertPrints(out, "form: botp_selectfield {treenodes={\"id\":\"pdm_productconfig\",\"text\":\"商品配置\",\"children\":["
                        + "{\"id\":\"id\",\"text\":\"id\",\"children\":[]},{\"id\":\"config\",\"text\":\"物料\",\"children\":[]},"
                        + "{\"id\":\"remark\",\"text\":\"备注\",\"children\":[]},{\"id\":\"confdate\",\"text\":\"日期\",\"children\":[]},"
                        + "{\"id\":\"confentry\",\"text\":\"配置明细\",\"children\":[]}]}}",
                "sourcefield[1] = remark",
                "valuefield[1] = remark");
    }

    @Test
    void constantTypesTakeNoRowsAndTextTypesNeedRowsToSave() throws IOException {
        // Type D empties the rows and refuses new ones. Type A refuses to save with no rows. A
        // newly added row starts with sourcefield and valueobject empty.
        String out = run("cca.txt", "open bd_configcodeattr 900", "set sourceobject null 0", "set sourceobject pur_order 0",
                "set attrtype D", "show entryentity", "op newentry entryentity",
                "set attrtype A", "op save", "op newentry entryentity", "show entryentity sourcefield valueobject");
        assertPrints(out, "entryentity = 0 rows", "cancelled", "tip: 属性类型为常量/流水号，无法新增行。",
                "cancelled", "tip: 属性类型为文本/日期/行号，取值来源分录必须有分录行。", "entryentity = 1 rows",
                "sourcefield[0] = null", "valueobject[0] = null");
    }

    @Test
    void saveAuditsTheRecordAndModifyReopensIt() throws IOException {
        // Save sets status C and leaves nothing changed. Modify returns the record to A. A new
        // record of type D fails to save for its empty code and stays at A.
        String out = run("cca.txt", "open bd_configcodeattr 900", "op save", "show status", "open bd_configcodeattr 900",
                "show status", "op modify", "show status", "open bd_configcodeattr", "set attrtype D", "op save", "show status");
        assertPrints(out, "status = C", "changed = false", "status = C", "status = A", "changed = false",
                "error: “编码”不能为空。", "status = A");
    }
}

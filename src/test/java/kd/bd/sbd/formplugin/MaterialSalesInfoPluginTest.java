/*
 * Scripted tests of the sales-info form using the shared pursal.txt setup. They mirror the
 * purchase-info tests with sales units and saleable materials, and check that quantity control
 * also sets and locks the control unit and rate limits.
 */
package kd.bd.sbd.formplugin;

import static kd.bd.sbd.formplugin.Scripts.assertPrints;
import static kd.bd.sbd.formplugin.Scripts.run;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Form bd_materialsalinfo: MaterialSalesInfoPlugin and MaterialSalInfoImportPlugin.
 */
class MaterialSalesInfoPluginTest {

    @Test
    void pickingMaterialSetsItsUnitsAndClearingClearsThem() throws IOException {
        // Clearing masterid clears the material and both sales units it filled.
        String out = run("pursal.txt", "open bd_materialsalinfo", "set masterid 1", "show material salesunit salesvalunit",
                "set masterid null", "show material salesunit salesvalunit");
        assertPrints(out, "material = 1:M001", "salesunit = 10:pcs", "salesvalunit = 10:pcs",
                "material = null", "salesunit = null", "salesvalunit = null");
    }

    @Test
    void materialPickerListsSaleableAuditedMaterialsOfTheCreateOrg() throws IOException {
        // Only M001 passes the saleable-and-audited filter for org 100.
        String out = run("pursal.txt", "open bd_materialsalinfo", "set createorg 100", "f7 masterid");
        assertPrints(out, "rows: 1:M001");
    }

    @Test
    void unitPickersNeedMaterialThenListItsUnits() throws IOException {
        // Without a material the sales-unit picker is cancelled with a tip. With M001,
        // salesvalunit lists one more unit, 12, than salesunit.
        String out = run("pursal.txt", "open bd_materialsalinfo", "f7 salesunit", "set masterid 1",
                "f7 salesunit", "f7 salesvalunit");
        assertPrints(out, "cancelled", "tip: 请先录入物料。", "rows: 10:pcs, 11:box", "rows: 10:pcs, 11:box, 12:kg");
    }

    @Test
    void controlsOffZeroAndLockTheirFieldsAndQuantityControlSetsTheControlUnit() throws IOException {
        // Quantity control off clears controlunit and zeroes and locks both rate limits. Turning
        // it on sets controlunit to "1" and unlocks the ceiling. Day control off zeroes and locks
        // both day fields.
        String out = run("pursal.txt", "open bd_materialsalinfo", "set dlivrateceiling 5", "set iscontrolqty true",
                "set iscontrolqty false", "show controlunit dlivrateceiling dlivratefloor",
                "set iscontrolqty true", "show controlunit dlivrateceiling",
                "set deliveradvdays 3", "set iscontrolday true", "set iscontrolday false", "show deliveradvdays deliverdelaydays");
        assertPrints(out, "controlunit = null locked", "dlivrateceiling = 0 locked", "dlivratefloor = 0 locked",
                "controlunit = 1", "dlivrateceiling = 0", "deliveradvdays = 0 locked", "deliverdelaydays = 0 locked");
    }

    @Test
    void openingSyncsMaterialWithoutMarkingDataChanged() throws IOException {
        // Opening 610 fills material from masterid, yet the runner reports the data as unchanged.
        String out = run("pursal.txt", "open bd_materialsalinfo 610", "show material");
        assertPrints(out, "material = 1:M001", "changed = false");
    }

    @Test
    void importCancelsRowsOfForbiddenOrgsOrNonSaleableMaterials() throws IOException {
        // Rows are cancelled for ORG2, which is outside the user's orgs, and for non-saleable
        // M002. Rows without an org, or matched by name, pass unchanged.
        String out = run("pursal.txt", "import bd_materialsalinfo [{\"org\": {\"number\": \"ORG1\"}, \"masterid\": {\"number\": \"M001\"}},"
                + " {\"org\": {\"number\": \"ORG2\"}, \"masterid\": {\"number\": \"M001\"}},"
                + " {\"org\": {\"number\": \"ORG1\"}, \"masterid\": {\"number\": \"M002\"}}, {\"masterid\": {\"number\": \"M001\"}}]",
                "import bd_materialsalinfo [{\"masterid\": {\"name\": \"Bolt\"}}]");
        assertPrints(out, "row 1: {\"org\":{\"number\":\"ORG1\"},\"masterid\":{\"number\":\"M001\"}}",
                "row 2 cancelled: 销售组织【ORG2】不在用户权限范围内。", "row 3 cancelled: 物料编码为【M002】的物料不是可销售物料。",
                "row 4: {\"masterid\":{\"number\":\"M001\"}}", "row 1: {\"masterid\":{\"name\":\"Bolt\"}}");
    }
}

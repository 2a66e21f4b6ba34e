/*
 * Scripted tests of the purchase-info form using the shared pursal.txt setup. They cover material
 * and unit pickers, quantity and day controls, quiet material sync on open, and import checks.
 * Import rows are cancelled per row for orgs outside the user's permission or materials that
 * cannot be purchased.
 */
package kd.bd.sbd.formplugin;

import static kd.bd.sbd.formplugin.Scripts.assertPrints;
import static kd.bd.sbd.formplugin.Scripts.run;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Form bd_materialpurchaseinfo: MaterialPurInfoPlugin and MaterialPurInfoImportPlugin.
 */
class MaterialPurInfoPluginTest {

    @Test
    void pickingMaterialSetsItsUnitsAndClearingClearsThem() throws IOException {
        // Clearing masterid clears the material and both purchase units it filled.
        String out = run("pursal.txt", "open bd_materialpurchaseinfo", "set masterid 1", "show material purchaseunit purchasepriceunit",
                "set masterid null", "show material purchaseunit purchasepriceunit");
        assertPrints(out, "material = 1:M001", "purchaseunit = 10:pcs", "purchasepriceunit = 10:pcs",
                "material = null", "purchaseunit = null", "purchasepriceunit = null");
    }

    @Test
    void materialPickerListsPurchasableAuditedMaterialsOfTheCreateOrg() throws IOException {
        // Only M001 passes the purchasable-and-audited filter for org 100.
        String out = run("pursal.txt", "open bd_materialpurchaseinfo", "set createorg 100", "f7 masterid");
        assertPrints(out, "rows: 1:M001");
    }

    @Test
    void unitPickersNeedMaterialThenListItsUnits() throws IOException {
        // Without a material the price-unit picker is cancelled with a tip. With M001 the purchase
        // unit lists 10 and 11, while the price unit also lists 12.
        String out = run("pursal.txt", "open bd_materialpurchaseinfo", "f7 purchasepriceunit", "set masterid 1",
                "f7 purchaseunit", "f7 purchasepriceunit");
        assertPrints(out, "cancelled", "tip: 请先录入物料。", "rows: 10:pcs, 11:box", "rows: 10:pcs, 11:box, 12:kg");
    }

    @Test
    void controlsOffResetTheirLimitsToZero() throws IOException {
        // Turning each control off resets both of its limits to 0, including receivedaydown, which
        // was never set.
        String out = run("pursal.txt", "open bd_materialpurchaseinfo", "set receiverateup 5", "set receiveratedown 3",
                "set iscontrolqty true", "set iscontrolqty false", "set receivedayup 2", "set iscontrolday true",
                "set iscontrolday false", "show receiverateup receiveratedown receivedayup receivedaydown");
        assertPrints(out, "receiverateup = 0", "receiveratedown = 0", "receivedayup = 0", "receivedaydown = 0");
    }

    @Test
    void openingSyncsMaterialWithoutMarkingDataChanged() throws IOException {
        // Opening 600 fills material from masterid, yet the runner reports the data as unchanged.
        String out = run("pursal.txt", "open bd_materialpurchaseinfo 600", "show material");
        assertPrints(out, "material = 1:M001", "changed = false");
    }

    @Test
    void importCancelsRowsOfForbiddenOrgsOrNonPurchasableMaterials() throws IOException {
        // Row 1 passes. Row 2's ORG2 is outside the user's orgs. Row 3's M002 cannot be purchased.
        // Row 4 has no org and passes. A second import matching by name passes untouched.
        String out = run("pursal.txt", "import bd_materialpurchaseinfo [{\"org\": {\"number\": \"ORG1\"}, \"masterid\": {\"number\": \"M001\"}},"
                + " {\"org\": {\"number\": \"ORG2\"}, \"masterid\": {\"number\": \"M001\"}},"
                + " {\"org\": {\"number\": \"ORG1\"}, \"masterid\": {\"number\": \"M002\"}}, {\"masterid\": {\"number\": \"M001\"}}]",
                "import bd_materialpurchaseinfo [{\"masterid\": {\"name\": \"Bolt\"}}]");
        assertPrints(out, "row 1: {\"org\":{\"number\":\"ORG1\"},\"masterid\":{\"number\":\"M001\"}}",
                "row 2 cancelled: 采购组织【ORG2】不在用户权限范围内。", "row 3 cancelled: 物料编码为【M002】的物料不是可采购物料。",
                "row 4: {\"masterid\":{\"number\":\"M001\"}}", "row 1: {\"masterid\":{\"name\":\"Bolt\"}}");
    }

    @Test
    void importLooksUpMaterialsBeyondTheFirstPartition() throws IOException {
        // 2001 rows run past the first lookup chunk, so M001 in row 2001 must still be found while
        // row 2000's M002 is cancelled.
        String rows = String.join(",", Collections.nCopies(2000, "{\"masterid\": {\"number\": \"M002\"}}"));
        String out = run("pursal.txt", "import bd_materialpurchaseinfo [" + rows + ", {\"masterid\": {\"number\": \"M001\"}}]");
        assertPrints(out, "row 2000 cancelled: 物料编码为【M002】的物料不是可采购物料。", "row 2001: {\"masterid\":{\"number\":\"M001\"}}");
    }
}

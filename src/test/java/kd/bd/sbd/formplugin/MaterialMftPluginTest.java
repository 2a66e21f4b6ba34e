/*
 * Scripted tests of bd_materialmftinfo against the mft.txt setup. They cover create-time params,
 * the plan-scope entry filled from the enabled relation rows and renumbered, dependent fields
 * cleared within a row, pickers that need an earlier field before they list rows, and saving rows
 * back to the relation table.
 */
package kd.bd.sbd.formplugin;

import static kd.bd.sbd.formplugin.Scripts.assertPrints;
import static kd.bd.sbd.formplugin.Scripts.run;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MaterialMftPluginTest {

    @Test
    void newRecordTakesUnitAndMaterialFromItsParams() throws IOException {
        // The baseunit and materialid page params become mftunit and material on a new record.
        String out = run("mft.txt", "open bd_materialmftinfo baseunit=10 materialid=1", "show mftunit material");
        assertPrints(out, "mftunit = 10:pcs", "material = 1:M001");
    }

    @Test
    void openingFillsTheEntryFromTheEnabledRelationRenumbered() throws IOException {
        // Rows are renumbered from 1. Row 1 has no plan scope, and only row 0 is marked in use.
        String out = run("mft.txt", "open bd_materialmftinfo 500",
                "show seq entry_planscope_name entry_supplier_org entry_in_storage_shipping entry_is_used");
        assertPrints(out, "seq[0] = 1", "seq[1] = 2", "entry_planscope_name[0] = PS1", "entry_planscope_name[1] = null",
                "entry_supplier_org[0] = 101:ORG2", "entry_in_storage_shipping[0] = 42:L3",
                "entry_is_used[0] = true", "entry_is_used[1] = false");
    }

    @Test
    void clearingAnOrgOrWarehouseClearsWhatDependsOnItInTheRow() throws IOException {
        // Clearing a warehouse clears its location but keeps the org. Clearing an org clears its
        // warehouse and the location under it.
        String out = run("mft.txt", "open bd_materialmftinfo 500", "set entry_supplier_warehouse null 0",
                "set entry_storage_warehouse null 0", "show entry_supplier_org entry_supplier_shipping entry_in_storage_shipping",
                "open bd_materialmftinfo 500", "set entry_supplier_org null 0", "set entry_in_storage_org null 0",
                "show entry_supplier_warehouse entry_supplier_shipping entry_storage_warehouse entry_in_storage_shipping");
        assertPrints(out, "entry_supplier_org[0] = 101:ORG2", "entry_supplier_shipping[0] = null", "entry_in_storage_shipping[0] = null",
                "entry_supplier_warehouse[0] = null", "entry_supplier_shipping[0] = null",
                "entry_storage_warehouse[0] = null", "entry_in_storage_shipping[0] = null");
    }

    @Test
    void supplierOrgPickerListsRelatedOrgsAndTheInventoryCreateOrg() throws IOException {
        // Row 0 of 500 lists ORG1 and ORG2, record 501 lists only ORG2, and record 502 lists all
        // four orgs, as the setup data decides.
        String out = run("mft.txt", "open bd_materialmftinfo 500", "f7 entry_supplier_org 0",
                "open bd_materialmftinfo 501", "f7 entry_supplier_org", "open bd_materialmftinfo 502", "f7 entry_supplier_org");
        assertPrints(out, "rows: 100:ORG1, 101:ORG2", "rows: 101:ORG2", "rows: 100:ORG1, 101:ORG2, 102:ORG3, 103:ORG4");
    }

    @Test
    void supplierWarehousePickerNeedsSupplierOrgThenListsItsStartedWarehouses() throws IOException {
        // Row 1 has no supplier org, so its warehouse picker is cancelled with an error; row 0
        // lists only started warehouse W1.
        String out = run("mft.txt", "open bd_materialmftinfo 500", "f7 entry_supplier_warehouse 1", "f7 entry_supplier_warehouse 0");
        assertPrints(out, "cancelled", "error: 请先选择供货组织。", "rows: 30:W1");
    }

    @Test
    void locationPickersNeedAWarehouseThenListItsLocations() throws IOException {
        // Each location picker is checked on a row without its warehouse (cancelled with an error)
        // and on row 0 (that warehouse's locations).
        String out = run("mft.txt", "open bd_materialmftinfo 500", "f7 entry_supplier_shipping 1", "f7 entry_supplier_shipping 0",
                "f7 entry_in_storage_shipping 1", "f7 entry_in_storage_shipping 0");
        assertPrints(out, "cancelled", "error: 请先选择供货仓库。", "rows: 40:L1, 41:L2",
                "cancelled", "error: 请先选择入库仓库。", "rows: 42:L3");
    }

    @Test
    void storageWarehousePickerNeedsPlanScopeThenListsItsWarehousesForTheCreateOrg() throws IOException {
        // Row 1 lacks a plan scope and is refused; row 0 lists W2 for the create org.
        String out = run("mft.txt", "open bd_materialmftinfo 500", "f7 entry_storage_warehouse 1", "f7 entry_storage_warehouse 0");
        assertPrints(out, "cancelled", "error: 请先填写计划范围。", "rows: 31:W2");
    }

    @Test
    void savingWritesRowsBackToTheRelationOrFailsWithItsMessages() throws IOException {
        // Expected in order: a cancellation with the relation-sync failure and empty
        // in-storage-org messages, row 1 showing 101:ORG2, and a reopened 500 keeping location
        // 41:L2.
        String out = run("mft.txt", "open bd_materialmftinfo 500", "set entry_supplier_shipping 41 0", "op save",
                "set entry_in_storage_org null 1", "op submit", "show entry_in_storage_org",
                "open bd_materialmftinfo 500", "show entry_supplier_shipping");
        assertPrints(out, "cancelled", "error: 物料与计划范围关系表同步修改失败：", "“入库组织”不能为空。",
                "entry_in_storage_org[1] = 101:ORG2", "entry_supplier_shipping[0] = 41:L2");
    }
}

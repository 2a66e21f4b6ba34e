/*
 * Scripted tests of the serial-number master file bd_snmainfile against sn.txt. They cover the
 * dimension picker, visibility of the advanced panel and move track, and import rules for
 * inventory orgs, missing materials and defaults. They also cover how the move track and current
 * place are filled on open, the org inherited from a parent page, and edit-time clearing, locking
 * and space normalising.
 */
package kd.bd.sbd.formplugin.sn;

import static kd.bd.sbd.formplugin.Scripts.assertPrints;
import static kd.bd.sbd.formplugin.Scripts.run;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SnMainFilePluginTest {

    /**
     * Message tail for an imported row whose invorg is not an inventory org.
     */
    private static final String NOT_INV_ORG = " cancelled: 库存组织所在列不能导入非库存组织属性的业务单元。";

    @Test
    void dimensionPickerLeavesOutSerialNumberAndChosenDimensions() throws IOException {
        // Row 0's picker leaves out the serial-number dimension and dimensions already chosen,
        // leaving only 3:SIZE.
        String out = run("sn.txt", "open bd_snmainfile 800", "f7 sndimitem 0");
        assertPrints(out, "rows: 3:SIZE");
    }

    @Test
    void advancedPanelNeedsOtherDimensionsAndMoveTrackNeedsTrackRows() throws IOException {
        // Record 801 shows the advanced panel and hides its empty move track, while 800 shows 3
        // track rows. Once dimensions 2 and 3 are renumbered SNUMBER, reopening 800 hides the
        // panel.
        String out = run("sn.txt", "open bd_snmainfile 801", "show advconap moveentry", "open bd_snmainfile 800", "show moveentry",
                "data bd_sndimension {\"id\": 2, \"number\": \"SNUMBER\"}", "data bd_sndimension {\"id\": 3, \"number\": \"SNUMBER\"}",
                "open bd_snmainfile 800", "show advconap");
        assertPrints(out, "advconap", "moveentry = 0 rows hidden", "moveentry = 3 rows", "advconap hidden");
    }

    @Test
    void importCancelsNonInventoryOrgRowsStopsWithoutMaterialAndDefaultsTheRest() throws IOException {
        // The ORG2 row is cancelled. The other rows gain isimport true, and snstatus defaults to A
        // unless given, so B is kept. In the second import, SN14 has no material and the import
        // ends with an error.
        String out = run("sn.txt", "import bd_snmainfile [{\"number\": \"SN9\", \"material\": {}, \"invorg\": {\"number\": \"ORG2\"}},"
                + " {\"number\": \"SN10\", \"material\": {}, \"invorg\": {\"number\": \"ORG1\"}, \"snstatus\": \"B\"}, {\"number\": \"SN11\", \"material\": {}}]",
                "import bd_snmainfile [{\"number\": \"SN13\", \"material\": {}}, {\"number\": \"SN14\"}]");
        assertPrints(out, "row 1" + NOT_INV_ORG,
                "row 2: {\"number\":\"SN10\",\"material\":{},\"invorg\":{\"number\":\"ORG1\"},\"snstatus\":\"B\",\"isimport\":true}",
                "row 3: {\"number\":\"SN11\",\"material\":{},\"isimport\":true,\"snstatus\":\"A\"}",
                "error: 序列号为[SN14]对应的物料编码不能为空");
    }

    @Test
    void importChecksOrgsInEveryWindowOf250Rows() throws IOException {
        String row = "{\"material\": {}, \"invorg\": {\"number\": \"ORG%s\"}}";
        // 249 ORG1 rows are followed by ORG2 at rows 250 and 251, which sit in different 250-row
        // windows; both must be cancelled.
        String rows = String.join(",", Collections.nCopies(249, String.format(row, 1))) + "," + String.format(row, 2) + "," + String.format(row, 2);
        String out = run("sn.txt", "import bd_snmainfile [" + rows + "]");
        assertPrints(out, "row 249: {\"material\":{},\"invorg\":{\"number\":\"ORG1\"},\"isimport\":true,\"snstatus\":\"A\"}",
                "row 250" + NOT_INV_ORG, "row 251" + NOT_INV_ORG);
    }

    @Test
    void openingFillsTheMoveTrackAndTheCurrentPlaceFromTheFinalAuditTrack() throws IOException {
        // Three track rows show their bill numbers, statuses and orgs. The current org, warehouse
        // and location come from the track and leave the data unchanged. Record 801, inserted
        // directly by SQL, shows an empty warehouse.
        String out = run("sn.txt", "open bd_snmainfile 800", "show ebillno billstatus bizorg curinvorg curwarehous curlocation",
                "sql INSERT INTO t_bd_snmainfile VALUES (801, 2, 0)", "open bd_snmainfile 801", "show curwarehous");
        assertPrints(out, "ebillno[0] = PO-1", "ebillno[1] = PO-2", "ebillno[2] = PO-3", "billstatus[0] = 已审核",
                "billstatus[1] = 暂存", "billstatus[2] = null", "bizorg[0] = 100", "bizorg[1] = 200",
                "curinvorg = 100:ORG1", "curwarehous = 30:W1", "curlocation = 40:L1", "changed = false", "curwarehous = null");
    }

    @Test
    void newFileFromAParentPageWithoutCreateOrgTakesTheCurrentOrg() throws IOException {
        // Opened alone, the file has no invorg. Opened from page2, the inventory-info page, it
        // takes 100:ORG1.
        String out = run("sn.txt", "open bd_snmainfile", "show invorg", "open bd_materialinvinfo", "open bd_snmainfile parent=page2",
                "show invorg");
        assertPrints(out, "invorg = null", "invorg = 100:ORG1");
    }

    @Test
    void editsClearDimensionNumbersLockAuxiliaryPropertiesAndNormaliseSpaces() throws IOException {
        String out = run("sn.txt", "open bd_snmainfile 800", "set sndimitem 3 0", "set material 2", "show sndimnumber auxpty",
                "set material 1", "set number \u3000SN\u300001\u3000", "set lotnumber \u3000L1\u3000", "set sndimnumber \u3000R\u3000ED 0",
                "show auxpty number lotnumber sndimnumber");
        assertPrints(out, "sndimnumber[0] = null", "auxpty = null locked", "auxpty = null", "number = SN 01", "lotnumber = L1",
                "sndimnumber[0] = R ED");
    }
}

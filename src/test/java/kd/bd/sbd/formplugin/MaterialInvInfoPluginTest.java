package kd.bd.sbd.formplugin;

import static kd.bd.sbd.formplugin.Scripts.assertPrints;
import static kd.bd.sbd.formplugin.Scripts.run;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MaterialInvInfoPluginTest {

    @Test
    void pickingMaterialSetsItsUnitsAndClearingClearsThem() throws IOException {
        String out = run("inv.txt", "open bd_materialinvinfo", "set masterid 1", "show material baseunit inventoryunit",
                "set masterid null", "show material baseunit inventoryunit");
        assertPrints(out, "material = 1:M001", "baseunit = 10:pcs", "inventoryunit = 10:pcs",
                "material = null", "baseunit = null", "inventoryunit = null");
    }
}

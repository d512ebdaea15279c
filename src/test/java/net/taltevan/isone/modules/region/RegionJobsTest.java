package net.taltevan.isone.modules.region;

import static org.junit.Assert.assertEquals;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.order.ShopFixture;

import org.json.JSONObject;
import org.junit.Test;

/** The region import. */
public class RegionJobsTest {

    // A region path is filed level by level under the site's region root (China); importing it again finds the same region.
    @Test
    public void importedRegionFiledUnderTheRoot() throws Exception {
        ShopFixture.start();
        String n = ShopFixture.unique("");
        JSONObject imported = RegionImportUtil.doImportRegion("Prov" + n + "|City" + n + "|Dist" + n, new JSONObject());
        assertEquals(imported.toString(), "0", imported.optString("code"));
        String regionId = imported.optString("regionId");
        assertEquals("中国/Prov" + n + "/City" + n + "/Dist" + n, IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "/"));
        assertEquals("Prov" + n, RegionUtil.getRegionProvince(regionId));
        assertEquals(regionId, RegionImportUtil.doImportRegion("Prov" + n + "|City" + n + "|Dist" + n, new JSONObject()).optString("regionId"));
    }
}

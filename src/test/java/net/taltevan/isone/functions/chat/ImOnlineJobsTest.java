/*
 * Checks the IM online queries against a local HTTP server that runs for the whole class.
 * PartnerJobsTest.call sets what /im/online reports. The test then expects ChatFunction to give
 * each service id its online flag, and MerchantUtil to list only the admins reported as online.
 */
package net.taltevan.isone.functions.chat;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.thirdinterface.PartnerJobsTest;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/** The IM server's online check, at the IM stand-in. */
public class ImOnlineJobsTest {

    /**
     * The address handed to both queries; the class rule serves it on port 9090.
     */
    private static final String IM = "http://127.0.0.1:9090/im/query";
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    // One service is online and one not; the platform's online admins are only those the IM server reports online.
    @Test
    public void servicesAndAdminsAreReportedAsOnlineOrNot() throws Exception {
        PartnerJobsTest.call("/im/online", "{\"cs_1\":true,\"cs_2\":false}");
        ConcurrentHashMapExt online = ChatFunction.getCheckServicesOnline(
                Arrays.asList(new JSONObject().put("id", "cs_1"), new JSONObject().put("id", "cs_2")), IM);
        assertEquals(2, online.size());
        assertEquals(true, online.get("cs_1"));
        assertEquals(false, online.get("cs_2"));

        // The current reply names only cs_1 and cs_2, so no admin of head_merchant is online yet.
        assertEquals(Collections.emptyList(), MerchantUtil.getOnlineAdmins(IM, "head_merchant"));
        PartnerJobsTest.call("/im/online", "{\"u_0\":true}");
        assertEquals(Arrays.asList("u_0"), MerchantUtil.getOnlineAdmins(IM, "head_merchant"));
    }
}

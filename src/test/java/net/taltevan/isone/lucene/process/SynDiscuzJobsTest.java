package net.taltevan.isone.lucene.process;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The Discuz sync process against the UCenter stand-in (stubs/partners), through the shipped uc_client.properties. */
public class SynDiscuzJobsTest {

    private static List<String> queued(ISortList list) {
        List<String> ids = new ArrayList<String>();
        for (SortListObject o : list.getRange(0, -1)) {
            ids.add(o.getObjid());
        }
        return ids;
    }

    // with ifDiscuzLogin "1", the queued users are registered at UCenter and leave the list; a malformed entry stays;
    // a name registered already is refused by UCenter, so queued again it stays
    @Test
    public void queuedUsersRegistered() throws Exception {
        ProgramContext.get();
        HttpServer server = partners.PartnerServer.start(9090);
        String before = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "ifDiscuzLogin");
        try {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "ifDiscuzLogin", "1");
            ISortList list = StaticPigeonEngine.pigeon.getListFactory().getList("discuz_register_list", true);
            String a = ShopFixture.unique("bbs") + "|pw1|a@example.com", b = ShopFixture.unique("bbs") + "|pw2|b@example.com";
            String bad = ShopFixture.unique("bbs") + "|pw3";
            for (String entry : new String[] {a, b, bad}) {
                list.add(new SortListObject(entry, entry));
            }
            SynDiscuzProcess.run(new String[0]);
            assertEquals(List.of(bad), queued(list));

            list.add(new SortListObject(a, a));
            SynDiscuzProcess.run(new String[0]);
            assertEquals(2, queued(list).size());
        } finally {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "ifDiscuzLogin", before);
            server.stop(0);
        }
    }
}

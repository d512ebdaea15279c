/*
 * Checks the ERP exchange tables and the local member copy through their services, against the
 * database behind the program context. Each test first removes its fixed id, writes a row, changes
 * or looks it up through the service under test and reads the result back. The waiting-member test
 * counts its card among rows of status 0 with the countCard helper.
 */
package net.taltevan.isone.modules.interaction.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Timestamp;
import java.util.Collections;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.interaction.bean.ExtExchangeScore;
import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.service.local.LocalExtMemberInfoService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ERP exchange tables through the real data source bean (needs the database of .ci/db-setup).
 */
public class ErpExchangeTablesTest {

    @BeforeClass
    public static void dataSource() throws Exception {
        // Runs once before the tests so the services find their data source.
        ProgramContext.get();
    }

    /** ReadMemberInfoPolicy: a waiting (0) member is read, then marked taken (1) and not read again. */
    @Test
    public void waitingMemberIsTakenOnce() throws Exception {
        ExtMemberInfoService service = new ExtMemberInfoService();
        // Fixed ids are cleared first so a rerun starts without the row of the last run.
        service.deleteExtMemberInfo(990001);
        ExtMemberInfo member = new ExtMemberInfo();
        member.setCardId(990001);
        member.setMobile("13800000000");
        member.setProcStatus(0);
        service.addExtMemberInfo(member);

        // Counted among waiting rows, status 0.
        assertEquals(1, countCard(service, 990001));
        // The arguments are the new status, then the card id; status 1 takes the row out of the
        // waiting list.
        service.updateExtMemberInfoByCardId(1, 990001);
        assertEquals(0, countCard(service, 990001));
        ExtMemberInfo taken = service.getExtMemberInfoById(990001);
        assertEquals(1, taken.getProcStatus());
        // The update also stamps a process time and leaves the other columns as written.
        assertNotNull(taken.getProcTime());
        assertEquals("13800000000", taken.getMobile());
    }

    /**
     * Scans every waiting row and counts matches instead of testing presence, so a doubled row
     * shows as 2 and fails the check.
     */
    private static int countCard(ExtMemberInfoService service, int cardId) throws Exception {
        int n = 0;
        for (ExtMemberInfo m : service.getExtMemberInfoByProcState(0)) {
            if (m.getCardId() == cardId) n++;
        }
        return n;
    }

    /** TransferAccountRecordProcess: the ERP status of a transfer is found by card and exact time, -2 when absent. */
    @Test
    public void exchangeScoreStatusByCardAndTime() throws Exception {
        ExtExchangeScoreService service = new ExtExchangeScoreService();
        service.deleteExtExchangeScore(990002);
        // The millisecond part makes the exact-time lookup meaningful: a time one millisecond
        // later must no longer match.
        long time = 1700000000123L;
        ExtExchangeScore record = new ExtExchangeScore();
        record.setId(990002);
        record.setCardId(990001);
        record.setExchangeTime(new Timestamp(time));
        record.setScore(1250);
        record.setMemo("to_online");
        record.setProcStatus(0);
        service.addExtExchangeScore(record);

        // The found record's status, 0 here, is returned; a miss returns -2, as the next line
        // checks.
        assertEquals(0, service.getExchangeScoreRecord(990001, time));
        assertEquals(-2, service.getExchangeScoreRecord(990001, time + 1));
    }

    /** The local member copy: a member given in the update list of the batch save is written over. */
    @Test
    public void batchSaveUpdatesListedMember() throws Exception {
        LocalExtMemberInfoService service = new LocalExtMemberInfoService();
        service.deleteExtMemberInfo(990003);
        ExtMemberInfo member = new ExtMemberInfo();
        member.setCardId(990003);
        member.setMobile("13800000000");
        // The first list is inserted and the second updated; the other side is passed as null.
        service.saveOrUpdateByBatch(Collections.singletonList(member), null);
        member.setMobile("13900000000");
        member.setProcStatus(1);
        // The same bean, with a new mobile and status 1, is given in the update list only.
        service.saveOrUpdateByBatch(null, Collections.singletonList(member));
        ExtMemberInfo updated = service.getExtMemberInfoById(990003);
        assertEquals("13900000000", updated.getMobile());
        assertEquals(1, updated.getProcStatus());
    }
}

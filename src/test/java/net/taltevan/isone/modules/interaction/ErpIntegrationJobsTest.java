/*
 * Drives the scheduled ERP read-in processes against rows written straight into the ERP exchange
 * tables, then checks what lands in the interaction service's card cache and in the rows' process
 * status. Each test writes its rows through the Ext*Service classes. It switches the head
 * merchant's CRM argument on around the process run and off again in a finally block, and reads
 * the result through IsoneInteractionEngine.interactionService or the row itself. The third test
 * passes a deleted member to the offline card bind and expects the failure code 0.
 */
package net.taltevan.isone.modules.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.Utils.UserCardBindUtils;
import net.taltevan.isone.modules.interaction.bean.ExtCardInfo;
import net.taltevan.isone.modules.interaction.bean.ExtCardLevel;
import net.taltevan.isone.modules.interaction.bean.ExtCardScore;
import net.taltevan.isone.modules.interaction.bean.ExtCardType;
import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.process.ReadCardScoreProcStateProcess;
import net.taltevan.isone.modules.interaction.process.ReadMemberInfoProcStateProcess;
import net.taltevan.isone.modules.interaction.service.ExtCardInfoService;
import net.taltevan.isone.modules.interaction.service.ExtCardLevelService;
import net.taltevan.isone.modules.interaction.service.ExtCardScoreService;
import net.taltevan.isone.modules.interaction.service.ExtCardTypeService;
import net.taltevan.isone.modules.interaction.service.ExtMemberInfoService;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ERP exchange, reading member cards from the ERP tables (database of .ci/db-setup). */
public class ErpIntegrationJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Called once before any test, so the program context exists before the services and
        // engines below are used.
        ProgramContext.get();
    }

    // a member card waiting in the ERP tables is read by the scheduled process into this site's card cache
    @Test
    public void erpMemberCardIsReadOnce() throws Exception {
        // The nanoTime remainder varies the id between runs and may be negative, so the id lies
        // within 8999 either side of 880000. The same value also serves as the card type and class
        // id.
        int cardId = 880000 + (int) (System.nanoTime() % 9000);
        int cardType = cardId;
        ExtCardTypeService types = new ExtCardTypeService();
        ExtCardLevelService levels = new ExtCardLevelService();
        ExtCardInfoService cards = new ExtCardInfoService();
        ExtMemberInfoService members = new ExtMemberInfoService();
        // Rows left by an earlier run with the same id are removed first, so the adds below do not
        // meet existing keys; level 2 matches the level row added below.
        types.deleteExtCardType(cardType);
        levels.deleteExtCardLevel(cardType, 2);
        cards.deleteExtCardInfo(cardId);
        members.deleteExtMemberInfo(cardId);

        // The type and its level row share class id cardType and level 2, and the card read in
        // must carry both the type name and this level's name, as the checks after the run show.
        ExtCardType type = new ExtCardType();
        type.setCardType(cardType);
        type.setCardClassID(cardType);
        type.setCardTypeLevel(2);
        type.setCardTypeName("gold");
        types.addExtCardType(type);
        ExtCardLevel level = new ExtCardLevel();
        level.setCardClassID(cardType);
        level.setCardTypeLevel(2);
        level.setCardTypeLevelName("level 2");
        levels.addExtCardLevel(level);
        ExtCardInfo card = new ExtCardInfo();
        card.setCardId(cardId);
        card.setCardNo("NO" + cardId);
        card.setCardType(cardType);
        card.setMemberName("Li Lei");
        // Card and member rows are joined by the same card id.
        cards.addExtCardInfo(card);
        ExtMemberInfo member = new ExtMemberInfo();
        member.setCardId(cardId);
        member.setMobile("13800000000");
        // Status 0 marks the member as waiting to be read; after a read the row is expected at 1.
        member.setProcStatus(0);
        members.addExtMemberInfo(member);

        // without the CRM setting nothing is read
        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM, "false");
        // With the CRM argument false the run must leave no cached card, which shows the argument
        // gates the read.
        ReadMemberInfoProcStateProcess.run(new String[0]);
        assertNull(IsoneInteractionEngine.interactionService.getCard("cil_" + cardId));

        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM, "true");
        // The finally block turns the argument back off even if the run throws, so the other tests
        // and later runs start with CRM disabled.
        try {
            ReadMemberInfoProcStateProcess.run(new String[0]);
        } finally {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM, "false");
        }
        // The cache key is the card id behind the prefix cil_.
        JSONObject jCard = IsoneInteractionEngine.interactionService.getCard("cil_" + cardId);
        assertEquals("NO" + cardId, jCard.optString("cardNo"));
        assertEquals("gold", jCard.optString("cardTypeName"));
        assertEquals("level 2", jCard.optString("cardTypeLevelName"));
        assertEquals("13800000000", jCard.optString("mobile"));
        // The run marks the member row as taken (1), which keeps it out of the next read of
        // waiting rows.
        assertEquals(1, members.getExtMemberInfoById(cardId).getProcStatus());

        // a card not yet cached, looked up by its number, is cached together with its number link
        cards.deleteExtCardInfo(cardId + 1);
        members.deleteExtMemberInfo(cardId + 1);
        card.setCardId(cardId + 1);
        card.setCardNo("NO" + (cardId + 1));
        cards.addExtCardInfo(card);
        member.setCardId(cardId + 1);
        members.addExtMemberInfo(member);
        // The process never read this card in, so looking it up by number must reach the ERP rows.
        assertEquals("NO" + (cardId + 1), IsoneInteractionEngine.interactionService.getCardInfo("NO" + (cardId + 1)).optString("cardNo"));
        // The local lookup by number finding the card afterwards shows the previous call cached it
        // together with its number link.
        assertEquals("NO" + (cardId + 1), IsoneInteractionEngine.interactionService.getLocalCardInfo("NO" + (cardId + 1)).optString("cardNo"));
    }

    // a card score waiting in the ERP tables is taken over by the scheduled process and marked done
    @Test
    public void erpCardScoreIsTakenOver() throws Exception {
        // Same id scheme as the first test; a stale score row of this id is removed before the
        // add.
        int cardId = 890000 + (int) (System.nanoTime() % 9000);
        ExtCardScoreService scores = new ExtCardScoreService();
        scores.deleteExtCardScore(cardId);
        ExtCardScore score = new ExtCardScore();
        score.setCardId(cardId);
        // No process status is set on the new row here; after the run it must read 1.
        score.setEffectiveScore(10);
        scores.addExtCardScore(score);

        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM, "true");
        try {
            ReadCardScoreProcStateProcess.run(new String[0]);
        } finally {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM, "false");
        }
        // The run is expected to mark the score row done with status 1.
        assertEquals(1, scores.getExtCardScoreById(cardId).getProcStatus());
    }

    // a card bind whose member is deleted before the bind flag is written fails, and is not reported as bound
    @Test
    public void cardBindOfDeletedMemberFails() throws Exception {
        // One number serves as the card type here and as both card id and card type in the bind
        // call below.
        int cardType = 870000 + (int) (System.nanoTime() % 9000);
        ExtCardType type = new ExtCardType();
        type.setCardType(cardType);
        type.setCardTypeLevel(2);
        // The card type is saved through the interaction service rather than written to an ERP
        // table.
        IsoneInteractionEngine.interactionService.saveCardType(type);
        // The user is added and deleted at once; getUser then returns its record as read after the
        // deletion, and the bind receives that record.
        String userId = IsoneModulesEngine.memberService.addUser(new JSONObject().put("loginId", "bind" + cardType), null);
        IsoneModulesEngine.memberService.deleteUser(userId, "u_0");
        JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId, false);

        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM, "true");
        try {
            // 0 is the failure result: the bind must not report the deleted member as bound.
            assertEquals(0, UserCardBindUtils.offLineUserCardBindOk(new JSONObject().put("cardId", cardType).put("cardType", cardType), jUser));
        } finally {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM, "false");
        }
    }
}

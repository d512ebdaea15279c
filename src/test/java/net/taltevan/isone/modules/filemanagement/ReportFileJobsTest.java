/*
 * Runs the program's services end to end: each test creates data through the real services, runs
 * named background runners through NormalTaskProcess, and polls search results or export state
 * until the work appears. searchUntilFound and exportMember hold the shared polling. exportMember
 * first waits until the member can be found by search, because the export request carries those
 * search arguments. It then waits for the export to finish and opens the first sheet of the stored
 * workbook from the local file system. The class-level setup obtains the ProgramContext once,
 * before any test uses a service.
 */
package net.taltevan.isone.modules.filemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.functions.CommonFunctions;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.file.FileSearchArgs;
import net.taltevan.isone.lucene.search.paymentlog.PaymentLogSearchArgs;
import net.taltevan.isone.lucene.search.paymentreconciliaton.PaymentReconciliationSearchArgs;
import net.taltevan.isone.lucene.search.statements.bankTurnover.BankTurnoverSearchArgs;
import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.statements.bean.BankTurnoverBean;
import net.taltevan.isone.modules.user.export.bean.ExportFileType;
import net.taltevan.isone.modules.user.export.bean.ExportType;
import net.taltevan.isone.open.order.OrderAdd;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.filesystem.LocalFileSystem;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Member export, payment logs and file management, through the program's services and runners. */
public class ReportFileJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Called only for its effect of obtaining the program context before the first test; the
        // returned context is not kept.
        ProgramContext.get();
    }

    /**
     * Each round runs the runner first, sleeps 200 ms and then searches, so even an already
     * indexed item costs one round; after at most 50 rounds (about ten seconds of sleeping) it
     * returns the last result, which may still be empty, leaving the caller's assertion to fail
     * with a clear message instead of an exception.
     */
    public static List<String> searchUntilFound(SearchArgs args, String runner) throws Exception {
        List<String> found = Collections.emptyList();
        for (int i = 0; i < 50 && found.isEmpty(); i++) {
            NormalTaskProcess.run(new String[] {runner});
            Thread.sleep(200);
            found = IsoneFulltextSearchEngine.searchServices.search(args).getLists();
        }
        return found;
    }

    /**
     * Calls ShopFixture.start() before every newBuyer() call and returns the buyer's id, which the
     * tests use as the member id.
     */
    private static String newMember() throws Exception {
        ShopFixture.start();
        return ShopFixture.newBuyer();
    }

    /**
     * Same as the three-argument form with the export type fixed to ExportType.user.
     */
    private static Sheet exportMember(String userId, JSONArray fields) throws Exception {
        return exportMember(userId, ExportType.user, fields);
    }

    private static Sheet exportMember(String userId, ExportType type, JSONArray fields) throws Exception {
        UserSearchArgs args = new UserSearchArgs();
        args.setId(userId);
        // The export is requested with these search arguments, so the member must be indexed
        // first; asserting a single-element list also proves the id search matches only this
        // member.
        assertEquals(Collections.singletonList(userId), searchUntilFound(args, "slow"));

        // The new export is attributed to merchant "head_merchant" and user "u_1", asks for an
        // Excel file, and passes the chosen columns through unchanged.
        String exportId = IsoneModulesEngine.userExportService.addExport(new MockHttpServletRequest(), "members", args,
                type, ExportFileType.excel, "head_merchant", "u_1", fields);
        JSONObject export = null;
        // Polls the export record, running the exportTasks runner each round, and stops as soon as
        // its state is "2", the state the assertion below treats as finished.
        for (int i = 0; i < 50; i++) {
            NormalTaskProcess.run(new String[] {"exportTasks"});
            Thread.sleep(200);
            export = IsoneModulesEngine.userExportService.getExport(exportId);
            if ("2".equals(export.optString("state"))) {
                break;
            }
        }
        // Uses the whole export record as the failure message, so a stuck or failed export shows
        // its full state.
        assertEquals(export.toString(), "2", export.optString("state"));
        // fileId may hold several ids separated by ';', and only the first is opened, e.g. "f1;f2"
        // gives "f1".
        String fileId = export.optString("fileId").split(";")[0];
        // The cast requires the configured file system to be a LocalFileSystem; a different one
        // throws ClassCastException here.
        return WorkbookFactory.create(((LocalFileSystem) StaticPigeonEngine.pigeon.getFileSystem()).getFile(fileId)).getSheetAt(0);
    }

    // 103: a member export by search is built by the export runner into a workbook holding the member
    @Test
    public void memberExportBySearchWritesWorkbook() throws Exception {
        String userId = newMember();
        // One column is requested: the loginId property under the title "login" with a column
        // width of 5120.
        Sheet sheet = exportMember(userId,
                new JSONArray().put(new JSONObject().put("property", "loginId").put("title", "login").put("columnWidth", 5120)));
        String loginId = IsoneModulesEngine.memberService.getUser(userId).optString("loginId");
        StringBuilder rows = new StringBuilder();
        // Row indexes run from 0 to getLastRowNum() inclusive, and every cell is joined with '|'
        // so the assertion message shows the whole sheet when the login id is missing.
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            for (org.apache.poi.ss.usermodel.Cell cell : sheet.getRow(r)) {
                rows.append(cell).append('|');
            }
            rows.append('\n');
        }
        assertTrue(rows.toString(), rows.toString().contains(loginId));
    }

    // 103: with no columns chosen, the member's row holds its values under the default titles
    @Test
    public void memberExportDefaultColumnsHoldValues() throws Exception {
        String userId = newMember();
        // An empty column list makes the exporter use its default columns, so row 0 holds the
        // default titles and row 1 this member's values.
        Sheet sheet = exportMember(userId, new JSONArray());
        assertEquals("会员ID", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals(userId, sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("登录帐号", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals(IsoneModulesEngine.memberService.getUser(userId).optString("loginId"), sheet.getRow(1).getCell(1).getStringCellValue());
        // Header and value rows must end at the same cell, so every default title has a value cell
        // under it.
        assertEquals(sheet.getRow(0).getLastCellNum(), sheet.getRow(1).getLastCellNum());
    }

    // 107: a payment log is stored, indexed and found by its order alias code
    @Test
    public void paymentLogIsRecordedAndSearchable() throws Exception {
        // A unique alias keeps the search by alias code from matching logs left by other runs.
        String alias = ShopFixture.unique("A");
        String id = PaymentLogUtil.addLog(alias, "rp_1", "pi_1", "o_1", "u_1", "1", "m_1", "paid");
        // Reads the log straight from the service by id, which does not depend on the index,
        // before the search is checked.
        assertEquals("paid", IsoneModulesEngine.paymentLogService.getLog(id).optString("logContent"));

        PaymentLogSearchArgs args = new PaymentLogSearchArgs();
        args.setOrderAliasCode(alias);
        assertEquals(Collections.singletonList(id), searchUntilFound(args, "slow"));
    }

    // 109: an uploaded image is filed in a folder, gets a sized copy, moves between folders and is deleted
    @Test
    public void fileIsUploadedFiledSizedMovedAndDeleted() throws Exception {
        // Builds a 40 by 20 PNG in memory to give the upload real image bytes that a sized copy
        // can be made from.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // The upload returns the storage fileId, while addFile below returns a separate record id
        // that the folder lists hold.
        String fileId = IsoneBaseEngine.fileService.uploadFile(png, "a.png").optString("fileId");
        LocalFileSystem fs = (LocalFileSystem) StaticPigeonEngine.pigeon.getFileSystem();
        assertTrue(fs.getFile(fileId).length() > 0);

        String folderA = ShopFixture.unique("fc_");
        String folderB = ShopFixture.unique("fc_");
        JSONObject file = new JSONObject().put("fileId", fileId).put("name", "a.png");
        // Files the stored image in folder A; the later move and delete use the record id together
        // with the folder code.
        String id = IsoneBaseEngine.fileService.addFile(file, folderA);
        assertTrue(listed(folderA, id));

        String sized = IsoneBaseEngine.fileService.getRelatedUrl(fileId, "20X10", "default.png");
        // The size code "20X10" is accepted in either letter case within the returned URL.
        assertTrue(sized, sized.contains("20X10") || sized.contains("20x10"));

        IsoneBaseEngine.fileService.moveFile(id, folderA, folderB);
        assertFalse(listed(folderA, id));
        assertTrue(listed(folderB, id));

        IsoneBaseEngine.fileService.deleteFile(id, folderB);
        assertFalse(listed(folderB, id));
        // After the delete, the record itself is gone as well as its folder entry.
        assertNull(IsoneBaseEngine.fileService.getFile(id));
    }

    private static boolean listed(String folder, String id) throws Exception {
        // getRange(0, -1) takes the whole folder list, which is scanned for an entry whose objid
        // equals the record id.
        for (Object o : IsoneBaseEngine.fileService.getFileList(folder).getRange(0, -1)) {
            if (id.equals(((SortListObject) o).getObjid())) {
                return true;
            }
        }
        return false;
    }

    // 109: a filed file is found by a create-time range around its creation
    @Test
    public void fileIsFoundByCreateTimeRange() throws Exception {
        // The time is taken before the record is added, so a window of plus and minus 60 seconds
        // around it contains the creation time.
        long now = System.currentTimeMillis();
        // The fileId is only a unique code and no file is uploaded, so this checks indexing of the
        // record alone.
        String id = IsoneBaseEngine.fileService.addFile(new JSONObject().put("fileId", ShopFixture.unique("f")).put("fileName", "b.png"),
                ShopFixture.unique("fc_"));
        FileSearchArgs args = new FileSearchArgs();
        args.setId(id);
        args.setCreateBeginTime(now - 60000);
        args.setCreateEndTime(now + 60000);
        assertEquals(Collections.singletonList(id), searchUntilFound(args, "slow"));
    }

    // A reconciliation file is found by a window around its creation, and listed for its merchant
    @Test
    public void reconciliationFileIsFoundByCreateTimeAndMerchant() throws Exception {
        String merchantId = ShopFixture.unique("m_recon");
        // before is taken before the add and the end of the window after it, so the window
        // brackets the creation time without any margin.
        long before = System.currentTimeMillis();
        String id = IsoneModulesEngine.paymentReconciliationService.addPaymentAccountFile(new JSONObject().put("merchantId", merchantId)
                .put("payInterfaceId", "payi_100").put("date", "20300301").put("type", "1").put("fileName", "a.txt"));
        PaymentReconciliationSearchArgs args = new PaymentReconciliationSearchArgs();
        args.setId(id);
        args.setCreateBeginTime(before);
        args.setCreateEndTime(System.currentTimeMillis());
        assertEquals(Collections.singletonList(id), searchUntilFound(args, "slow"));

        // The merchant id is unique to this test, so its account-file list holds exactly the one
        // file just added.
        JSONArray files = PaymentUtil.searchAccountFile(new JSONObject().put("merchantId", merchantId).put("limit", 10)).getJSONArray("lists");
        assertEquals(1, files.length());
        assertEquals(id, files.getJSONObject(0).optString("id"));
    }

    // Bank turnovers are found by a clearing-day window: the 1st of March is within the 1st to the 5th, the 10th is not
    @Test
    public void bankTurnoverIsFoundByClearingDayWindow() throws Exception {
        ShopFixture.start();
        String bankCode = ShopFixture.unique("bank");
        String inside = addTurnover(bankCode, "20300301");
        String outside = addTurnover(bankCode, "20300310");
        // Waits until both turnovers are indexed by id, so the window search below can run once
        // without polling.
        for (String id : new String[] {inside, outside}) {
            BankTurnoverSearchArgs byId = new BankTurnoverSearchArgs();
            byId.setId(id);
            assertEquals(Collections.singletonList(id), searchUntilFound(byId, "slow"));
        }
        // The days are parsed in the default time zone, giving a window from midnight on the 1st
        // to midnight on the 5th; the 1st falls inside and the 10th does not.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        BankTurnoverSearchArgs args = new BankTurnoverSearchArgs();
        args.setBankCode(bankCode);
        args.setClearingTimeStart(day.parse("20300301").getTime());
        args.setClearingTimeEnd(day.parse("20300305").getTime());
        // Searched once directly; both records are already indexed, and the unique bank code keeps
        // other turnovers out of the result.
        assertEquals(Collections.singletonList(inside), IsoneFulltextSearchEngine.searchServices.search(args).getLists());
    }

    /**
     * Adds a turnover for the given bank under "head_merchant" with a unique object code and the
     * clearing day as a yyyyMMdd string, and returns the id that addBankTurnover gives back.
     */
    private static String addTurnover(String bankCode, String clearingDay) throws Exception {
        BankTurnoverBean turnover = new BankTurnoverBean();
        turnover.setObjCode(ShopFixture.unique("t"));
        turnover.setMerchantId("head_merchant");
        turnover.setBankCode(bankCode);
        turnover.setClearingTime(clearingDay);
        return IsoneModulesEngine.bankTurnoverService.addBankTurnover(turnover);
    }

    // 109: a picture asked with its watermark for a size that has no watermarked copy shows the original's
    // sized copy, the same one the picture-list function shows, not the placeholder
    @Test
    public void watermarkPictureWithoutWatermarkedCopyShowsOriginal() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        String fileId = IsoneBaseEngine.fileService.uploadFile(png, "w.png").optString("fileId");
        String id = IsoneBaseEngine.fileService.addFile(new JSONObject().put("fileId", fileId).put("name", "w.png"), ShopFixture.unique("fc_"));
        // The picture holds only the record id, not the stored fileId, yet the expected URL is
        // built from the fileId of the uploaded original.
        JSONObject picture = new JSONObject().put("id", id);

        // Only the original was uploaded, so no watermarked copy exists at 20X10; the result must
        // equal the original's sized URL.
        String shown = CommonFunctions.getRelatedSizeImageByType(picture, IPRelatedFileService.RELATED_TYPE_WATERMARK, "20X10", "/upload/nopic.gif");
        assertEquals(IsoneBaseEngine.fileService.getRelatedUrl(fileId, "20X10", "/upload/nopic.gif"), shown);
        // The list function must give the same URL for the same picture as its first element.
        assertEquals(shown, CommonFunctions.getPicListSizeImagesByType(new JSONArray().put(picture),
                IPRelatedFileService.RELATED_TYPE_WATERMARK, "20X10", "/upload/nopic.gif").get(0));
    }

    // 109: a product's picture list without pictures is passed over, and its later picture is still queued for resizing
    @Test
    public void pictureListWithoutValuesLeavesLaterPictureQueued() throws Exception {
        // The nanosecond clock makes the group, attribute and template names distinct from those
        // of other runs.
        String n = String.valueOf(System.nanoTime());
        JSONObject group = new JSONObject().put("name", "g" + n);
        // newAttrGroup and addTemplate must put the new id into the object passed in, as later
        // lines read it with getString("id").
        IsoneBaseEngine.dynaAttrGroupService.newAttrGroup(group);
        String listAttr = IsoneBaseEngine.dynaAttrService.addAttr(new JSONObject().put("name", "pics" + n).put("type", "attrtype_piclist"));
        String picAttr = IsoneBaseEngine.dynaAttrService.addAttr(new JSONObject().put("name", "pic" + n).put("type", "attrtype_pic"));
        // The picture-list attribute takes position 1 and the single picture position 2, so the
        // list without values comes before the picture.
        IsoneBaseEngine.dynaAttrService.addOrUpdateAttrToGroup(group.getString("id"), new JSONObject().put("id", listAttr).put("pos", 1));
        IsoneBaseEngine.dynaAttrService.addOrUpdateAttrToGroup(group.getString("id"), new JSONObject().put("id", picAttr).put("pos", 2));
        JSONObject template = new JSONObject().put("name", "t" + n);
        IsoneBaseEngine.attrTemplateService.addTemplate(null, "c_" + n, template);
        IsoneBaseEngine.attrTemplateService.addAttrGroupToTemplate(template.getString("id"), group.getString("id"), 1);

        String pictureId = "file_" + n;
        // The list attribute's value has only a name and no pictures, while the single picture
        // carries an id and changeSize set to true.
        JSONObject product = new JSONObject().put("DynaAttrs", new JSONObject()
                .put(listAttr, new JSONObject().put("name", "none"))
                .put(picAttr, new JSONObject().put("id", pictureId).put("changeSize", true)));
        ProgramContext.get().getBean("normalPRelatedFileService", IPRelatedFileService.class)
                .generateRelatedImages(product, template.getString("id"));
        boolean queued = false;
        // Scans the whole resize queue; the flag turns true if any entry's objid is the picture
        // id.
        for (SortListObject o : IsoneModulesEngine.changeImageSizeQueService.getList().getRange(0, -1)) {
            queued |= pictureId.equals(o.getObjid());
        }
        assertTrue(queued);
    }

    // 103: a member's order export writes the item row of a free order, which has no pay records
    @Test
    public void memberOrderExportWritesItemOfOrderWithoutPayRecords() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject params = shop.orderParams(2);
        // A price of "0" on the first item makes the order free, so placing it records no payment.
        params.getJSONArray("items").getJSONObject(0).put("price", "0");
        JSONObject placed = new OrderAdd().exec(params);
        assertEquals(placed.toString(), "0", placed.optString("code"));
        JSONObject order = IsoneOrderEngine.orderService.getOrder(placed.optString("orderId"));
        // Confirms the precondition that the order has no pay records before it is exported.
        assertEquals(0, OrderUtil.getPayRecArrayInfo(order).length());
        Sheet sheet = exportMember(shop.buyerId, ExportType.userOrders,
                new JSONArray().put(new JSONObject().put("property", "loginId").put("title", "login")));
        // Two rows: the header and the single item row of the free order.
        assertEquals(2, sheet.getPhysicalNumberOfRows());
        assertEquals(order.optString("aliasCode"), sheet.getRow(1).getCell(5).getStringCellValue());
        // Cell 10 of the item row exists and holds an empty string; a missing cell would throw a
        // NullPointerException here.
        assertEquals("", sheet.getRow(1).getCell(10).getStringCellValue());
    }
}

/*
 * Drives the platform-administration features end to end against the live store and engines that
 * ProgramContext brings up once before the class: settings and their sync to merchants, operation
 * and object logs, the recycle bin, sensitive-word masking, the IP library, the task runners,
 * spreadsheet reading, the pigeon script builder, editor templates and workspace column actions.
 * Keys get a clock suffix from uniq so one run's records stay apart from earlier runs' records.
 * save and load read and write raw JSON text in the shared flex object store, which the tests use
 * both to seed objects and to stash and restore global flags. Work done by background runners is
 * started by calling their process directly and then waited for with await, which polls a
 * condition.
 */
package net.taltevan.isone.modules.sysargument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.commons.IpUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.importtools.PigeonJScript;
import net.taltevan.isone.importtools.ExcelUtil.MSExcelReader;
import net.taltevan.isone.lucene.search.log.LogSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.cktemplate.bean.CKTemplate;
import net.taltevan.isone.modules.filemanagement.ReportFileJobsTest;
import net.taltevan.isone.modules.ipLibrary.IPLibraryUtils;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.bean.TaskBean;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.sensitiveword.SensitiveWordUtil;
import net.taltevan.isone.modules.sysargument.process.SynMerGeneralSysArgumentProcess;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.userinterface.GXTUIEngine;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Jobs K.110-K.117: platform administration, through the engines the program sets. */
public class PlatformAdminJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the program context once before any test, so the static engine fields the tests
        // read are used only after it has run.
        ProgramContext.get();
    }

    static String uniq(String prefix) {
        // Appends the nanosecond clock reading, so keys made in one run differ from those that
        // earlier runs left in the shared store; prefix m_ gives m_ followed by a long digit
        // string.
        return prefix + System.nanoTime();
    }

    static void save(String id, String content) throws Exception {
        // Writes raw text under an id in the flex object store; the tests use it to seed module,
        // column type and workspace records and to put flags back.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, content);
    }

    static String load(String id) throws Exception {
        // Reads back the raw text stored under an id, whether it was written by save or by a
        // service.
        return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
    }

    /** Polls until the runner's threads have done their work. */
    static boolean await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Tries the condition up to 100 times with a 100 ms sleep between tries, about 10 seconds
        // in all, and stops as soon as it holds.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
        }
        // Checks once more after the loop, so a condition that turns true during the last sleep
        // still counts, and a timeout gives false to the caller's assertion.
        return done.call();
    }

    /** K.110: a setting is written and read back by key; a merchant's own setting is changed by the page helper. */
    @Test
    public void settingsWrittenAndReadByKey() throws Exception {
        String merchantId = uniq("m_");
        SysArgumentUtil.setSystemArgumentStringValue(merchantId, "col_sysargument", "webName", "Shop");
        assertEquals("Shop", SysArgumentUtil.getSysArgumentStringValue(merchantId, "col_sysargument", "webName"));
        // A key that was never written reads back as an empty string, not null.
        assertEquals("", SysArgumentUtil.getSysArgumentStringValue(merchantId, "col_sysargument", "other"));
        // modifyArgumentValue reports true when it changes an existing value.
        assertTrue(SysArgumentFunction.modifyArgumentValue(merchantId, "col_sysargument", "webName", "Shop2"));
        // An empty new value is refused with false, and the read below shows the stored value
        // stays Shop2.
        assertFalse(SysArgumentFunction.modifyArgumentValue(merchantId, "col_sysargument", "webName", ""));
        assertEquals("Shop2", SysArgumentUtil.getSysArgumentStringValue(merchantId, "col_sysargument", "webName"));
    }

    /** K.110: general settings reach a queued merchant, adding missing keys without overwriting its own. */
    @Test
    public void generalSettingsSyncedToMerchants() throws Exception {
        String merchantId = uniq("m_");
        String columnId = uniq("col_gen");
        // General settings hold each key as an object with a value field, here payDays 7 and
        // currency CNY.
        JSONObject values = new JSONObject()
                .put("payDays", new JSONObject().put("value", "7"))
                .put("currency", new JSONObject().put("value", "CNY"));
        IsoneModulesEngine.merGeneralSysArgumentService.addMerGeneralObject(uniq("gen_"), columnId,
                new JSONObject().put("values", values));
        // The merchant already has its own payDays of 3, which the sync must not overwrite.
        SysArgumentUtil.setSystemArgumentStringValue(merchantId, columnId, "payDays", "3");
        // Puts the merchant on the queue that the sync process below works through.
        MerGeneralSysArgumentUtil.add2SynMerGeneralSysArgumentQue(merchantId);

        // Keeps the current multi-merchant flag text so it can be put back, because the sync is
        // run with the flag set to true.
        String multi = load("_isAppMulMerchant");
        save("_isAppMulMerchant", new JSONObject().put("value", true).toString());
        try {
            SynMerGeneralSysArgumentProcess.run(null);
        } finally {
            save("_isAppMulMerchant", multi);
        }
        // The merchant's own 3 wins over the general 7, while the key it lacked, currency, is
        // filled in with CNY.
        assertEquals("3", SysArgumentUtil.getSysArgumentStringValue(merchantId, columnId, "payDays"));
        assertEquals("CNY", SysArgumentUtil.getSysArgumentStringValue(merchantId, columnId, "currency"));
    }

    /** K.111: operation logs for the seeded actions are recorded with who and where; other modules are not logged. */
    @Test
    public void operationLogRecordsKnownActions() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // The merchant id comes from this request parameter and is stored on the log.
        req.setParameter("merchantId", "head_merchant");

        // u_0 is logged with login id admin, and this action is filed under the payments pay-log
        // type, as the asserts below check.
        String logId = IsoneModulesEngine.logService.log(req, "u_0", "LogAction_payments_requestLog", "changed webName");
        JSONObject log = IsoneModulesEngine.logService.getLog(logId);
        assertEquals("changed webName", log.getString("logInfo"));
        assertEquals("LogType_payments_payLog", log.getString("logType"));
        assertEquals("admin", log.getString("loginId"));
        assertEquals("head_merchant", log.getString("merchantId"));
        // An action belonging to another module is not logged and returns -1 instead of a log id.
        assertEquals("-1", IsoneModulesEngine.logService.log(req, "u_0", "log_orders_add", "x"));
        // An unknown action name under log_system_ returns the error text rather than an id.
        assertEquals("error log action", IsoneModulesEngine.logService.log(req, "u_0", uniq("log_system_"), "x"));
    }

    /** K.111: an object's log lists entries newest first; a deleted member lands in the recycle bin. */
    @Test
    public void objectLogNewestFirstAndRecycleBin() throws Exception {
        String orderId = uniq("o_");
        IsoneModulesEngine.objectLogService.addLog(orderId, "order", new JSONObject().put("msg", "created"));
        IsoneModulesEngine.objectLogService.addLog(orderId, "order", new JSONObject().put("msg", "paid"));
        // Entries come back newest first, so paid at index 0 comes before created.
        JSONArray logs = IsoneModulesEngine.objectLogService.getLogs(orderId, "order");
        assertEquals("paid", logs.getJSONObject(0).getString("msg"));
        assertEquals("created", logs.getJSONObject(1).getString("msg"));

        // Adds a member and then deletes it; the delete is expected to put the member's id into
        // the recycle list read next.
        String userId = IsoneModulesEngine.memberService.addUser(new JSONObject().put("loginId", uniq("bin")), null);
        IsoneModulesEngine.memberService.deleteUser(userId, "u_0");
        boolean inBin = false;
        // Scans the list under that bin id for the deleted user; the |= keeps inBin true once any
        // entry has matched.
        for (SortListObject o : IsoneModulesEngine.recycleService.getRecycleList("head_merchant", "recycle_1003").getRange(0, -1)) {
            inBin |= o.getObjid().equals(userId);
        }
        assertTrue(inBin);
    }

    /** K.112: saved sensitive words are masked in text, each match by "**". */
    @Test
    public void sensitiveWordsMasked() throws Exception {
        // Keeps the stored word list so the finally block can put it back.
        String old = load("sensitiveWords");
        try {
            // The words are given one per line in the values field.
            IsoneModulesEngine.sensitiveWordService.saveSensitiveWord(new JSONObject().put("values", "badword\nspam\n"));
            // Each matched word becomes exactly two asterisks whatever its length, so badword (7
            // letters) and spam (4 letters) both turn into **, and text without a match is
            // returned unchanged.
            assertEquals("a ** and ** here", SensitiveWordUtil.doFilter("a badword and spam here"));
            assertEquals("clean", SensitiveWordUtil.doFilter("clean"));
        } finally {
            // Restores the old list, or an empty one when no list was stored before.
            IsoneModulesEngine.sensitiveWordService.saveSensitiveWord(new JSONObject(old == null ? "{\"values\":\"\"}" : old));
        }
    }

    /** K.113: an IP range added to the library is indexed by the background runner and found for an address in it. */
    @Test
    public void ipLibraryFindsRegionOfAddress() throws Exception {
        int b = (int) (System.nanoTime() % 200) + 20;
        String address = uniq("region");
        JSONObject range = new JSONObject();
        range.put("beginIp", "172." + b + ".0.0");
        range.put("endIp", "172." + b + ".255.255");
        // Beside the dotted text, the range also carries each end converted to a number by
        // coverIpToLong.
        range.put("beginIp_long", IPLibraryUtils.coverIpToLong("172." + b + ".0.0"));
        range.put("endIp_long", IPLibraryUtils.coverIpToLong("172." + b + ".255.255"));
        range.put("address", address);
        IsoneModulesEngine.ipLibraryService.addIpLibrary(range, "", "u_0");
        // Runs the slow task runner so the background indexing of the new range starts; await then
        // polls until the lookup sees the range.
        NormalTaskProcess.run(new String[]{"slow"});
        assertTrue(await(() -> address.equals(IpUtil.findGeography("172." + b + ".9.9"))));
        assertFalse(address.equals(IpUtil.findGeography("172." + (b + 1) + ".9.9")));
    }

    /** K.114: a due task that fails goes to the error list; a future task waits and can be deleted. */
    @Test
    public void taskRunnerErrorListAndDelete() throws Exception {
        // A class name that cannot be loaded, submitted with no delay: the task is due at once,
        // and its failure should move it to the error list.
        String failing = IsoneJobsEngine.verySlowTaskRunner.submitTask("no.such.TaskClass", "x", 0);
        // A delay of half of Long.MAX_VALUE keeps the task far in the future, and adding a current
        // millisecond time to it still stays below Long.MAX_VALUE.
        String future = IsoneJobsEngine.verySlowTaskRunner.submitTask("no.such.TaskClass", "y", Long.MAX_VALUE / 2);
        NormalTaskProcess.run(new String[]{"veryslow"});
        // Waits for the very slow runner's threads to record the failure; the error list and the
        // task list are both read with a limit of 1000.
        assertTrue(await(() -> ids(IsoneJobsEngine.verySlowTaskRunner.getErrorTasks(1000)).contains(failing)));
        // The future task stays in the ordinary pending list until it is deleted.
        assertTrue(ids(IsoneJobsEngine.verySlowTaskRunner.getTasks(1000)).contains(future));
        IsoneJobsEngine.verySlowTaskRunner.deleteTask(future);
        assertFalse(ids(IsoneJobsEngine.verySlowTaskRunner.getTasks(1000)).contains(future));
    }

    /**
     * Collects the task ids in list order, so the tests can check membership by id.
     */
    static List<String> ids(List<TaskBean> tasks) {
        List<String> ids = new ArrayList<String>();
        for (TaskBean t : tasks) {
            ids.add(t.getId());
        }
        return ids;
    }

    /** K.115: the Excel reader gives every sheet's rows as text, numbers unformatted and gaps as "null". */
    @Test
    public void excelReaderReadsAllSheetsAsText() throws Exception {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet first = book.createSheet("a");
        HSSFRow row = first.createRow(0);
        row.createCell(0).setCellValue("sku");
        // Cell 1 is left out, so row 0 has a gap between sku and 42.
        row.createCell(2).setCellValue(42);
        // A second sheet whose only cell holds a boolean.
        book.createSheet("b").createRow(0).createCell(0).setCellValue(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);

        // The reader returns rows keyed by sheet index, 0 for sheet a and 1 for sheet b, each row
        // as a list of strings.
        Map<Integer, List<String>> rows = new MSExcelReader(new ByteArrayInputStream(out.toByteArray())).getSheetData();
        assertEquals(2, rows.size());
        // The number 42 comes back as 42 rather than 42.0, and the gap comes back as the text
        // null.
        assertEquals("[sku, null, 42]", rows.get(0).toString());
        assertEquals("[true]", rows.get(1).toString());
    }

    /** K.115: an ordinary spreadsheet file is read from its path. */
    @Test
    public void excelReaderOpensFileByPath() throws Exception {
        File file = File.createTempFile("sheet", ".xls");
        // The temp file is removed when the JVM exits, so test runs leave no files behind.
        file.deleteOnExit();
        HSSFWorkbook book = new HSSFWorkbook();
        book.createSheet("a").createRow(0).createCell(0).setCellValue("sku");
        FileOutputStream out = new FileOutputStream(file);
        book.write(out);
        // Closed before reading, so the whole workbook is on disk.
        out.close();
        assertEquals("[sku]", new MSExcelReader(file.getPath()).getSheetData().get(0).toString());
    }

    /** K.115: the pigeon data script is valid JavaScript holding the object's action, id and typed content. */
    @Test
    public void pigeonScriptIsValidJavaScript() throws Exception {
        // A LinkedHashMap keeps name before isRequired in the generated script.
        Map<String, String> content = new LinkedHashMap<String, String>();
        content.put("name", "colour");
        content.put("isRequired", "true");
        List<String> objects = new ArrayList<String>();
        objects.add(PigeonJScript.getObject("attr_1", content));
        ScriptEngine js = new ScriptEngineManager().getEngineByName("JavaScript");
        // Evaluates the builder's output as the right-hand side of an assignment, which fails
        // unless it is a valid JavaScript expression.
        js.eval("var s = " + PigeonJScript.builderJScriptObject(objects) + ";");
        assertEquals("putobject", js.eval("s[0].action"));
        assertEquals("attr_1", js.eval("s[0].id"));
        assertEquals("colour", js.eval("s[0].content.name"));
        // The string true is written as a JavaScript boolean, so it comes back as Boolean.TRUE,
        // not as a string.
        assertEquals(Boolean.TRUE, js.eval("s[0].content.isRequired"));
    }

    /** K.116: editor templates are kept per type; an update keeps the type, a delete removes from both lists. */
    @Test
    public void editorTemplatesByType() throws Exception {
        // Counts the notices before adding, so the asserts are relative to whatever templates
        // earlier runs left behind.
        long notices = IsoneModulesEngine.cktemplateService.getCKTemplateSize(CKTemplate.Type.notice);
        CKTemplate t = new CKTemplate();
        t.setMerchantId("head_merchant");
        t.setType(CKTemplate.Type.notice);
        t.setTitle("Closed");
        String id = IsoneModulesEngine.cktemplateService.addCKTemplate(t, "u_0");
        assertEquals(notices + 1, IsoneModulesEngine.cktemplateService.getCKTemplateSize(CKTemplate.Type.notice));

        CKTemplate change = new CKTemplate();
        change.setId(id);
        change.setMerchantId("head_merchant");
        // The change asks for another type; the update should still succeed but keep the stored
        // type notice.
        change.setType(CKTemplate.Type.product);
        change.setTitle("Open");
        assertTrue(IsoneModulesEngine.cktemplateService.updateCKTemplate(change, "u_0"));
        assertEquals(CKTemplate.Type.notice, IsoneModulesEngine.cktemplateService.getCKTemplate(id).getType());
        assertEquals("Open", IsoneModulesEngine.cktemplateService.getCKTemplate(id).getTitle());

        IsoneModulesEngine.cktemplateService.deleteCKTemplate(id);
        // After the delete, the notice count is back at its starting value.
        assertEquals(notices, IsoneModulesEngine.cktemplateService.getCKTemplateSize(CKTemplate.Type.notice));
        // A template with no fields set is refused with an empty id.
        assertEquals("", IsoneModulesEngine.cktemplateService.addCKTemplate(new CKTemplate(), "u_0"));
    }

    /** K.117: a column in a workspace offers the menu actions of the modules both allow, less hidden ones. */
    @Test
    public void workspaceColumnActions() throws Exception {
        String modA = uniq("modA");
        String modB = uniq("modB");
        String modC = uniq("modC");
        // Module A has a menu action, list, and an inner action that carries neither the menu flag
        // nor the navigation-button flag.
        save(modA, new JSONObject().put("id", modA).put("actions", new JSONArray()
                .put(new JSONObject().put("actionId", "list").put("name", "List").put("actionData", "l").put("ismenu", true))
                .put(new JSONObject().put("actionId", "inner").put("name", "Inner").put("actionData", "i"))).toString());
        // Module B's add action is a navigation button only.
        save(modB, new JSONObject().put("id", modB).put("actions", new JSONArray()
                .put(new JSONObject().put("actionId", "add").put("name", "Add").put("actionData", "a").put("isnavibutton", true))).toString());
        save(modC, new JSONObject().put("id", modC).put("actions", new JSONArray()
                .put(new JSONObject().put("actionId", "drop").put("name", "Drop").put("actionData", "d").put("ismenu", true))).toString());
        String columnType = uniq("ct_");
        // The column type allows modules A, B and C, in that order.
        save(columnType, new JSONObject().put("modules", modA + "," + modB + "," + modC).toString());
        String workspace = uniq("wks_");
        // The workspace lists the same modules in another order, with B before A.
        save(workspace, new JSONObject().put("modules", modB + "," + modA + "," + modC).toString());
        // The new column hides C, so C's drop action must not appear.
        String columnId = IsoneBaseEngine.columnService.addToColumn("rootcolumn",
                new JSONObject().put("name", "Goods").put("columntype", columnType).put("hideModules", modC));

        JSONObject column = GXTUIEngine.workspaceService.getColumnAndActions(columnId, workspace, null, "head_merchant", "u_0");
        // Traced: the workspace order B, A, C gives add and then list; inner is left out because
        // it has neither flag, and drop is hidden along with C, so the result is add,list.
        assertEquals("add,list", column.get("actionIds").toString());
        // One entry per action in the same order: add is a navigation button (y), list is not (n).
        assertEquals("y,n", column.get("actionNavi").toString());
        // Likewise for menus: add is not a menu action (n), list is (y).
        assertEquals("n,y", column.get("actionMenus").toString());
    }

    /** K.111: an operation log is found by an action-time range from the start of 2000 to now. */
    @Test
    public void operationLogFoundByActionTimeRange() throws Exception {
        String logId = IsoneModulesEngine.logService.log(new MockHttpServletRequest(), "u_0", "LogAction_payments_requestLog", "range");
        LogSearchArgs args = new LogSearchArgs();
        args.setId(logId);
        // The range runs from the start of 2000 to a minute past now, so the log just written
        // falls inside it despite small clock differences.
        args.setBeginTime(Timestamp.valueOf("2000-01-01 00:00:00").getTime());
        args.setEndTime(System.currentTimeMillis() + 60000);
        // Expects this log id and no other from the search; the shared helper is given the slow
        // runner to run.
        assertEquals(Collections.singletonList(logId), ReportFileJobsTest.searchUntilFound(args, "slow"));
    }
}

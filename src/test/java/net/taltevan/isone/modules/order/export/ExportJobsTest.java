/*
 * Tests that order search, order export to Excel, the export file registry, product sales counts
 * and the sales report work end to end on data made by ShopFixture. The background work is done in
 * the test thread: each helper calls a task runner by hand (NormalTaskProcess with "orderTasks" or
 * "exportTasks", or SalesReportProcess and then SalesReportIndexingProcess), then reads the
 * result. One shop and one order are made once for the class. Tests that count rows, sales or
 * reports make a fresh shop, so that orders from other tests do not show up in their numbers.
 */
package net.taltevan.isone.modules.order.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.ExcelUtils;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.impl.OrganizationVoucherBodyFactory;
import net.taltevan.isone.modules.financials.sales.salesreport.process.SalesReportIndexingProcess;
import net.taltevan.isone.modules.financials.sales.salesreport.process.SalesReportProcess;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportDocumentBuilder;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportQueryBuilder;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.XMLUtils;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.open.order.OrderAdd;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.refundorder.RefundOrderAdd;
import net.taltevan.isone.modules.order.export.bean.ExportFileType;
import net.taltevan.isone.modules.order.export.bean.ExportType;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.filesystem.LocalFileSystem;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Search over orders, order export to Excel, the export file registry and product sales counts. */
public class ExportJobsTest {

    /**
     * Shared shop made once in setup. No test places a second order for its merchant, so every
     * seller search over it expects exactly one hit.
     */
    private static ShopFixture shop;
    /**
     * Id of the stored order, read from the record that placeOrder returns after it looks the
     * order up again, not from the open API's reply.
     */
    private static String orderId;

    @BeforeClass
    public static void placeOrder() throws Exception {
        // start() is synchronized and returns at once when its ready flag is set, so this call
        // does the platform setup at most once per JVM.
        ShopFixture.start();
        // A new merchant and buyer with one published SKU at member price 12.50, and a delivery
        // rule that sets the freight to 6.
        shop = ShopFixture.shop();
        // One unit of the product, placed through the open OrderAdd API.
        orderId = shop.placeOrder(1).optString("id");
    }

    /**
     * Opens an export file by its stored id. The cast fails with ClassCastException unless the
     * configured pigeon file system is the local one.
     */
    private static Workbook readWorkbook(String fileId) throws Exception {
        File file = ((LocalFileSystem) StaticPigeonEngine.pigeon.getFileSystem()).getFile(fileId);
        return WorkbookFactory.create(file);
    }

    /**
     * Polls the order search until it returns at least size ids. Each round runs the order task
     * runner, waits 200 ms and searches again. The loop stops after 50 rounds, so it waits about
     * ten seconds plus runner time at most. It returns the last list found, which may be shorter
     * than size, so callers assert on the result.
     */
    private static List<String> searchUntil(OrderSearchArgs args, int size) throws Exception {
        // An empty starting list makes the loop run at least once, even when size is 0.
        List<String> found = Collections.emptyList();
        for (int i = 0; i < 50 && found.size() < size; i++) {
            NormalTaskProcess.run(new String[] {"orderTasks"});
            Thread.sleep(200);
            found = IsoneFulltextSearchEngine.searchServices.search(args).getLists();
        }
        return found;
    }

    /**
     * Polls an export record the same way, running the export task runner each round. After 50
     * rounds it returns the last record even if the state was never reached, so callers must
     * assert the state themselves.
     */
    private static JSONObject waitForState(String exportId, String state) throws Exception {
        JSONObject export = null;
        for (int i = 0; i < 50; i++) {
            NormalTaskProcess.run(new String[] {"exportTasks"});
            Thread.sleep(200);
            export = IsoneOrderEngine.exportService.getExport(exportId);
            // The state is compared as a string, because the export record holds its state as text
            // such as "1" or "2".
            if (state.equals(export.optString("state"))) {
                break;
            }
        }
        return export;
    }

    // 101: a placed order is indexed by the order runner and found by its seller in the back-office search
    @Test
    public void placedOrderIsFoundBySellerSearch() throws Exception {
        OrderSearchArgs args = new OrderSearchArgs();
        args.setSellerId(shop.merchantId);
        // Comparing with a singleton list checks both that there is exactly one hit and that it is
        // this order.
        assertEquals(Collections.singletonList(orderId), searchUntil(args, 1));
    }

    // 101: an order placed without delivery info is indexed whole and found by its alias code in the keyword search
    @Test
    public void orderWithoutDeliveryInfoIsFoundByKeyword() throws Exception {
        ShopFixture other = ShopFixture.shop();
        // Parsing the text makes a separate copy, so the removals below do not change the record
        // read back from the service.
        JSONObject order = new JSONObject(other.placeOrder(1).toString());
        // These keys are dropped so that addOrder gives the copy a new id, alias code and states.
        // Dropping deliveryInfo gives an order with no delivery info.
        for (String key : new String[] {"id", "aliasCode", "states", "payRecs", "v", "addOrderDealFlag", "createTime", "deliveryInfo"}) {
            order.remove(key);
        }
        // The copy goes straight to the order service, not through OrderAdd, so the open API's
        // parameter checks are not involved.
        String id = IsoneOrderEngine.orderService.addOrder(order, OrderType.common, other.buyerId);
        OrderSearchArgs args = new OrderSearchArgs();
        // The keyword is the new alias code that addOrder gave the copy, read back from storage.
        args.setKeyword(IsoneOrderEngine.orderService.getOrder(id).optString("aliasCode"));
        assertEquals(Collections.singletonList(id), searchUntil(args, 1));
    }

    // 101: the rejected criterion, and a state record given only its begin time, still find the placed order
    @Test
    public void rejectedAndOpenEndedStateCriteriaFindOrder() throws Exception {
        OrderSearchArgs args = new OrderSearchArgs();
        args.setSellerId(shop.merchantId);
        args.setRejected("1");
        // beginTime 1 is 1 ms after the epoch. With no end time, the record covers the order's
        // p100 state from any later start.
        args.getOrderStateRecord().add(new JSONObject().put("stateType", "processState").put("state", "p100").put("beginTime", 1L));
        assertEquals(Collections.singletonList(orderId), searchUntil(args, 1));
    }

    // 102: an export by search is queued, built by the export runner into an xlsx and recorded as done;
    // with no columns chosen, each default column holds the order's value
    @Test
    public void orderExportBySearchWritesWorkbook() throws Exception {
        OrderSearchArgs args = new OrderSearchArgs();
        args.setSellerId(shop.merchantId);
        // The result is ignored. This call only waits until the order is indexed, because the
        // export runner builds its rows from the search.
        searchUntil(args, 1);
        // An empty field list makes the export use its default columns.
        JSONArray fields = new JSONArray();
        String exportId = IsoneOrderEngine.exportService.addExport(new MockHttpServletRequest(), "orders",
                args, ExportType.order, ExportFileType.excel, shop.merchantId, "u_1", fields);
        // Right after addExport, and before any runner has run, the export is in state "1", that
        // is, queued.
        assertEquals("1", IsoneOrderEngine.exportService.getExport(exportId).optString("state"));

        JSONObject export = waitForState(exportId, "2");
        assertEquals(export.toString(), "2", export.optString("state"));
        // expNumb counts the orders exported; here it is the merchant's single order.
        assertEquals(1, export.optInt("expNumb"));
        // fileId may hold several ids joined by ';'. The workbook is the first one.
        String fileId = export.optString("fileId").split(";")[0];
        Sheet sheet = readWorkbook(fileId).getSheetAt(0);
        // Row numbers start at zero, so a last row of 1 means a header row plus one order row.
        assertEquals(1, sheet.getLastRowNum());
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        for (Cell title : sheet.getRow(0)) {
            // The title matched here is the order code column; its cell must hold the order's
            // alias code.
            if ("订单号".equals(title.getStringCellValue())) {
                assertEquals(jOrder.optString("aliasCode"), sheet.getRow(1).getCell(title.getColumnIndex()).getStringCellValue());
            } else if ("收货人姓名".equals(title.getStringCellValue())) {
                assertEquals(jOrder.getJSONObject("deliveryInfo").optString("userName"), sheet.getRow(1).getCell(title.getColumnIndex()).getStringCellValue());
            }
        }
        // The order row must be as wide as the header, so no default column is left without a
        // cell.
        assertEquals(sheet.getRow(0).getLastCellNum(), sheet.getRow(1).getLastCellNum());
    }

    // 102: with chosen columns, a payment entry before another column expands into one column per pay interface, each
    // holding its amount, and the column after it keeps its own title and value
    @Test
    public void chosenColumnsKeepPaymentsAndLaterColumnsAligned() throws Exception {
        ShopFixture other = ShopFixture.shop();
        String id = other.placeOrder(1).optString("id");
        // The pay interface is made after the order is placed. Only the payment below has to name
        // it.
        String payInterfaceId = other.addPayInterface();
        JSONObject paid = new OrderUpdateToPayed().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", id)
                .put("payRecs", new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "12.50").put("tradeNo", "T3"))));
        assertEquals(paid.toString(), "0", paid.optString("code"));
        OrderSearchArgs args = new OrderSearchArgs();
        args.setSellerId(other.merchantId);
        searchUntil(args, 1);
        // The payment entry sits between two plain columns. This is how the test checks that
        // expanding it into one column per interface does not shift the receiver-name column after
        // it.
        JSONArray fields = new JSONArray().put(new JSONObject().put("property", "orderAliasCode").put("title", "订单号"))
                .put(new JSONObject().put("property", "payRecs").put("title", "支付"))
                .put(new JSONObject().put("property", "receiveName").put("title", "收货人姓名"));
        String exportId = IsoneOrderEngine.exportService.addExport(new MockHttpServletRequest(), "orders",
                args, ExportType.order, ExportFileType.excel, other.merchantId, "u_1", fields);

        JSONObject export = waitForState(exportId, "2");
        assertEquals(export.toString(), "2", export.optString("state"));
        Sheet sheet = readWorkbook(export.optString("fileId").split(";")[0]).getSheetAt(0);
        // The payment column is titled with the pay interface's name. That name is made unique by
        // ShopFixture.unique, so the match below cannot hit another column.
        String gateway = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId).optString("payInterfaceName");
        int payColumn = -1;
        int nameColumn = -1;
        for (Cell title : sheet.getRow(0)) {
            // The ternaries keep the last match seen and leave -1 when a title is missing.
            payColumn = gateway.equals(title.getStringCellValue()) ? title.getColumnIndex() : payColumn;
            nameColumn = "收货人姓名".equals(title.getStringCellValue()) ? title.getColumnIndex() : nameColumn;
        }
        // The order code column comes first, at index 0, so the payment column must come after it.
        assertTrue(payColumn > 0);
        assertEquals("12.50", sheet.getRow(1).getCell(payColumn).getStringCellValue());
        // "Li Lei" is the receiver name that ShopFixture.orderParams puts in deliveryInfo.
        assertEquals("Li Lei", sheet.getRow(1).getCell(nameColumn).getStringCellValue());
    }

    // 103: an "all" export of two orders, one of two products, gives a row per item in the default header's
    // order, the order's columns merged over its item rows
    @Test
    public void orderAllExportWritesItemRows() throws Exception {
        ShopFixture other = ShopFixture.shop();
        // A second product of the same merchant. It shares the buyer and delivery rule, so both
        // products can go in one order.
        ShopFixture second = other.anotherProduct();
        JSONObject params = other.orderParams(1);
        // The first order gets a second line: 2 units of the second product, besides 1 unit of the
        // first.
        params.getJSONArray("items").put(new JSONObject().put("skuId", second.realSkuId).put("amount", 2).put("price", "12.50"));
        JSONObject result = new net.taltevan.isone.open.order.OrderAdd().exec(params);
        assertEquals(result.toString(), "0", result.optString("code"));
        // A second order with one item. Together the two orders have 2 + 1 = 3 item rows.
        String single = other.placeOrder(1).optString("id");
        OrderSearchArgs args = new OrderSearchArgs();
        args.setSellerId(other.merchantId);
        // Two indexed orders must exist before the export starts, or the export would miss one.
        assertEquals(2, searchUntil(args, 2).size());
        String exportId = IsoneOrderEngine.exportService.addExport(new MockHttpServletRequest(), "all",
                args, ExportType.orderAll, ExportFileType.excel, other.merchantId, "u_1", new JSONArray());

        JSONObject export = waitForState(exportId, "2");
        assertEquals(export.toString(), "2", export.optString("state"));
        Sheet sheet = readWorkbook(export.optString("fileId").split(";")[0]).getSheetAt(0);
        // A header row plus three item rows, so the last row is number 3.
        assertEquals(3, sheet.getLastRowNum());
        int code = -1;
        int product = -1;
        for (Cell title : sheet.getRow(0)) {
            code = "订单号".equals(title.getStringCellValue()) ? title.getColumnIndex() : code;
            product = "商品编码".equals(title.getStringCellValue()) ? title.getColumnIndex() : product;
        }
        List<String> products = new ArrayList<String>();
        List<String> codes = new ArrayList<String>();
        for (int i = 1; i <= 3; i++) {
            products.add(sheet.getRow(i).getCell(product).getStringCellValue());
            codes.add(sheet.getRow(i).getCell(code).getStringCellValue());
        }
        // Each product id must appear in the product code column of some item row.
        assertTrue(products.toString(), products.containsAll(Arrays.asList(other.productId, second.productId)));
        assertTrue(codes.toString(), codes.contains(IsoneOrderEngine.orderService.getOrder(single).optString("aliasCode")));
        assertTrue(codes.toString(), codes.contains(IsoneOrderEngine.orderService.getOrder(result.optString("orderId")).optString("aliasCode")));
        // The two-item order's order-level cells are merged over its two rows. The first merged
        // region therefore spans two cells of one column.
        assertTrue(sheet.getNumMergedRegions() > 0);
        assertEquals(2, sheet.getMergedRegion(0).getNumberOfCells());
    }

    // 104: an Excel list is stored as a file and filed under its owner and type
    @Test
    public void excelListIsFiledAsExportFile() throws Exception {
        // A unique owner makes sure the registry starts empty for this owner, so the counts below
        // see only this file.
        String owner = ShopFixture.unique("m_exp");
        // The titles are given out of order, "B" at index 1 first. The check that cell 0 reads "A"
        // shows that columns are placed by index, not by list order.
        List<JSONObject> titles = Arrays.asList(new JSONObject().put("index", 1).put("field", "b").put("title", "B"),
                new JSONObject().put("index", 0).put("field", "a").put("title", "A"));
        // Field b is a number, so it is written as a numeric cell and read back with
        // getNumericCellValue.
        List<JSONObject> rows = Arrays.asList(new JSONObject().put("a", "x").put("b", 2));
        assertEquals("ok", ExcelUtils.createExcelList(owner, "list", "memberList", titles, rows));

        JSONObject files = IsoneBaseEngine.exportFileService.getExportFiles(owner);
        JSONArray typed = IsoneBaseEngine.exportFileService.getExportFilesByType(files, "memberList");
        assertEquals(1, typed.length());
        JSONObject file = typed.getJSONObject(0);
        assertEquals("list", file.optString("fileName"));
        Workbook workbook = readWorkbook(file.optString("fileId"));
        assertEquals("A", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        assertEquals(2.0, workbook.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0);

        // Removes entry 0 of the owner's "memberList" files. The reread then shows the type list
        // empty.
        assertTrue(IsoneBaseEngine.exportFileService.removeExportFile(owner, "memberList", 0));
        files = IsoneBaseEngine.exportFileService.getExportFiles(owner);
        assertEquals(0, IsoneBaseEngine.exportFileService.getExportFilesByType(files, "memberList").length());
    }

    // 108: placing an order records the product's sales under "create"; confirmed sales stay apart
    @Test
    public void placedOrderCountsProductSales() throws Exception {
        // A fresh shop, so the product's sales counts start at zero.
        ShopFixture other = ShopFixture.shop();
        // Two units in one order. The create count rises by the units, not by the orders.
        other.placeOrder(2);
        assertEquals(2, IsoneModulesEngine.productSalesService.getProductTotalSalesAmount(other.productId, "create"));
        assertEquals(0, IsoneModulesEngine.productSalesService.getProductTotalSalesAmount(other.productId, "confirm"));
    }

    // 105: a paid order queued for the sales report is turned into indexed sale report lines
    @Test
    public void queuedOrderBecomesSalesReport() throws Exception {
        ShopFixture other = ShopFixture.shop();
        // One unit at 12.50. The payment below pays exactly that amount.
        JSONObject jOrder = other.placeOrder(1);
        String orderId = jOrder.optString("id");
        String payInterfaceId = other.addPayInterface();
        JSONObject paid = new OrderUpdateToPayed().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId)
                .put("payRecs", new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "12.50").put("tradeNo", "T1"))));
        assertEquals(paid.toString(), "0", paid.optString("code"));
        // Queues the order for the sales report. The report process must run before the indexing
        // process, since indexing reads the report lines that the process writes.
        SalesReportUtil.addSalesReportQueByOrderId(orderId);
        SalesReportProcess.run(new String[0]);
        SalesReportIndexingProcess.run(new String[0]);
        // The null argument leaves that search criterion open. The "sale" type picks sale lines,
        // not cancel lines.
        List<JSONObject> reports = SalesReportUtil.getSalesReportByOrder(orderId, null, "sale");
        assertEquals(1, reports.size());
        assertEquals(orderId, reports.get(0).optString("orderId"));
        // The report holds money in hundredths as whole numbers, so 12.50 paid is stored as 1250.
        assertEquals(1250, reports.get(0).getJSONObject("priceInfo").optLong("totalOrderPayPrice"));
    }

    // 105: a paid door-delivered order of two products is reported with no pickup-point flag, and its
    // index document holds the quantity and price summed over both items
    @Test
    public void twoItemSalesReportIndexesItemSums() throws Exception {
        ShopFixture other = ShopFixture.shop();
        JSONObject params = other.orderParams(1);
        params.getJSONArray("items").put(new JSONObject().put("skuId", other.anotherProduct().realSkuId).put("amount", 2).put("price", "12.50"));
        String orderId = new OrderAdd().exec(params).optString("orderId");
        // The amount to pay is read from the order's own price info. The payment then matches
        // whatever freight the delivery rule added to 3 × 12.50.
        String amount = OrderPriceUtil.getPriceFormatValue(OrderUtil.getPriceInfo(IsoneOrderEngine.orderService.getOrder(orderId)),
                OrderPriceKey.totalOrderNeedPayPrice);
        JSONObject paid = new OrderUpdateToPayed().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId)
                .put("payRecs", new JSONArray().put(new JSONObject().put("payInterfaceId", other.addPayInterface()).put("amount", amount).put("tradeNo", "T2"))));
        assertEquals(paid.toString(), "0", paid.optString("code"));
        SalesReportUtil.addSalesReportQueByOrderId(orderId);
        SalesReportProcess.run(new String[0]);
        SalesReportIndexingProcess.run(new String[0]);
        List<JSONObject> reports = SalesReportUtil.getSalesReportByOrder(orderId, null, "sale");
        assertEquals(1, reports.size());
        // A report line with no pickup-point flag reads as an empty string through optString.
        assertEquals("", reports.get(0).optString("isDeliveryPoint"));

        String reportId = reports.get(0).optString("id");
        // Builds the index document for this one report line.
        JSONObject doc = new SalesReportDocumentBuilder(Collections.singletonList(reportId)).getDoc().iterator().next();
        // The quantity is 1 + 2 = 3 units over both items. The index stores numbers padded by
        // FullIndexUtils.padInteger, so the expected value is padded the same way.
        assertEquals(FullIndexUtils.padInteger(3), doc.optString("amount"));
        // The items' prices sum to 3 × 1250 = 3750 hundredths, again padded.
        assertEquals(FullIndexUtils.padInteger(3750), doc.optString("totalPrice"));
    }

    // 105: an organization's voucher body gets one entry for each day with an amount, when the template item's
    // name holds a placeholder after ':'
    @Test
    public void organizationVoucherHasEntryForEveryDay() throws Exception {
        // The organization template: its id list names the key that the daily amounts are filed
        // under. "$s" is the placeholder in the debit amount and in the item name after ':'.
        JSONObject organ = new JSONObject().put("id", new JSONArray().put("10_201102_3")).put("account_code", "1002")
                .put("primary_debit_amount", "$s").put("item", new JSONObject().put("name", "organization:$s"));
        JSONArray body = new JSONArray();
        // The daily amounts hold two days for that key. Each day with an amount gives one voucher
        // body entry, so two entries are expected.
        new OrganizationVoucherBodyFactory().create(new ArrayList<JSONObject>(), body,
                new JSONObject().put("10_201102_3", new JSONObject().put("2026-01-01", 1000).put("2026-01-02", 250)),
                new JSONObject().put("organ", organ));
        assertEquals(2, body.length());
        // In the built entry, the item name ends at the ':' and nothing is put in place of the
        // placeholder.
        assertEquals("organization:", body.getJSONObject(1).getJSONObject("entry")
                .getJSONObject("auxiliary_accounting").getJSONObject("item").getString("name"));
    }

    // 102: an item export with no columns chosen writes each item's ERP price (none here) and gift flag under their own
    // titles in the default header
    @Test
    public void orderItemExportKeepsErpPriceAndGiftUnderTheirTitles() throws Exception {
        OrderSearchArgs args = new OrderSearchArgs();
        args.setSellerId(shop.merchantId);
        // The search result is ignored; this waits until the shared order is indexed before the
        // export reads it.
        searchUntil(args, 1);
        String exportId = IsoneOrderEngine.exportService.addExport(new MockHttpServletRequest(), "items",
                args, ExportType.orderItem, ExportFileType.excel, shop.merchantId, "u_1", new JSONArray());

        JSONObject export = waitForState(exportId, "2");
        assertEquals(export.toString(), "2", export.optString("state"));
        Sheet sheet = readWorkbook(export.optString("fileId").split(";")[0]).getSheetAt(0);
        for (Cell title : sheet.getRow(0)) {
            if ("是否赠品".equals(title.getStringCellValue())) {
                // The gift column of the fixture's plain item holds the value for "not a gift".
                assertEquals("否", sheet.getRow(1).getCell(title.getColumnIndex()).getStringCellValue());
            } else if ("ERP原价".equals(title.getStringCellValue())) {
                // The ERP price column is empty, because the fixture's SKU sets no ERP price. An
                // empty cell under the right title shows the columns did not shift.
                assertEquals("", sheet.getRow(1).getCell(title.getColumnIndex()).getStringCellValue());
            }
        }
    }

    // 105: a single order state given to the sales report search is required, and a single state given to leave
    // out is excluded
    @Test
    public void salesReportSearchTakesOneStateEachWay() throws Exception {
        OrderStateType2OrderState payed = new OrderStateType2OrderState();
        payed.setOrderStateType(OrderStateType.payState);
        payed.setOrderState(OrderState.p201);
        SalesReportSearchArgs args = new SalesReportSearchArgs();
        // With only a required state set, the filter's bool part gets one must clause and no
        // must_not array.
        args.setOrderStateType2state(payed);
        JSONObject bool = SalesReportQueryBuilder.getInstance().buildFilter(args).toJSON().getJSONObject("bool");
        assertEquals(1, bool.getJSONArray("must").length());
        assertEquals(null, bool.optJSONArray("must_not"));
        // The required state is cleared first, so the second filter holds only the exclusion.
        args.setOrderStateType2state(null);
        args.setNotHasOrderStateType2state(payed);
        bool = SalesReportQueryBuilder.getInstance().buildFilter(args).toJSON().getJSONObject("bool");
        assertEquals(null, bool.optJSONArray("must"));
        assertEquals(1, bool.getJSONArray("must_not").length());
    }

    // 105: the XML of a report without its root element keeps the root's content
    @Test
    public void reportXmlWithoutRootKeepsContent() throws Exception {
        JSONObject data = new JSONObject().put("report", new JSONObject().put("merchant", "m1").put("total", "12.50"));
        // Passing false leaves out the root element "report" and writes only its children.
        assertEquals("<merchant>m1</merchant><total>12.50</total>", XMLUtils.getXml(data, false));
    }

    // 105: a cancelled paid order whose delivery fee was waived in full is reported with no real delivery, and the
    // whole refund as product price
    @Test
    public void cancelReportKeepsOrderDeliveryDiscount() throws Exception {
        ShopFixture other = ShopFixture.shop();
        String payInterfaceId = other.addPayInterface();
        // A delivery price of 5 and a discount of 5 waive the fee in full, so the order still
        // costs 12.50.
        JSONObject added = new OrderAdd().exec(other.orderParams(1).put("deliveryPrice", "5").put("deliveryPreferPrice", "5"));
        String orderId = added.optString("orderId");
        JSONObject paid = new OrderUpdateToPayed().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId)
                .put("payRecs", new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "12.50").put("tradeNo", "T4"))));
        assertEquals(paid.toString(), "0", paid.optString("code"));
        // A cancel refund of the whole 12.50, paid back through the same pay interface as the
        // payment.
        JSONObject refund = new RefundOrderAdd().exec(new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", other.merchantId)
                .put("orderAliasCode", OrderUtil.getOrderAliasCode(IsoneOrderEngine.orderService.getOrder(orderId)))
                .put("refundType", "cancel").put("reason", "re_50001").put("totalRefundPrice", "12.50").put("factRefundPrice", "12.50")
                .put("refundInfo", new JSONArray().put(new JSONObject().put("refundInterfaceId", payInterfaceId).put("money", "12.50"))));
        assertEquals(refund.toString(), "0", refund.optString("code"));
        String refundOrderId = refund.optString("refundOrderId");
        // the gateway pays the refund back: its record turns paid, which queues the cancel report
        JSONObject jRefund = IsoneModulesEngine.refundService.getRefund(refundOrderId);
        // The gateway's refund record turns to state "1" with 1250 refunded, which is 12.50 in
        // hundredths.
        jRefund.getJSONArray("refundInfo").getJSONObject(0).put("state", "1").put("factRefundPrice", 1250);
        IsoneModulesEngine.refundService.updateRefundOrder(refundOrderId, jRefund, "u_0");
        SalesReportProcess.run(new String[0]);
        SalesReportIndexingProcess.run(new String[0]);
        // Cancel report lines are found under the refund order's id and the "cancel" type, not
        // under the order's id.
        List<JSONObject> reports = SalesReportUtil.getSalesReportByOrder(refundOrderId, null, "cancel");
        assertEquals(1, reports.size());
        JSONObject priceInfo = reports.get(0).getJSONObject("priceInfo");
        // The 5 delivery fee minus the 5 discount leaves 0 real delivery.
        assertEquals(0, priceInfo.optLong("totalDeliveryRealPrice"));
        // The refund is reported as negative money, so the whole 12.50 appears as -1250 of product
        // price.
        assertEquals(-1250, priceInfo.optLong("totalProductPrice"));
    }
}

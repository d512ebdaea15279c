/*
 * Covers orders other than common ones: voucher orders paid with a delivery ticket, barter orders
 * paid with points and e-wallet, the weight sum behind voucher delivery, and the Excel order
 * import job. Each test builds its own shop fixture. buyFlowOrder turns a placed order back into
 * what the buy flow hands the order service, addVoucher creates a voucher type bound to the shop's
 * SKU with one active ticket, and voucherOrder pays an order with that ticket. Tests that need the
 * full-text index run the slow normal task and poll, up to 50 times 200 ms apart, before checking.
 * The import test serves stored files from a local HTTP server and captures standard error while
 * the job runs, restoring both in finally.
 */
package net.taltevan.isone.modules.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.order.process.ImportExcelOrderProcess;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.user.IUserService;
import net.taltevan.isone.modules.user.LoginUtil;
import net.taltevan.isone.lucene.search.deliveryticket.ticket.DeliveryTicketSearchArgs;
import net.taltevan.isone.modules.deliveryticket.bean.BindProductBean;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.isone.modules.order.bean.OrderType;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.filesystem.LocalFileSystem;
import net.taltevan.pigeon.flexobject.IFlexObjectFactory;

import org.json.JSONArray;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;
import org.junit.Test;

/** Voucher and barter orders, and the Excel order import. */
public class OrderVariantsJobsTest {

    /** The order as the buy flow hands it to the order service: a copy of the open API's order for one unit. */
    private static JSONObject buyFlowOrder(ShopFixture shop, OrderType type) throws Exception {
        // Copying through toString keeps the fixture's own order as it was. The removed keys are
        // those the open API added when it saved the order. Note that the call also places one
        // unit through the open API, which takes stock.
        JSONObject order = new JSONObject(shop.placeOrder(1).toString());
        for (String key : new String[] {"id", "aliasCode", "states", "payRecs", "v", "addOrderDealFlag", "createTime"}) {
            order.remove(key);
        }
        // put returns the order, so the returned copy carries the type name.
        return order.put("orderType", type.name());
    }

    /**
     * The voucher type is priced "1250" and bound to one unit of the shop's SKU. The ticket is
     * added active, not frozen and not invalid, so the voucher checks accept it. Returns the id
     * that addDeliveryTicket gives back.
     */
    private static String addVoucher(ShopFixture shop) throws Exception {
        DeliveryTicketType type = new DeliveryTicketType();
        type.setName(ShopFixture.unique("voucher type"));
        type.setObjType("objType_general");
        type.setCoding(ShopFixture.unique("VT"));
        type.setTotalPrice("1250");
        BindProductBean bound = new BindProductBean();
        bound.setProductId(shop.productId);
        bound.setSkuId(shop.skuId);
        bound.setQuantity("1");
        type.setBindProduct(Collections.singletonList(bound));
        String typeId = IsoneModulesEngine.deliveryTicketTypeService.addDeliveryTicketType(type, "objType_general", shop.merchantId);
        DeliveryTicket ticket = new DeliveryTicket();
        ticket.setTicketNumber(ShopFixture.unique("V"));
        // The ticket id comes from the service's getId for its object type and number, so the
        // number must be set first.
        ticket.setId(IsoneModulesEngine.deliveryTicketService.getId("objType_general", ticket.getTicketNumber()));
        ticket.setMerchantId(shop.merchantId);
        ticket.setTicketTypeId(typeId);
        ticket.setTicketBatchId(ShopFixture.unique("batch"));
        ticket.setFrozen("0");
        ticket.setInvalid("0");
        ticket.setActivated("1");
        return IsoneModulesEngine.deliveryTicketService.addDeliveryTicket(ticket);
    }

    private static JSONObject voucherOrder(ShopFixture shop, String ticketId) throws Exception {
        JSONObject order = buyFlowOrder(shop, OrderType.delVouchers);
        String number = IsoneModulesEngine.deliveryTicketService.getDeliveryTicket(ticketId).getTicketNumber();
        // The single pay record names the voucher by both id and number.
        OrderUtil.setPayRecArrayInfo(order, new JSONArray().put(new JSONObject().put("id", ShopFixture.unique("pr"))
                .put("payInterfaceId", "payi_9").put("vouchersId", ticketId).put("vouchersNumb", number)));
        return order;
    }

    /**
     * Read back as a string: "1" when frozen and "0" when not, as the assertions compare.
     */
    private static String frozen(String ticketId) throws Exception {
        return IsoneModulesEngine.deliveryTicketService.getDeliveryTicket(ticketId).getFrozen();
    }

    // A voucher order freezes the voucher it is paid with and takes the stock. A second order
    // with the same voucher is refused, gives its stock back and leaves the first order's hold on the voucher.
    @Test
    public void voucherOrderFreezesItsVoucherOnce() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String ticketId = addVoucher(shop);
        // Stock count: each voucherOrder call places one unit through the open API, and this
        // accepted order takes another, leaving 8 sellable.
        String orderId = IsoneOrderEngine.orderService.addOrder(voucherOrder(shop, ticketId), OrderType.delVouchers, shop.buyerId);
        assertTrue(DelVouchersOrderAddHelper.checkOrderFreezeVouchers(IsoneOrderEngine.orderService.getOrder(orderId)));
        assertEquals("1", frozen(ticketId));
        assertEquals(8, shop.sellable());

        try {
            // The second voucherOrder places one more unit (9 taken, 7 left). Its refused addOrder
            // gives back what it took, so sellable stays 7 and the ticket stays frozen.
            IsoneOrderEngine.orderService.addOrder(voucherOrder(shop, ticketId), OrderType.delVouchers, shop.buyerId);
            fail("voucher used twice");
        } catch (Exception refused) {
            // the voucher is already held by the first order
        }
        assertEquals(7, shop.sellable());
        assertEquals("1", frozen(ticketId));
    }

    // The vouchers a buyer picks are checked before the order: none picked is refused, a frozen
    // one is refused, and a good one yields the products it is bound to.
    @Test
    public void pickedVouchersAreChecked() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String ticketId = addVoucher(shop);
        String number = IsoneModulesEngine.deliveryTicketService.getDeliveryTicket(ticketId).getTicketNumber();
        DeliveryTicketSearchArgs args = new DeliveryTicketSearchArgs();
        args.setTicketNumber(number);
        // The picks are looked up after indexing, so the loop waits until a search by the ticket's
        // number finds it, for about 10 s at most.
        for (int i = 0; i < 50 && IsoneFulltextSearchEngine.searchServices.search(args).getTotal() < 1; i++) {
            NormalTaskProcess.run(new String[] {"slow"});
            Thread.sleep(200);
        }
        // A pick with checked 0 counts as nothing picked and gives errCode 41.
        assertEquals(41, DelVouchersOrderAddHelper.validityVouchers(new JSONObject().put(number, new JSONObject().put("checked", 0))).optInt("errCode"));

        JSONObject picked = new JSONObject().put(number, new JSONObject().put("checked", 1));
        // A good pick gives result 1, and the first entry of vouchersListInfo lists the bound
        // product with the shop's skuId.
        JSONObject checked = DelVouchersOrderAddHelper.validityVouchers(picked);
        assertEquals(1, checked.optInt("result"));
        JSONObject products = checked.getJSONArray("vouchersListInfo").getJSONObject(0).getJSONArray("products").getJSONObject(0);
        assertEquals(shop.skuId, products.optString("skuId"));

        // After the ticket is frozen, the same pick is refused with an exception whose message
        // contains OERT400.
        IsoneModulesEngine.deliveryTicketService.freezeDeliveryTicket(Collections.singletonList(ticketId), "u_sys", "held");
        try {
            DelVouchersOrderAddHelper.validityVouchers(picked);
            fail("frozen voucher accepted");
        } catch (Exception refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("OERT400"));
        }
    }

    // Cancelling a voucher order gives its voucher back.
    @Test
    public void cancelledVoucherOrderUnfreezesVoucher() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // The state rules of voucher orders, as the back office saves them, until the seed holds them.
        IFlexObjectFactory store = StaticPigeonEngine.pigeon.getFlexObjectFactory();
        // The common order type's rules are copied under the delVouchers key only when that key is
        // missing, so a saved rule is never overwritten.
        if (store.getContent("OrderStateModifyRule_common_delVouchers") == null) {
            store.saveContent("OrderStateModifyRule_common_delVouchers", store.getContent("OrderStateModifyRule_common_common"));
        }
        String ticketId = addVoucher(shop);
        String orderId = IsoneOrderEngine.orderService.addOrder(voucherOrder(shop, ticketId), OrderType.delVouchers, shop.buyerId);
        JSONObject cancelled = new net.taltevan.isone.open.order.OrderUpdateToCancel()
                .exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId));
        assertEquals(cancelled.toString(), "0", cancelled.optString("code"));
        // Cancelling sets the voucher's frozen flag back to "0".
        assertEquals("0", frozen(ticketId));
    }

    // A barter (points exchange) order takes its points and e-wallet part even beyond the
    // buyer's balance, and takes the stock.
    @Test
    public void barterOrderTakesPointsAndEWalletAllowingNegative() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject order = buyFlowOrder(shop, OrderType.barter);
        // 300 of points and 500 of e-wallet are taken from a buyer with no balance, leaving -300
        // and -500. Stock is 8 after one unit placed by buyFlowOrder and one taken by addOrder.
        OrderUtil.getPriceInfo(order).put("integralPayPrice", 300).put("cardPayPrice", 500).put("totalOrderNeedPayPrice", 450);
        IsoneOrderEngine.orderService.addOrder(order, OrderType.barter, shop.buyerId);
        assertEquals(-300, OrderCardHelper.getUserMoneyAmount(shop.buyerId, "shoppingIntegral"));
        assertEquals(-500, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));
        assertEquals(8, shop.sellable());
    }

    // A voucher cart weighs each product's weight times the amount taken; the weight prices its delivery.
    @Test
    public void voucherCartWeightCountsEachProduct() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject product = IsoneModulesEngine.productService.getProduct(shop.productId);
        // The product is checked out with its current _v before it is updated and checked in with
        // weight "0.5".
        IsoneModulesEngine.productService.checkout(shop.productId, "u_sys", product.optString("_v"));
        IsoneModulesEngine.productService.updateProductAndCheckin(shop.productId, product.put("weight", "0.5"), "u_sys", shop.merchantId, "update");
        product = IsoneModulesEngine.productService.getProduct(shop.productId).put("buyAmount", 3);
        // 0.5 weight times 3 bought is 1.5, returned as 1500, so the sum comes back scaled by
        // 1000.
        assertEquals(1500, DelVouchersOrderAddHelper.calculateOrderTotalWeight(Collections.singletonList(product)));
    }

    private static String addRegion(String parentId, String name) throws Exception {
        // Adds a region column under parentId and returns its id, so the nested calls build
        // province, then city, then district.
        return IsoneBaseEngine.columnService.addToColumn(parentId, new JSONObject().put("name", name).put("columntype", "coltype_RegionMgt"));
    }

    /** A workbook as the import template lays it out: one header row, then one order a row. */
    private static Workbook workbook(String[]... rows) {
        // HSSFWorkbook writes the .xls format, and every cell is set as a string.
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        return workbook;
    }

    // A spreadsheet queued for import is read back over HTTP; each row becomes an order of the
    // row's member, region and SKU lines, and a bad row is logged while the rest still come in. The
    // order attribute template it reads is there, so nothing fails on it.
    @Test
    public void excelOrderImportAddsOneOrderPerRow() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String payId = shop.addPayInterface();
        // The unique suffix keeps the region names and the imported member's name apart from those
        // made by other runs.
        String n = ShopFixture.unique("");
        String district = addRegion(addRegion(addRegion("col_region", "Prov" + n), "City" + n), "Dist" + n);
        ColumnSearchArgs args = new ColumnSearchArgs();
        args.setColumnType("coltype_RegionMgt");
        args.setName("Dist" + n);
        // The import resolves regions by name, so this waits until the new district shows up in
        // the search.
        for (int i = 0; i < 50 && IsoneFulltextSearchEngine.searchServices.search(args).getTotal() < 1; i++) {
            NormalTaskProcess.run(new String[] {"slow"});
            Thread.sleep(200);
        }
        // The column layout of the import template, as the back office saves it, until the seed holds it.
        IFlexObjectFactory store = StaticPigeonEngine.pigeon.getFlexObjectFactory();
        if (store.getContent("order_excel_config") == null) {
            // Maps order fields to cells 0 to 14. Each row then carries one SKU line in cells 15
            // to 18: the SKU, the amount, the unit price and the line total.
            store.saveContent("order_excel_config", "{\"loginId\":0,\"name\":1,\"mobile\":2,\"phone\":3,\"sheng\":4,\"shi\":5,\"qu\":6,"
                    + "\"address\":7,\"totalOrderPrice\":8,\"totalDeliveryPrice\":9,\"payId\":10,\"invoiceTypeKey\":11,"
                    + "\"invoiceTitle\":12,\"invoiceContent\":13,\"channelSource\":14}");
        }
        String loginId = IsoneModulesEngine.memberService.getUser(shop.buyerId).optString("loginId");
        // The header row has 19 cells with content that is not used. The data rows start at row 2
        // in the import log.
        String[] header = new String[19];
        java.util.Arrays.fill(header, "h");
        // Row 2 is two units at 12.50 (25.00) plus 6.00 delivery, 31.00 in all. Row 3 is one unit
        // with no delivery. Row 4 names an unknown SKU. Row 5 has an empty login id.
        Workbook sheet = workbook(header,
                new String[] {loginId, "Li Lei", "13800000000", "", "Prov" + n, "City" + n, "Dist" + n, "1 Long Road", "31.00", "6.00",
                        payId, "", "", "", "", shop.realSkuId, "2", "12.50", "25.00"},
                new String[] {loginId, "Lin Tao", "13700000000", "", "Prov" + n, "City" + n, "Dist" + n, "3 Long Road", "12.50", "0",
                        payId, "", "", "", "", shop.realSkuId, "1", "12.50", "12.50"},
                new String[] {loginId, "Han Mei", "13900000000", "", "Prov" + n, "City" + n, "Dist" + n, "2 Long Road", "12.50", "0",
                        payId, "", "", "", "", "NO-SUCH-SKU", "1", "12.50", "12.50"},
                new String[] {"", "Wang" + n, "13600000000", "", "Prov" + n, "City" + n, "Dist" + n, "4 Long Road", "12.50", "0",
                        payId, "", "", "", "", shop.realSkuId, "1", "12.50", "12.50"});
        // The sheet is uploaded and then registered as a file record under col_file. The record's
        // id is what the import queue takes.
        String path = IsoneBaseEngine.fileService.uploadFile(sheet, "orders.xls").optString("fileId");
        String fileId = IsoneBaseEngine.fileService.addFile(new JSONObject().put("fileId", path).put("fileName", "orders.xls"), "col_file");

        // The web server that serves uploaded files, here a small one on this machine.
        final LocalFileSystem files = (LocalFileSystem) StaticPigeonEngine.pigeon.getFileSystem();
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/upload", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Strips the "/upload" prefix and sends back the stored file's bytes from the
                // local file system.
                byte[] bytes = Files.readAllBytes(files.getFile(exchange.getRequestURI().getPath().substring("/upload".length())).toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        // Points file URLs at this server, so the import job fetches the sheet over HTTP. finally
        // sets them back to "/upload".
        files.setUrl("http://localhost:" + server.getAddress().getPort() + "/upload");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured with autoflush, so the assertion below can check that nothing
        // about loadOrderAttr was printed.
        System.setErr(new PrintStream(printed, true));
        try {
            // Queues the file for the shop's merchant, then runs the import job once on this
            // thread.
            IsoneOrderEngine.excelOrderService.addExcelOrderQue(fileId, shop.merchantId);
            ImportExcelOrderProcess.run(null);
        } finally {
            System.setErr(err);
            files.setUrl("/upload");
            server.stop(0);
        }
        assertFalse(printed.toString(), printed.toString().contains("loadOrderAttr"));

        String log = IsoneOrderEngine.excelOrderService.getExcelOrderLog(fileId);
        // The log text says row 2 was imported and gives its order id. The non-greedy group
        // captures the id up to the following </br>.
        Matcher imported = Pattern.compile("第2行订单导入成功：订单id->(\\S+?)</br>").matcher(log);
        assertTrue(log, imported.find());
        assertTrue(log, log.contains("第3行订单导入成功"));
        // Row 4's unknown SKU is logged as incorrect data, while rows 3 and 5 still come in.
        assertTrue(log, log.contains("第4行数据不正确"));
        // A row with no login id makes its buyer a member "import_" + name, whose password is not a fixed one.
        assertTrue(log, log.contains("第5行订单导入成功"));
        JSONObject member = IsoneModulesEngine.memberService.getUserByKey("import_Wang" + n);
        // Logging in as the new member with "000000" gives INPUT_USER_PASSWORD_ERROR.
        assertEquals(IUserService.INPUT_USER_PASSWORD_ERROR, LoginUtil.checkLogin(member, "000000", LoginUtil.TARGET_MEMBER));
        JSONObject order = IsoneOrderEngine.orderService.getOrder(imported.group(1));
        assertEquals(shop.buyerId, OrderUtil.getBuyerId(order));
        assertEquals(district, OrderUtil.getDeliveryInfo(order).optString("regionId"));
        // Row 2's total of 31.00 is stored as 3100.
        assertEquals(3100, OrderUtil.getPriceInfo(order).optLong("totalOrderPrice"));
        // The three imported rows take 2 + 1 + 1 units, and the unknown-SKU row takes none.
        assertEquals(6, shop.sellable());
    }
}

/*
 * Runs the partner jobs against real partner databases: the Taifu ERP, the SYT ERP, and the SMScat
 * out-box. Each test writes rows directly into a partner table through JDBC, using the update and
 * first helpers. It then runs a process class's static run entry, or sends through the shop, and
 * checks the result both in the shop and back in the partner tables. Several tests turn on a
 * shop-wide switch, either the flex object AJ_jointConfig or the isAbutmentErp system argument,
 * and turn it off again in a finally block, so a failing process does not leave it on for later
 * tests.
 */
package net.taltevan.thirdinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderJobsTest;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.sms.impl.SMScatService;
import net.taltevan.isone.modules.sms.impl.smscat.SmsCatConnection;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.open.order.OrderUpdateLogisticsInfo;
import net.taltevan.isone.open.order.OrderUpdateToConfirm;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.merchant.MerchantGet;
import net.taltevan.isone.open.product.ProductGet;
import net.taltevan.isone.open.user.UserAdd;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.syt.conn.ErpConnection;
import net.taltevan.thirdinterface.syt.process.SytErpImportMemberIntegralProcess;
import net.taltevan.thirdinterface.syt.process.SytErpSaveProcess;
import net.taltevan.thirdinterface.taifu.bean.ThirdConnection;
import net.taltevan.thirdinterface.taifu.process.ExchangeThirdDownUserProcess;
import net.taltevan.thirdinterface.taifu.process.ExchangeThirdProductInfoProcess;
import net.taltevan.thirdinterface.taifu.process.ExchangeThirdSKUProcess;
import net.taltevan.thirdinterface.taifu.process.ExchangeThirdStockProcess;
import net.taltevan.thirdinterface.taifu.process.SendOnLineUserToThirdProcess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The partner databases and SMS through SMScat: the databases that .ci/db-setup makes
 * (taifu, syt, smscat), reached through the settings files their connection classes read.
 */
public class PartnerDatabasesJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the shop fixture once, before any test creates shops, users or orders.
        ShopFixture.start();
    }

    /**
     * Binds values in order to parameters 1 to n and returns the count of rows changed; the
     * statement is closed in finally even when the update throws.
     */
    static int update(Connection conn, String sql, Object... values) throws Exception {
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns the first row's first column as a string, or null when the query finds no row;
     * closing the statement also closes its result set.
     */
    static String first(Connection conn, String sql, Object... values) throws Exception {
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            stmt.close();
        }
    }

    // Taifu: a product row and then a stock row of the ERP are taken into the shop by their
    // processes; a change row whose product the ERP does not hold adds nothing
    @Test
    public void taifuProductAndStockRowsReachTheShop() throws Exception {
        String gcode = ShopFixture.unique("G");
        // A code that is never inserted into tb_gds, so its change row refers to a product the ERP
        // does not hold.
        String missing = ShopFixture.unique("G");
        Connection conn = ThirdConnection.getConnection();
        try {
            // earlier runs' change rows point at products of another program run
            update(conn, "delete from tb_trans_to_ec");
            // Clearing the status rows leaves the run's own status row as the only one that
            // first() can read afterwards.
            update(conn, "delete from tb_trans_status");
            update(conn, "insert into tb_gds (c_gcode, c_name, c_ccode, c_trademark, c_produce, c_basic_unit, c_price, c_model) values (?,?,?,?,?,?,?,?)",
                    gcode, "Green tea", "C01", "T01", "Hangzhou", "box", 12.5, "GT-1");
            // The missing code's change row goes in first, so the highest change id belongs to
            // gcode's row.
            update(conn, "insert into tb_trans_to_ec (c_proc, c_type, c_key1) values ('商品', '新增', ?)", missing);
            update(conn, "insert into tb_trans_to_ec (c_proc, c_type, c_key1) values ('商品', '新增', ?)", gcode);
            ExchangeThirdProductInfoProcess.run(new String[0]);

            // A change row with no matching ERP product leaves an empty relation instead of a
            // product.
            assertEquals("", IsoneModulesEngine.exchangeThirdProductInfoService.getRelationProductId(missing));
            String productId = IsoneModulesEngine.exchangeThirdProductInfoService.getRelationProductId(gcode);
            JSONObject jProduct = ProductFunction.getProduct(productId);
            assertEquals("Green tea", jProduct.optJSONObject("title1").optString("value"));
            // the shop's default merchant, which the open API answers
            assertEquals("m_100", jProduct.optString("merchantId"));
            assertEquals("0", new MerchantGet().exec(new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", "m_100")).optString("code"));
            // The new product starts with publishState 0, and the stock change below raises it to
            // 1.
            assertEquals("0", jProduct.optJSONObject("noversion").optString("publishState"));
            // After the run, the process's status row holds the highest change id, the id of the
            // last row it handled.
            assertEquals(first(conn, "select max(c_id) from tb_trans_to_ec"),
                    first(conn, "select c_id from tb_trans_status where c_proc='商品'"));

            // A stock change of 5 for the barcode B followed by the goods code, then a change row
            // that names both keys.
            update(conn, "insert into tb_gdsstore_chg (c_gcode, c_barcode, c_number) values (?,?,?)", gcode, "B" + gcode, 5);
            update(conn, "insert into tb_trans_to_ec (c_proc, c_type, c_key1, c_key2) values ('库存异动', '修改', ?, ?)", gcode, "B" + gcode);
            ExchangeThirdStockProcess.run(new String[0]);
            assertEquals("1", ProductFunction.getProduct(productId).optJSONObject("noversion").optString("publishState"));
        } finally {
            conn.close();
        }
    }

    // Taifu: a goods size row of the ERP becomes a SKU of its product, named by the ERP's values, and
    // the product is answered with its SKUs
    @Test
    public void taifuSizeRowBecomesASkuOfItsProduct() throws Exception {
        String gcode = ShopFixture.unique("G");
        String guid = ShopFixture.unique("S");
        Connection conn = ThirdConnection.getConnection();
        try {
            // Each test inserts a new goods code, so its rows never clash with earlier runs, and
            // no tables are cleared here.
            update(conn, "insert into tb_gds (c_gcode, c_name, c_ccode, c_trademark, c_produce, c_basic_unit, c_price, c_model) values (?,?,?,?,?,?,?,?)",
                    gcode, "Oolong", "C01", "T01", "Fujian", "box", 20, "OL-1");
            // The size row's c_gs_id and c_gs_value become the SKU name, and its barcode becomes
            // the SKU's outerId.
            update(conn, "insert into tb_gds_stock_size (c_guid, c_gcode, c_barcode, c_gs_id, c_gs_value) values (?,?,?,?,?)", guid, gcode, "B" + guid, "颜色", "红");
            update(conn, "insert into tb_trans_to_ec (c_proc, c_type, c_key1) values ('商品', '新增', ?)", gcode);
            update(conn, "insert into tb_trans_to_ec (c_proc, c_type, c_key1) values ('商品属性', '新增', ?)", guid);
        } finally {
            conn.close();
        }
        // The product process runs first, so the product exists before the SKU process handles the
        // size row.
        ExchangeThirdProductInfoProcess.run(new String[0]);
        ExchangeThirdSKUProcess.run(new String[0]);

        String productId = IsoneModulesEngine.exchangeThirdProductInfoService.getRelationProductId(gcode);
        JSONObject got = new ProductGet().exec(new JSONObject().put("appMerchantId", "head_merchant").put("productId", productId).put("fields", "skus"));
        assertEquals(got.toString(), "0", got.optString("code"));
        JSONArray skus = got.getJSONObject("product").getJSONArray("skus");
        // The last SKU in the list is taken as the one this test added.
        JSONObject sku = skus.getJSONObject(skus.length() - 1);
        assertEquals("B" + guid, sku.optString("outerId"));
        // The SKU name joins the two ERP values with a colon.
        assertEquals("颜色:红", sku.optString("attrNames"));
    }

    // Taifu: a run while the partner switches are set leaves its process free to run again
    @Test
    public void taifuRunsWithTheSwitchesSetLeaveTheirProcessesFree() throws Exception {
        // org.json accepts the single-quoted keys; all three switches are turned on, and the
        // finally block stores null over them.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("AJ_jointConfig",
                "{'openState_exchangeProduct':true, 'openState_inventory':true, 'openState_exchangeUser':true}");
        try {
            ExchangeThirdProductInfoProcess.run(new String[0]);
            ExchangeThirdSKUProcess.run(new String[0]);
            ExchangeThirdStockProcess.run(new String[0]);
            SendOnLineUserToThirdProcess.run(new String[0]);
        } finally {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("AJ_jointConfig", null);
        }
        // Each process's static isRunning flag must be false once its run has returned.
        assertFalse(ExchangeThirdProductInfoProcess.isRunning || ExchangeThirdSKUProcess.isRunning
                || ExchangeThirdStockProcess.isRunning || SendOnLineUserToThirdProcess.isRunning);
    }

    // Taifu: an ERP customer row marks the shop member of that mobile as a downstream member with
    // its quota
    @Test
    public void taifuCustomerRowMarksTheShopMember() throws Exception {
        // For a non-negative nanoTime, the remainder plus 10000000 always has eight digits, for
        // example 1234 gives 13910001234, an 11-digit mobile.
        String mobile = "139" + (10000000 + System.nanoTime() % 89999999);
        String userId = new UserAdd().exec(new JSONObject().put("appMerchantId", "head_merchant").put("loginId", ShopFixture.unique("tf"))
                .put("password", "pw12345").put("mobile", mobile)).optString("userId");
        // The member's custom attributes, as the storefront's registration form starts them
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId).put("DynaAttrs", new JSONObject());
        IsoneModulesEngine.memberService.updateUser(jUser, userId);
        String customerNo = ShopFixture.unique("TF");
        Connection conn = ThirdConnection.getConnection();
        try {
            // Clearing the older member change rows leaves this customer's row as the only one the
            // process handles.
            update(conn, "delete from tb_trans_to_ec where c_proc='会员'");
            // The ERP customer is matched to the shop member by its mobile, and its usable score
            // of 88 is the quota.
            update(conn, "insert into tb_customer (c_no, c_tele2, c_canuse_score) values (?,?,?)", customerNo, mobile, 88);
            update(conn, "insert into tb_trans_to_ec (c_proc, c_type, c_key1) values ('会员', '修改', ?)", customerNo);
        } finally {
            conn.close();
        }
        ExchangeThirdDownUserProcess.run(new String[0]);

        JSONObject jAttrs = IsoneModulesEngine.userService.getUser(userId).optJSONObject("DynaAttrs");
        // The score lands as the string 88 in one custom attribute, and the member is marked
        // downstream by a value id in another.
        assertEquals("88", jAttrs.optJSONObject("attr_tf_1155").optString("value"));
        assertEquals("sv_tf_1164", jAttrs.optJSONObject("attr_tf_1154").optString("valueId"));
    }

    // SYT: with the ERP docking on, a member's ERP card points come into the shop account and go
    // back out to the ERP's sync table, negated
    @Test
    public void sytMemberPointsGoOutToTheErp() throws Exception {
        String buyerId = ShopFixture.newBuyer();
        String cardId = ShopFixture.unique("CARD");
        String kkhcode = ShopFixture.unique("K");
        String idcard = ShopFixture.unique("ID");
        // The card record's id is the card number and the ID number joined by an underscore.
        IsoneModulesEngine.userService.addCardInfo(new JSONObject().put("id", kkhcode + "_" + idcard).put("userId", buyerId)
                .put("idCard", kkhcode).put("identificationCard", idcard).put("cardCode", cardId));
        Connection conn = ErpConnection.getConnection();
        try {
            update(conn, "delete from ret_cuxiaoka");
            // The ERP customer id is the buyer id followed by the card id, and the card carries
            // 3.5 points.
            update(conn, "insert into ret_gukezl (gukeid, idcard) values (?,?)", buyerId + cardId, idcard);
            update(conn, "insert into ret_cuxiaoka (cardid, kkhcode, gukeid, jifen, beactive, isdj, kaleixid) values (?,?,?,?,'是','否','RCC00000001')",
                    cardId, kkhcode, buyerId + cardId, 3.5);

            // The docking switch is turned off in finally, even when the import throws.
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "isAbutmentErp", "true");
            try {
                SytErpImportMemberIntegralProcess.run(new String[0]);
            } finally {
                SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "isAbutmentErp", "false");
            }
            // The 3.5 ERP points appear as an account amount of 350 in the shop, 100 times the
            // point value.
            assertEquals(350, AccountFunction.getObjAmount(AccountFunction.getUserAccount(buyerId, "shoppingIntegral").getString("id")));
            // The sync table gets the same points negated for this card.
            assertEquals("-3.5", first(conn, "select jifen from wkt2syt_hy where cardid=?", cardId));
        } finally {
            conn.close();
        }
    }

    // SYT: with the ERP docking on, a paid stocking order of the SYT merchant m_100 that has its courier is
    // written to the ERP's order tables
    @Test
    public void sytStockingOrderGoesToTheErp() throws Exception {
        // The order must be paid, confirmed and given a courier and waybill before the save
        // process writes it to the ERP.
        ShopFixture shop = ShopFixture.shop("m_100");
        JSONObject order = shop.placeOrder(1);
        String orderId = order.optString("id");
        String aliasCode = order.optString("aliasCode");
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", shop.addPayInterface()).put("amount", "12.50").put("tradeNo", ShopFixture.unique("T")));
        assertEquals("0", OrderJobsTest.call(new OrderUpdateToPayed(), orderId, "payRecs", pay).optString("code"));
        assertEquals("0", OrderJobsTest.call(new OrderUpdateToConfirm(), orderId).optString("code"));
        assertEquals("0", OrderJobsTest.call(new OrderUpdateLogisticsInfo(), orderId, "logisticsId", shop.addCourier(), "waybill", "WB8").optString("code"));
        Connection conn = ErpConnection.getConnection();
        try {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "isAbutmentErp", "true");
            try {
                SytErpSaveProcess.run(new String[0]);
            } finally {
                SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "isAbutmentErp", "false");
            }
            // The ERP order tables are keyed by the order's aliasCode, and the detail row holds
            // the fixture's product id.
            assertEquals("已支付", first(conn, "select payState from orderBill where oId=?", aliasCode));
            assertEquals(shop.productId, first(conn, "select cGcode from orderDetail where oId=?", aliasCode));
        } finally {
            // Removes this order's rows from all three ERP tables, even when an assertion fails;
            // only fixed table names are joined into the SQL.
            for (String table : new String[] {"orderBill", "orderDetail", "orderPay"}) {
                update(conn, "delete from " + table + " where oId=?", aliasCode);
            }
            conn.close();
        }
    }

    // SMScat: a message sent through a merchant's SMScat interface (its sending channel) becomes a row
    // of the out-box
    @Test
    public void smsThroughSmsCatLandsInTheOutBox() throws Exception {
        // The SMScat settings serve both as the new interface's parameters and, below, as the
        // connection used to read the out-box.
        JSONObject jSettings = SmsCatConnection.getProperties();
        JSONObject jInterface = new JSONObject().put("isApp", "1").put("interfaceType", ShopFixture.unique("smscat"))
                .put("batchType", "true").put("interfaceAPI", SMScatService.class.getName());
        // A unique interface type keeps this interface separate from those of earlier runs.
        String interfaceId = IsoneModulesEngine.sms.addSmsInterface(jInterface);
        JSONArray jParams = new JSONArray();
        for (Iterator it = jSettings.keys(); it.hasNext();) {
            String key = (String) it.next();
            // Each settings key becomes one parameter, with the setting's value as a string.
            jParams.put(new JSONObject().put("innerName", key).put("values", jSettings.optString(key)));
        }
        IsoneModulesEngine.sms.addSmsInterfaceParams(interfaceId, jParams);
        String message = ShopFixture.unique("Your code is ");
        try {
            // A plain 11-digit number is sent.
            assertTrue(IsoneModulesEngine.smsContext.sendSms(new JSONObject().put("phone", "13800000000").put("message", message)));
            // a 17 number written with a leading 0 goes out with 11 digits
            assertTrue(IsoneModulesEngine.smsContext.sendSms(new JSONObject().put("phone", "017012345678").put("message", message + "0")));
            // a number of wrong length is refused before any interface is reached
            assertFalse(IsoneModulesEngine.smsContext.sendSms(new JSONObject().put("phone", "1380000").put("message", message + "x")));
        } finally {
            // The interface is deleted even when a send throws, so it does not stay among the
            // merchant's channels.
            IsoneModulesEngine.sms.deleteSmsInterface(interfaceId);
        }
        Connection conn = SmsCatConnection.getConnection(jSettings);
        try {
            // Each message is unique, so looking it up by text finds only this run's row: the
            // first two numbers are stored as 11 digits, and the refused one has no row.
            assertEquals("13800000000", first(conn, "select Mbno from OutBox where Msg=?", message));
            assertEquals("17012345678", first(conn, "select Mbno from OutBox where Msg=?", message + "0"));
            assertEquals(null, first(conn, "select Mbno from OutBox where Msg=?", message + "x"));
        } finally {
            conn.close();
        }
    }
}

/*
 * Stand-in for the AngJie ERP web service (wcfEC, SOAP RPC over Axis) at /angjie/wcfEC: members, order and return
 * bills, bill status, stock reading, locking and updating, stored-value card records, basic data. It keeps what it
 * is sent and answers from it: strRet "true"/"false" and the output parameters the clients read (the member points
 * and card calls' outcome also as status). GET /angjie/ shows what it holds; POST /angjie/members {"cEcId",...,
 * "source"} puts in a member with its points; POST /angjie/stock {"skuId":quantity,...} sets the stock it reports; POST
 * /angjie/basic {"strType":"商品","records":[...]} adds basic data changes (ids 1, 2, ... per type) for GetMaxId and
 * GetBasicData.
 */
package partners;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class AngJieErp extends PartnerServer.Handler {

    final Map<String, JSONObject> members = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> bills = new LinkedHashMap<String, JSONObject>();
    final JSONArray cardRecords = new JSONArray();
    final JSONObject basic = new JSONObject();
    final ErpStock stock = new ErpStock();

    String contentType() {
        return "text/xml";
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            return new JSONObject().put("members", members).put("bills", bills).put("cards", cardRecords)
                    .put("stock", stock.quantities).put("locks", stock.locks).toString();
        }
        if (sub(ex).equals("basic")) {
            JSONObject in = new JSONObject(body);
            JSONArray held = basic.optJSONArray(in.getString("strType"));
            basic.put(in.getString("strType"), held == null ? held = new JSONArray() : held);
            JSONArray records = in.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                held.put(records.get(i));
            }
            return basic.toString();
        }
        if (sub(ex).equals("members")) {
            JSONObject m = new JSONObject(body);
            members.put(m.getString("cEcId"), m.put("cErpId", m.optString("cErpId", "M" + (members.size() + 1))));
            return m.toString();
        }
        if (sub(ex).equals("stock")) {
            stock.set(new JSONObject(body));
            return stock.quantities.toString();
        }
        PartnerServer.SoapCall call = new PartnerServer.SoapCall(body);
        String stockReply = stock.answer(call);
        if (stockReply != null) {
            return stockReply;
        }
        String op = call.operation;
        if (op.equals("BindingMember")) {
            JSONArray in = new JSONArray(call.get("members"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject m = in.getJSONObject(i);
                JSONObject held = members.get(m.optString("cEcId"));
                if (held == null) {
                    held = m.put("cErpId", "M" + (members.size() + 1)).put("source", 0);
                    members.put(m.optString("cEcId"), held);
                }
                out.put(held);
            }
            return call.reply("true", "result", out, "message", "", "code", "0");
        }
        if (op.equals("GetMemberSource") || op.equals("GetMemberSourceRecords") || op.equals("TranMemberSource")) {
            JSONObject m = memberByNo(op.equals("GetMemberSource") ? call.get("offMemberId") : call.get("cErpID"));
            if (m == null) {
                return member(call, "false", "message", "会员不存在");
            }
            JSONArray records = m.optJSONArray("records") == null ? new JSONArray() : m.getJSONArray("records");
            m.put("records", records);
            if (op.equals("TranMemberSource")) {
                // transfer_in brings cAmount points into the ERP, transfer_out takes them out
                BigDecimal amount = new BigDecimal(call.get("cAmount"));
                BigDecimal source = new BigDecimal(m.optString("source", "0"));
                boolean in = call.get("transcationType").equals("transfer_in");
                if (!in && source.compareTo(amount) < 0) {
                    return member(call, "false", "message", "线下积分不足");
                }
                m.put("source", in ? source.add(amount) : source.subtract(amount));
                records.put(new JSONObject().put("transcationType", call.get("transcationType")).put("cAmount", amount).put("source", m.get("source")));
                return member(call, "true", "cErpRource", m.get("source"), "message", "");
            }
            if (op.equals("GetMemberSourceRecords")) {
                return member(call, "true", "results", records, "totalCount", records.length(), "message", "");
            }
            return member(call, "true", "cErpSource", m.get("source"), "message", "");
        }
        if (op.startsWith("CheckOffMember")) {
            String value = op.equals("CheckOffMemberCardNo") ? call.get("card_no") : op.equals("CheckOffMemberPhone") ? call.get("phone") : call.get("cId");
            String field = op.equals("CheckOffMemberCardNo") ? "cCardNo" : op.equals("CheckOffMemberPhone") ? "cMobile" : "cId";
            for (JSONObject m : members.values()) {
                if (value.equals(m.optString(field))) {
                    return call.reply("true", "message", "", "code", "0");
                }
            }
            return call.reply("false", "message", "未找到", "code", "1");
        }
        if (op.equals("SendVirtualCardInfo") || op.equals("SendConsumeCardInfo")) {
            cardRecords.put(new JSONObject().put("operation", op).put("cardInfo", call.get("cardInfo")));
            return member(call, "true", "message", "", "code", "0");
        }
        if (op.equals("GetChkCardInfo")) {
            // the card's entries of the sale and consumption records sent, newest first
            JSONArray found = new JSONArray();
            for (int i = cardRecords.length() - 1; i >= 0; i--) {
                JSONArray infos = new JSONArray(cardRecords.getJSONObject(i).optString("cardInfo"));
                for (int j = 0; j < infos.length(); j++) {
                    if (call.get("card_no").equals(infos.getJSONObject(j).optString("sCardNo"))) {
                        found.put(infos.getJSONObject(j));
                    }
                }
            }
            if (found.length() == 0) {
                return member(call, "false", "message", "储值卡" + call.get("card_no") + "没有记录", "code", "1");
            }
            return member(call, "true", "result", found, "message", "", "code", "0");
        }
        if (op.equals("AddOrderBill") || op.equals("EditOrderBill") || op.equals("CancelOrderBill") || op.equals("AddReturnOrderBill")) {
            boolean ret = op.equals("AddReturnOrderBill");
            JSONArray mains = new JSONArray(call.get(ret ? "mainReturnOrders" : "mainOrders"));
            for (int i = 0; i < mains.length(); i++) {
                String id = mains.getJSONObject(i).optString("id");
                boolean known = bills.containsKey(id);
                if (op.equals("AddOrderBill") == known || ret && known) {
                    return call.reply("false", "message", "单据" + id + (known ? "已存在" : "不存在"), "code", "1");
                }
            }
            for (int i = 0; i < mains.length(); i++) {
                JSONObject main = mains.getJSONObject(i);
                String status = op.equals("CancelOrderBill") ? "取消" : ret ? "退货" : "确认";
                bills.put(main.optString("id"), new JSONObject().put("main", main).put("cStatus", status)
                        .put("side", call.get(ret ? "sideReturnOrders" : "sideOrders")).put("pay", call.get(ret ? "payReturnOrders" : "payOrders")));
            }
            return call.reply("true", "message", "", "code", "0");
        }
        if (op.equals("GetBillStatus")) {
            JSONObject bill = bills.get(new JSONObject(call.get("queryBill")).optString("id"));
            if (bill == null) {
                return call.reply("false", "message", "单据不存在", "code", "1");
            }
            return call.reply("true", "billStatus", new JSONObject().put("cStatus", bill.optString("cStatus")), "message", "", "code", "0");
        }
        JSONArray typed = basic.optJSONArray(call.get("strType"));
        if (op.equals("GetMaxId")) {
            return call.reply("true", "message", "", "strMaxId", typed == null ? 0 : typed.length());
        }
        if (op.equals("GetBasicData")) {
            if (typed == null) {
                return call.reply("false", "message", "没有" + call.get("strType") + "数据");
            }
            int last = Integer.parseInt(call.get("strLastId"));
            int to = Math.min(Math.min(typed.length(), Integer.parseInt(call.get("strGetMaxId"))), last + Integer.parseInt(call.get("strGetCount")));
            JSONArray out = new JSONArray();
            for (int i = last; i < to; i++) {
                out.put(typed.get(i));
            }
            return call.reply("true", "message", "", "nRetMaxId", Math.max(last, to), "JsonData", out);
        }
        return call.reply("false", "message", "未知操作" + op, "code", "1");
    }

    private JSONObject memberByNo(String no) {
        for (JSONObject m : members.values()) {
            if (no.equals(m.optString("cErpId")) || no.equals(m.optString("cEcId"))) {
                return m;
            }
        }
        return null;
    }

    /** A reply of the member points and card calls, whose readers take the outcome as status. */
    private static String member(PartnerServer.SoapCall call, String ok, Object... outs) {
        Object[] all = Arrays.copyOf(outs, outs.length + 2);
        all[outs.length] = "status";
        all[outs.length + 1] = ok;
        return call.reply(ok, all);
    }

    /**
     * The ERP's stock operations (GetGdsStock, FreezeGdsStock, CancelFreezeGdsStock, UpdateGdsStock), the same on
     * the AngJie and the Taifu ERP: quantities per sku id, locks per bill key.
     */
    static class ErpStock {
        final JSONObject quantities = new JSONObject();
        final JSONObject locks = new JSONObject();

        void set(JSONObject q) throws Exception {
            for (String k : JSONObject.getNames(q) == null ? new String[0] : JSONObject.getNames(q)) {
                quantities.put(k, q.getLong(k));
            }
        }

        String answer(PartnerServer.SoapCall call) throws Exception {
            String op = call.operation;
            if (op.equals("GetGdsStock")) {
                JSONArray skus = new JSONArray(call.get("skuIds"));
                JSONArray out = new JSONArray();
                for (int i = 0; i < skus.length(); i++) {
                    Object o = skus.get(i);
                    String skuId = o instanceof JSONObject ? ((JSONObject) o).optString("skuId") : o.toString();
                    if (quantities.has(skuId)) {
                        out.put(new JSONObject().put("skuId", skuId).put("quantity", quantities.getLong(skuId) - locked(skuId))
                                .put("zeroSellable", "false").put("zeroSellCount", 0));
                    }
                }
                return call.reply("true", "result", out, "message", "");
            }
            if (op.equals("FreezeGdsStock") || op.equals("UpdateGdsStock")) {
                JSONArray ledger = new JSONArray(call.get("opLedger"));
                for (int i = 0; i < ledger.length(); i++) {
                    JSONObject line = ledger.getJSONObject(i);
                    String skuId = line.has("sId") ? line.optString("sId") : line.optString("skuId");
                    long n = line.optLong("quantity", line.optLong("amount"));
                    if (op.equals("FreezeGdsStock") && quantities.optLong(skuId) - locked(skuId) < n) {
                        return call.reply("false", "result", "", "message", "库存不足:" + skuId, "code", "1");
                    }
                }
                for (int i = 0; i < ledger.length(); i++) {
                    JSONObject line = ledger.getJSONObject(i);
                    String skuId = line.has("sId") ? line.optString("sId") : line.optString("skuId");
                    long n = line.optLong("quantity", line.optLong("amount"));
                    if (op.equals("FreezeGdsStock")) {
                        JSONObject lock = locks.optJSONObject(call.get("key"));
                        locks.put(call.get("key"), (lock == null ? new JSONObject() : lock).put(skuId, n));
                    } else {
                        quantities.put(skuId, quantities.optLong(skuId) - n);
                        JSONObject lock = locks.optJSONObject(call.get("key"));
                        if (lock != null) {
                            lock.remove(skuId);
                        }
                    }
                }
                return call.reply("true", "result", "", "message", "", "code", "0");
            }
            if (op.equals("CancelFreezeGdsStock")) {
                boolean had = locks.remove(call.get("key")) != null;
                return call.reply(String.valueOf(had), "result", "", "message", had ? "" : "没有锁定:" + call.get("key"));
            }
            return null;
        }

        private long locked(String skuId) {
            long n = 0;
            for (String key : JSONObject.getNames(locks) == null ? new String[0] : JSONObject.getNames(locks)) {
                n += locks.optJSONObject(key).optLong(skuId);
            }
            return n;
        }
    }
}

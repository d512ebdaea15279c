package net.taltevan.isone.modules.financials.sales.salesreport;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds voucher bodies from sales report data and voucher configuration.
 */
public interface VoucherBodyFactory {
    /**
     * 构造凭证体
     * @param jSalesReports 生成凭证的报表数据
     * @param jVoucherEntries 凭证行的配置数据
     * @param jVoucherProperty 凭证头的属性配置
     * @param jResult 单据订单及价格数据
     */
    public void create(List<JSONObject> jSalesReports, JSONArray jVoucherEntries, JSONObject jVoucherProperty, JSONObject jResult);
}

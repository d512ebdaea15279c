package net.taltevan.thirdinterface.angjie.webService.impl;

import net.taltevan.thirdinterface.angjie.webService.service.IAngJieOrderInfoService;

/**
 * 订单信息接口实现: sends orders and return orders to the AngJie ERP and reads an order's status.
 * Each reply is {"strRet":"true"|"false", ...the service's output parameters}.
 */
public class AngJieOrderInfoServiceImpl implements IAngJieOrderInfoService {

    /**
     * Sends the main order lines, side (goods) lines and payment lines of a batch of orders; the
     * last argument is the bill operation: AddOrderBill, EditOrderBill or CancelOrderBill.
     */
    @Override
    public String sendOrderInfoToAngjieERP(String mainOrders, String sideOrders, String payOrders, String billOperation)
            throws Exception {
        try {
            return AngJieWebService.invoke(billOperation, new String[]{"mainOrders", "sideOrders", "payOrders"},
                    new Object[]{mainOrders, sideOrders, payOrders});
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("发送订单到erp失败" + ex.getMessage());
        }
    }

    @Override
    public String sendRetOrderInfoToAngjieERP(String mainReturnOrders, String sideReturnOrders, String payReturnOrders)
            throws Exception {
        try {
            return AngJieWebService.invoke("AddReturnOrderBill",
                    new String[]{"mainReturnOrders", "sideReturnOrders", "payReturnOrders"},
                    new Object[]{mainReturnOrders, sideReturnOrders, payReturnOrders});
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("发送退单到erp失败" + ex.getMessage());
        }
    }

    /**
     * queryBill is {"billType":..,"id":..}; the reply carries billStatus with cStatus.
     */
    @Override
    public String getOrderStatusWithAngjieERP(String queryBill) throws Exception {
        try {
            return AngJieWebService.invoke("GetBillStatus", new String[]{"queryBill"}, new Object[]{queryBill});
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("获取erp订单状态失败" + ex.getMessage());
        }
    }
}

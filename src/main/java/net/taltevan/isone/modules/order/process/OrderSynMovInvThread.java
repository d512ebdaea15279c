/*
 * A thread that, for one group-buy or panic-buy activity, lowers the activity's sellable count to
 * the SKU's current sellable stock when the activity holds more. run sets the merchant context
 * first, loads the activity, and gets stock from getSellAbleCount. It writes only when the
 * activity count exceeds that stock. A missing activity or SKU, or any other object type, ends the
 * run without a write, and exceptions are printed and swallowed.
 */
package net.taltevan.isone.modules.order.process;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.groupon.GroupOnUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.json.JSONObject;

public  class OrderSynMovInvThread extends Thread {
    private String movementId;
    private String curMerId;
    private OrderItemObjectType objectType;
    /**
     * Creation goes through the three-argument constructor so that all fields are set before run.
     */
    private OrderSynMovInvThread(){}
    public OrderSynMovInvThread(String merchantId ,String movementId,OrderItemObjectType objectType) {
        this.curMerId = merchantId;
        this.movementId = movementId;
        this.objectType = objectType;
    }
    @Override
    public void run() {
        try {
            // Runs before any service lookup, so the lookups below happen after curMerId is
            // applied.
            setMerId(curMerId); // set current thread merchantId
            JSONObject jMovement = null;
            String productId = null;
            String skuId = null;
            String merchantId = null;

            long sellCount = 0;
            long moveSellCount = 0;
            boolean updateResult = Boolean.FALSE;
            switch (objectType) {
                case group:
                    jMovement = IsoneModulesEngine.groupOnService.getGroupOn(movementId);
                    if (jMovement == null) {
                        return;
                    }
                    productId = jMovement.optString("productId");  //获取商品ID
                    skuId = jMovement.optString("skuId");
                    // Group-buy stock comes from the activity object itself; panic-buy stock is
                    // read from sellCountService instead.
                    moveSellCount = GroupOnUtil.getSellAbleCount(jMovement); // 获库存
                    //判定 是否可售库存为负数
                    sellCount = getSellAbleCount(productId,skuId);
                    // Only -1 can reach here as a negative value, meaning SKU or inventory data is
                    // missing, since real counts are clamped to 0.
                    if(sellCount <0 ){
                        return ;
                    }
                    //判定 是否修改库存
                    if (moveSellCount <=sellCount){
                        return ;
                    }
                    // The long stock value is narrowed to int for the service call.
                    updateResult =IsoneModulesEngine.pskuService.setSellableCount(movementId, skuId,(int)sellCount);
                    if(updateResult){
                        return ;
                    }
                    //??更新团购库存失败告警
                    // the group-buy run ends here
                    return ;
                case panic:
                    jMovement = IsoneModulesEngine.panicBuyService.getPanicBuy(movementId);
                    if (jMovement == null) {
                        return;
                    }
                    productId = jMovement.optString("productId");  //获取商品ID
                    skuId = jMovement.optString("skuId");
                    merchantId = jMovement.optString("merchantId");
                    moveSellCount  =IsoneModulesEngine.sellCountService.getSellCount(merchantId, movementId,"all","panicbuyCount"); // 获库存
                    //判定 是否可售库存为负数
                    sellCount = getSellAbleCount(productId,skuId);
                    if(sellCount <0 ){
                        return ;
                    }
                    //判定 是否修改库存
                    if (moveSellCount <= sellCount){
                        return ;
                    }

                    merchantId = jMovement.optString("merchantId");
                    // Writes the panic-buy count under the "panicbuyCount" key, the same key used
                    // when reading it above.
                    updateResult = IsoneModulesEngine.sellCountService.setSellCount(merchantId, movementId, skuId,
                            "panicbuyCount", (int) sellCount);
                    if(!updateResult){
                        //??更新抢购库存失败告警
                        return ;
                    }

                    break;
                default:
                    return ;
            }

        } catch (InterruptedException ie) {
            ie.printStackTrace();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }
    /**
     * Applies only when the engine is a SaasPigeonEngine; otherwise this does nothing.
     */
    private static void setMerId(String curMerId) {
        if(StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
            ((SaasPigeonEngine) StaticPigeonEngine.pigeon).setCurrentMerchantId(curMerId);
        }
    }


    /**
     * Returns -1 when the product SKU data, the SKU or its inventory is missing or empty.
     * Otherwise it returns zeroSellCount when zeroSellable is 1, else sellableCount, clamped at 0;
     * for example, a sellableCount of -5 returns 0.
     */
    private static long getSellAbleCount(String productId,String skuId) throws Exception {
        long sellCount = -1;
        JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
        if(jProductSku == null || jProductSku.length() ==0){
            return sellCount;
        }
        JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku,skuId);
        if(jSku == null || jSku.length() ==0){
            return sellCount;
        }else {
            JSONObject jSkuInventory =IsoneModulesEngine.pskuService.getSkuInventory(productId, jSku);
            if(jSkuInventory == null || jSkuInventory.length() ==0){
                return sellCount;
            }else {
                //获取可售库存
                long zeroSellAble = jSkuInventory.optLong("zeroSellable");
                if(zeroSellAble ==1){//当库存等于0时是否可购买（1：是）
                    sellCount  = jSkuInventory.optLong("zeroSellCount");
                }else {
                    sellCount  = jSkuInventory.optLong("sellableCount");
                }
                if(sellCount <0){
                    sellCount=0;
                }
                return sellCount;
            }
        }
    }
}

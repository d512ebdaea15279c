/*
 * Enumerates seventeen order origins, each giving a fixed label through getDesc and an
 * OrderSourceItem with an id and a name through getSourceItem. Thirteen constants return an item
 * with id "default" and an empty name, without reading the order. mobile_androidWeb and mobile_web
 * return their own constant name as the id and their label as the name. Only importtaobao and
 * importjingdong consult jOrder: they read the seller and source-item ids through OrderUtil and
 * resolve the shop name via openPlatformShopService. Every call builds a new item, so changing one
 * does not affect later calls.
 */
package net.taltevan.isone.modules.order.bean;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderUtil;

import org.json.JSONObject;

public enum OrderSource {
    front {
        @Override
        public String getDesc() {
            return "前台订单";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // Ignores jOrder, so passing null is harmless here; twelve other constants build this
            // same default item.
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    backend {
        @Override
        public String getDesc() {
            return "后台订单";
        }

        // Same default item as front.
        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    erp {
        @Override
        public String getDesc() {
            return "ERP对接订单";
        }

        // ERP orders also get the default item; jOrder is not read.
        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    afterservice {
        @Override
        public String getDesc() {
            return "售后订单";
        }

        // After-service orders get the default item as well.
        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    importexcel {
        @Override
        public String getDesc() {
            return "excel订单";
        }

        // Excel imports do no shop lookup and yield the default item.
        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    importtaobao {
        @Override
        public String getDesc() {
            return "淘宝订单";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // Looks up the shop for this order's seller and shop code; any exception from
            // OrderUtil or the shop service propagates to the caller.
            String merchantId = OrderUtil.getSellerId(jOrder);
            String shopCode = OrderUtil.getOrderSourceItemId(jOrder);
            JSONObject jShop = IsoneModulesEngine.openPlatformShopService.getShopByShopCode(merchantId, shopCode);
            // This fallback name stays when no shop is found, while the id is still the shop code,
            // so an unknown shop yields its code paired with the placeholder.
            String shopName = "未知";
            if (jShop != null) {
                // optString gives an empty string rather than null when the shop has no shopName
                // key.
                shopName = jShop.optString("shopName");
            }

            OrderSourceItem item = new OrderSourceItem();
            item.setId(shopCode);
            item.setName(shopName);
            return item;
        }
    },
    importjingdong {
        @Override
        public String getDesc() {
            return "京东订单";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // Same lookup as importtaobao; the two bodies are identical and must be edited
            // together to stay so.
            String merchantId = OrderUtil.getSellerId(jOrder);
            String shopCode = OrderUtil.getOrderSourceItemId(jOrder);
            JSONObject jShop = IsoneModulesEngine.openPlatformShopService.getShopByShopCode(merchantId, shopCode);
            String shopName = "未知";
            if (jShop != null) {
                shopName = jShop.optString("shopName");
            }

            OrderSourceItem item = new OrderSourceItem();
            item.setId(shopCode);
            item.setName(shopName);
            return item;
        }
    },
    importsuning {
        @Override
        public String getDesc() {
            return "苏宁订单";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // Unlike the Taobao and Jingdong imports, this import does no shop lookup and returns
            // the default item.
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    phone {
        @Override
        public String getDesc() {
            return "手机订单";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // Phone orders get the default item.
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    mobile_androidApp {
        @Override
        public String getDesc() {
            return "安卓App";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // The Android app source gets the default item, unlike the touch-screen sources that
            // follow it.
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    mobile_androidWeb {
        @Override
        public String getDesc() {
            return "安卓触屏";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // The id repeats the constant name and the name repeats the getDesc label, so renaming
            // either means updating this item too.
            String id = "mobile_androidWeb";
            String name = "安卓触屏";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    mobile_web {
        @Override
        public String getDesc() {
            return "触屏版";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // As with mobile_androidWeb, the id equals the constant name and the name equals the
            // getDesc label.
            String id = "mobile_web";
            String name = "触屏版";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    mobile_iosApp {
        @Override
        public String getDesc() {
            return "苹果App";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // The iOS app and iOS web sources both return the default item, unlike
            // mobile_androidWeb and mobile_web.
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    mobile_iosWeb {
        @Override
        public String getDesc() {
            return "苹果触屏";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    dutyfree {
        @Override
        public String getDesc() {
            return "免税店订单";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // dutyfree returns the default item too.
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    importccbshanrong {
        @Override
        public String getDesc() {
            return "建设银行善融订单";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            // Both bank imports, importccbshanrong and importicbc, return the default item rather
            // than looking up a shop.
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    },
    importicbc {
        @Override
        public String getDesc() {
            return "工商银行订单";
        }

        @Override
        public OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception {
            String id = "default";
            String name = "";
            OrderSourceItem item = new OrderSourceItem();
            item.setId(id);
            item.setName(name);
            return item;
        }
    };

    /**
     * Implemented by every constant; it declares no checked exception, so callers need no try
     * block.
     */
    public abstract String getDesc();

    /**
     * Only two constants read jOrder; for the rest the argument may be anything, including null.
     */
    public abstract OrderSourceItem getSourceItem(JSONObject jOrder) throws Exception;
}

/*
 * Maps an export type to the OrderExcelHelper subclass that writes its rows.
 */
package net.taltevan.isone.modules.order.export;

import net.taltevan.isone.modules.order.export.bean.ExportType;

public class OrderExcelHelperFactory {

    public static OrderExcelHelper getBuilder(ExportType expType) {

        OrderExcelHelper orderExcelHelper = null;

        switch (expType) {
            case order:
                orderExcelHelper = new OrderExcelFileBuilderHelper();
                break;
            case orderItem:
                orderExcelHelper = new OrderItemExcelFileBuilderHelper();
                break;
            case orderAll:
                orderExcelHelper = new OrderAllExcelFileBuilderHelper();
                break;
            // Any other type leaves the helper null, so callers must check the result before using
            // it.
            default:
                break;

        }
        return orderExcelHelper;

    }
}

/*
 * Maps an export type to its sheet writer: user to the plain user layout, userOrders to the order
 * item layout; any other type yields null, so callers must check the result.
 */
package net.taltevan.isone.modules.user.export;

import net.taltevan.isone.modules.user.export.bean.ExportType;

public class UserExcelHelperFactory {

    public static UserExcelHelper getBuilder(ExportType expType) {
        UserExcelHelper userExcelHelper = null;
        switch (expType) {
            case user:
                userExcelHelper = new UserExcelFileBuilderHelper();
                break;
            case userOrders:
                userExcelHelper = new UserOrdersExcelFileBuilderHelper();
                break;
            default:
                break;
        }
        return userExcelHelper;
    }

}

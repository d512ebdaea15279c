/*
 * Keeps system-type admin links, inheriting all list handling and merchant-based resolution
 * unchanged.
 */
package net.taltevan.isone.modules.user.admin.impl;

import net.taltevan.isone.modules.user.admin.AdminGlobal;

public class NormalSystemAdminService extends AbstractAdminService {

	@Override
	String getType() {
		return AdminGlobal.MerchantType_System;
	}

}

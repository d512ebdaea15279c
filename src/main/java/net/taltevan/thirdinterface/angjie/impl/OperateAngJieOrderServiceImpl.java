/*
 * Stores an IPigeonEngine passed in through setPigeon and defines no other methods or fields of
 * its own.
 */
package net.taltevan.thirdinterface.angjie.impl;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.thirdinterface.angjie.service.IOperateAngJieOrderService;

public class OperateAngJieOrderServiceImpl implements IOperateAngJieOrderService {
	IPigeonEngine pigeon;
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
}

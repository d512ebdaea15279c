/*
 * Adapts a MsgSendManager to the IProcess interface so a dispatcher can run it by bean name.
 */
package net.taltevan.isone.modules.interaction.process;

import net.taltevan.isone.modules.interaction.sender.MsgSendManager;

public class MsgSendProcess implements IProcess {
	private String objType = "-1";
	private MsgSendManager msgSendManager;

	public void execute() throws Exception {
		try {
			// While objType keeps its default "-1" (compared ignoring case), the no-argument
			// sendMsg() runs; any other value is passed through. Exceptions are printed and not
			// rethrown.
			if (objType.equalsIgnoreCase("-1")) {
				msgSendManager.sendMsg();
			} else {
				msgSendManager.sendMsg(objType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public MsgSendManager getMsgSendManager() {
		return msgSendManager;
	}

	public void setMsgSendManager(MsgSendManager msgSendManager) {
		this.msgSendManager = msgSendManager;
	}
}

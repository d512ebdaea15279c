package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.model;

/**
 * Iso 8583域类型
 */
public enum TypeEnum {
		/**
		 * Decides both how pack encodes a field and how many characters unpack consumes.
		 */
		BINARY,//	定长	二进制
		LLVAR_NUMERIC,//	变长	数值型
	    NUMERIC,//	定长	数值型
	    CHAR,//	定长	字符
	    LLVAR,//	变长	字符型，长度字符串表示
	    LLLVAR;//	变长	字符型，长度字符串表示
	   
}

package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.model;

/**
 * 8583包域类型的枚举，定义各域的数据类型和长度.
 */
public enum IsoType {
		//F0　信息／交易 类别　
		//F1　位图扩展域　
		//F2　主帐号　
		//F3　交易处理码
		//F4　交易金额　
		//F11　查询流水号
		//F12　交易时间　
		//F13　交易日期
		//F14　卡有效期
		//F22　商户交易类型标志
		//F25　银企直联返回码
		//F37　检索参考号
		//F38　授权标识
		//F39　转出账户类型
		//F41　转入账户类型
		//F42　转出账号
		//F43　转出开户行
		//F44　转入账号
		//F49　原交易日期
		//F60　银企直联自定义域1
		//F61　银企直联自定义域2
		//F62　银企直联自定义域3
		//F64　报文鉴别码
		 F0(TypeEnum.NUMERIC, 4),
	     /**
	      * Constant names must be "F" plus the field number, because both pack and unpack build
	      * lookups that way. For NUMERIC, BINARY and CHAR the length is fixed. For the variable
	      * types it is not read: the prefix decides.
	      */
	     F1(TypeEnum.BINARY, 16),
	     F2(TypeEnum.LLVAR_NUMERIC, 19),
	     F3(TypeEnum.NUMERIC, 6),
	     F4(TypeEnum.NUMERIC, 12),
	     F11(TypeEnum.NUMERIC, 6),
	     F12(TypeEnum.NUMERIC, 6),
	     F13(TypeEnum.NUMERIC, 4),
	     F14(TypeEnum.NUMERIC, 4),
	     F22(TypeEnum.NUMERIC, 3),
	     F25(TypeEnum.NUMERIC, 2),
	     F37(TypeEnum.CHAR, 12),
		 F38(TypeEnum.CHAR, 6),
		 F39(TypeEnum.CHAR, 2),
		 F41(TypeEnum.CHAR, 8),
		 F42(TypeEnum.CHAR, 15),
		 F43(TypeEnum.LLLVAR, 999),
		 F44(TypeEnum.LLVAR_NUMERIC, 16),
		 F49(TypeEnum.CHAR, 3),
	     F60(TypeEnum.LLLVAR, 999),
			 F61(TypeEnum.LLLVAR, 999),
			 F62(TypeEnum.LLLVAR, 12),
			 F64(TypeEnum.BINARY, 16);
	    private final TypeEnum type;
	    /** 域长度 */
	    private final int length;
	    
	    /**构造函数*/
	    private IsoType(TypeEnum type, int length) {
	        this.type = type;
	        this.length = length;
	    }
	    
	    public TypeEnum getType() {
			return type;
		}
	    public int getLength() {
			return length;
		}
	      
}

/*
 * Defines after-sale states in groups: application approval, processing, rejection or signing
 * after a return, warehousing in and out, refund-document creation, refund progress, exchange
 * progress, and a separate approval set prefixed ERP. Each constant overrides getDesc to return a
 * fixed Chinese display label. The refund calculation below matches stored approval state strings
 * against name() of state_0 and state_2, so renaming those constants changes which after-sale
 * documents it counts.
 */
package net.taltevan.isone.modules.order.afterservice.bean;

public enum AfterSaleState {
	//申请审核
	state_0{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "待审核";
		}
	},
	state_1{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "同意";
		}
	},
	state_2{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已取消";
		}
	},
	state_3{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "无需退货";
		}
	},
	// 处理中
	Process{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "处理中";
		}
	},
	// 退货/换货后拒收
	Rejected{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已拒收";
		}
	},
	// 退货/换货后商家签收
	Signed{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已签收";
		}
	},
	// 确认是否入库
	Warehousing_Y{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已入库";
		}
	},
	Warehousing_N{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "未入库";
		}
	},

	// 确认是否出库
	Delivery_Y{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已出库";
		}
	},
	Delivery_N{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "未出库";
		}
	},

	// 是否生成退款单
	RefundOrderState_Y{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已生成退款单";
		}
	},
	RefundOrderState_N{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "未生成退款单";
		}
	},

	// 退款状态
	Refund_0{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "未退款";
		}
	},
	Refund_1{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已退款";
		}
	},
	Refund_2{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "部分退款";
		}
	},
	Refund_3{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "无需退款";
		}
	},
	Refund_4{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "退款中";
		}
	},
	Refund_5{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "退款失败";
		}
	},

	// 换货状态
	Barter_0{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "待换货";
		}
	},
	Barter_1{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "换货中";
		}
	},
	Barter_2{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已换货";
		}
	},

	/**
	 * Same label as state_0, but a distinct constant, so its name() never matches a check against
	 * state_0.
	 */
	ERP_state_0{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){return "待审核";}
	},
	ERP_state_1{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "同意";
		}
	},
	/**
	 * In the ERP set the cancelled label belongs to ERP_state_3, while here the label is the
	 * refusal one. This differs from state_2, which is the cancelled state of the first set.
	 */
	ERP_state_2{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "不同意";
		}
	},
	ERP_state_3{
		/**
		 * 描述
		 */
		@Override
		public String getDesc(){
			return "已取消";
		}
	},

	/**
	 * The lone semicolon closes the constant list; it is required because a method declaration
	 * follows the constants.
	 */
	;

	/**
	 * Abstract, so every constant must supply its own body, and adding a constant without one does
	 * not compile.
	 */
	public abstract String getDesc();
}

/*
 * Enumerates eight cart types, and the abstract getDesc forces every constant to supply its
 * Chinese display label.
 */
package net.taltevan.isone.modules.shoppingcart.bean;

public enum CartType {
	
	common {
		@Override
		public String getDesc() {
			return "普通购物车";
		}
	},
	group {
		@Override
		public String getDesc() {
			return "团购购物车";
		}
	},
	panic {
		@Override
		public String getDesc() {
			return "抢购购物车";
		}
	},
	auction {
		@Override
		public String getDesc() {
			return "拍卖购物车";
		}
	},
	barter {
		@Override
		public String getDesc() {
			return "易货购物车";
		}
	},
	reserve {
		@Override
		public String getDesc() {
			return "预约购物车";
		}
	},
	taobao_tianmao {
		@Override
		public String getDesc() {
			return "淘宝天猫购物车";
		}
	},
	preSale {
		@Override
		public String getDesc() {
			return "预售购物车";
		}
	};
	/**
	 * Any new constant must override this, or the enum does not compile.
	 */
	public abstract String getDesc();
}

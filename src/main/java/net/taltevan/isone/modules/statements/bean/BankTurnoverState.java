/*
 * Display labels for bank turnover values: each constant overrides the abstract getName with its
 * own label, and StatementsHelper pairs name() with getName() to build its state, type and
 * reconciliation maps.
 */
package net.taltevan.isone.modules.statements.bean;

public enum BankTurnoverState {
	
	ac101 {
		public String getName() {
			return "已对帐";
		}
	},
	ac102{
		public String getName() {
			return "多帐";
		}
	},
	ac103{
		public String getName() {
			return "未平";
		}
	},
	ac104{
		public String getName() {
			return "待审";
		}
	},
	success{
		public String getName() {
			return "成功";
		}
	},
	fail{
		public String getName() {
			return "失败";
		}
	},
	consume {
		public String getName() {
			return "消费";
		}
	},
	refund {
		public String getName() {
			return "退款";
		}
	};
	public abstract String getName();
}

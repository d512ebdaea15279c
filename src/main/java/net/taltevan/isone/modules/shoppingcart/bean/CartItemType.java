/*
 * Lists four kinds of cart item: normal, group, panic and integral. Each constant body defines its
 * own getDesc, which returns a Chinese label.
 */
package net.taltevan.isone.modules.shoppingcart.bean;

public enum CartItemType {
	normal {
		public String getDesc() {
			return "普通商品";
		}
	},
	group {
		public String getDesc() {
			return "团购商品";
		}
	},
	panic {
		public String getDesc() {
			return "抢购商品";
		}
	},
	integral {
		public String getDesc() {
			return "积分换购商品";
		}
	}
}

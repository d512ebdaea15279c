/*
 * Plain holder for one setting, the maximum sheet number, with getter and setter.
 */
package net.taltevan.isone.modules.user.export.bean;

public class ExpExcelParam {
	private int maxSheetNumb;

	public int getMaxSheetNumb() {
		return maxSheetNumb;
	}

	public void setMaxSheetNumb(int maxSheetNumb) {
		this.maxSheetNumb = maxSheetNumb;
	}

	
}

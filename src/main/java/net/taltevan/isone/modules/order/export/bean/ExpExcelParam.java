/*
 * Holds one int setting, the maximum sheet count, read and written through plain accessors.
 */
package net.taltevan.isone.modules.order.export.bean;

public class ExpExcelParam {
    private int maxSheetNumb;//最大sheet数量

    public int getMaxSheetNumb() {
        return maxSheetNumb;
    }

    public void setMaxSheetNumb(int maxSheetNumb) {
        this.maxSheetNumb = maxSheetNumb;
    }
}

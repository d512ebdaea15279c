/*
 * Holds the three integer settings the card export jobs read. onceWriteNumb is the batch size for
 * each fetch, capped by the jobs at the total row count, while maxSheetNumb and maxSheetCount are
 * passed unchanged to the Excel writer.
 */
package net.taltevan.isone.modules.card.export.bean;

/**
 * excel导出参数
 */
public class ExpExcelParam {
    private int onceWriteNumb;
    private int maxSheetNumb;

    private int maxSheetCount;

    public int getMaxSheetCount() {
        return maxSheetCount;
    }

    public void setMaxSheetCount(int maxSheetCount) {
        this.maxSheetCount = maxSheetCount;
    }

    public int getMaxSheetNumb() {
        return maxSheetNumb;
    }

    public void setMaxSheetNumb(int maxSheetNumb) {
        this.maxSheetNumb = maxSheetNumb;
    }

    public int getOnceWriteNumb() {
        return onceWriteNumb;
    }

    public void setOnceWriteNumb(int onceWriteNumb) {
        this.onceWriteNumb = onceWriteNumb;
    }
}

/*
 * Holds the product image and watermark size maps in static fields that instance setters write, so
 * every reader sees the map set last, whichever instance set it.
 */
package net.taltevan.isone.modules.filemanagement.image;

import java.util.Map;

public class ImageSizeConfig {
    public static Map productImageSize;
    public static Map productWatermarkImageSize;

    public void setProductImageSize(Map productImageSize) {
        ImageSizeConfig.productImageSize = productImageSize;
    }

    public void setProductWatermarkImageSize(Map productWatermarkImageSize) {
        ImageSizeConfig.productWatermarkImageSize = productWatermarkImageSize;
    }
}

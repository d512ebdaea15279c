package net.taltevan.isone.modules.filemanagement.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageUtil {

    /**
     * The image drawn at width x height with the watermark in its centre. A watermark larger than
     * the result is scaled down to fit, keeping its proportions.
     */
    public static BufferedImage addWaterMark(Image image, Image waterMark, int width, int height) {
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, null);
            int markWidth = waterMark.getWidth(null);
            int markHeight = waterMark.getHeight(null);
            if (markWidth > 0 && markHeight > 0) {
                double scale = Math.min(1.0, Math.min((double) width / markWidth, (double) height / markHeight));
                int w = (int) (markWidth * scale);
                int h = (int) (markHeight * scale);
                g.setComposite(AlphaComposite.SrcOver);
                g.drawImage(waterMark, (width - w) / 2, (height - h) / 2, w, h, null);
            }
        } finally {
            g.dispose();
        }
        return result;
    }
}

package net.taltevan.isone.modules.ipLibrary;

public class IPLibraryUtils {

    /**
     * A dotted IPv4 address as the number it stands for, e.g. "1.2.3.4" gives 16909060, so that
     * ranges of addresses compare as numbers.
     */
    public static long coverIpToLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("invalid ip:" + ip);
        }
        long result = 0;
        for (String part : parts) {
            int n = Integer.parseInt(part.trim());
            if (n < 0 || n > 255) {
                throw new IllegalArgumentException("invalid ip:" + ip);
            }
            result = (result << 8) | n;
        }
        return result;
    }
}

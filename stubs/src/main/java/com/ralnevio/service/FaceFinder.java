/*
 * Part of the stand-in for the remote liveness service (see ServiceStandIn): finds bright
 * face-like regions against a darker background in a picture, by a plain luma rule.
 */
package com.ralnevio.service;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a picture's luma at Otsu's threshold and keeps the bright connected regions that are
 * big enough (2 % of the picture) and oval-like (they fill 65 to 88 % of their bounds, which an
 * ellipse fills by 78.5 %, and are 0.8 to 2 times as high as wide).
 */
final class FaceFinder {
    final BufferedImage image;
    final int width;
    final int height;
    final int[] luma;
    final int threshold;
    /**
     * Mean luma of the pixels above and at or below the threshold.
     */
    final double brightMean;
    final double darkMean;
    /**
     * The face-like regions, largest first.
     */
    final List<Region> faces = new ArrayList<>();

    FaceFinder(BufferedImage image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
        luma = new int[width * height];
        int[] histogram = new int[256];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int value = (299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
                luma[y * width + x] = value;
                histogram[value]++;
            }
        }
        threshold = otsu(histogram, luma.length);
        long brightSum = 0, brightCount = 0, darkSum = 0;
        for (int i = 0; i < 256; i++) {
            if (i > threshold) {
                brightSum += (long) i * histogram[i];
                brightCount += histogram[i];
            } else {
                darkSum += (long) i * histogram[i];
            }
        }
        long darkCount = luma.length - brightCount;
        darkMean = darkCount == 0 ? 0 : darkSum / (double) darkCount;
        brightMean = brightCount == 0 ? darkMean : brightSum / (double) brightCount;
        findFaces();
    }

    /**
     * The brightest part is too dark to show a face.
     */
    boolean tooDark() {
        return brightMean < 90;
    }

    /**
     * Bright and dark parts differ too little to tell a face from its background.
     */
    boolean lowContrast() {
        return brightMean - darkMean < 40;
    }

    /**
     * The face whose centre is nearest the picture's centre, or null.
     */
    Region centralFace() {
        Region central = null;
        double best = Double.MAX_VALUE;
        for (Region face : faces) {
            double distance = Math.hypot(face.centerX() - width / 2.0, face.centerY() - height / 2.0);
            if (distance < best) {
                best = distance;
                central = face;
            }
        }
        return central;
    }

    /**
     * Mean colour of the pixels outside every face's bounds, as {r, g, b}, or null when there are
     * none.
     */
    double[] backgroundColor() {
        double[] sum = new double[3];
        long count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inFace = false;
                for (Region face : faces)
                    inFace |= face.contains(x, y);
                if (inFace)
                    continue;
                int rgb = image.getRGB(x, y);
                sum[0] += (rgb >> 16) & 0xFF;
                sum[1] += (rgb >> 8) & 0xFF;
                sum[2] += rgb & 0xFF;
                count++;
            }
        }
        return count == 0 ? null : new double[]{sum[0] / count, sum[1] / count, sum[2] / count};
    }

    /**
     * Share of dark pixels in the band across the eyes (30 to 50 % of the face's height) inside
     * the face's inscribed ellipse.
     */
    double eyeBandDarkShare(Region face) {
        int dark = 0, count = 0;
        double a = face.width() / 2.0, b = face.height() / 2.0;
        for (int y = face.minY + face.height() * 3 / 10; y < face.minY + face.height() / 2; y++) {
            for (int x = face.minX; x <= face.maxX; x++) {
                double dx = (x - face.centerX()) / a, dy = (y - face.centerY()) / b;
                if (dx * dx + dy * dy > 1)
                    continue;
                count++;
                if (luma[y * width + x] <= threshold)
                    dark++;
            }
        }
        return count == 0 ? 0 : dark / (double) count;
    }

    private void findFaces() {
        int[] labels = new int[luma.length];
        int[] queue = new int[luma.length];
        int next = 0;
        for (int start = 0; start < luma.length; start++) {
            if (labels[start] != 0 || luma[start] <= threshold)
                continue;
            next++;
            Region region = new Region();
            int head = 0, tail = 0;
            queue[tail++] = start;
            labels[start] = next;
            while (head < tail) {
                int i = queue[head++];
                int x = i % width, y = i / width;
                region.add(x, y);
                int[] neighbours = {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1, y > 0 ? i - width : -1, y < height - 1 ? i + width : -1};
                for (int n : neighbours) {
                    if (n >= 0 && labels[n] == 0 && luma[n] > threshold) {
                        labels[n] = next;
                        queue[tail++] = n;
                    }
                }
            }
            double fill = region.area / (double) (region.width() * region.height());
            double aspect = region.height() / (double) region.width();
            if (region.area >= 0.02 * luma.length && fill >= 0.65 && fill <= 0.88 && aspect >= 0.8 && aspect <= 2)
                faces.add(region);
        }
        faces.sort((f1, f2) -> f2.area - f1.area);
    }

    private static int otsu(int[] histogram, int total) {
        double sum = 0;
        for (int i = 0; i < 256; i++)
            sum += (double) i * histogram[i];
        double sumBelow = 0, best = -1;
        long below = 0;
        int threshold = 0;
        for (int t = 0; t < 256; t++) {
            below += histogram[t];
            if (below == 0)
                continue;
            long above = total - below;
            if (above == 0)
                break;
            sumBelow += (double) t * histogram[t];
            double meanBelow = sumBelow / below, meanAbove = (sum - sumBelow) / above;
            double between = (double) below * above * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    /**
     * A bright connected region: its bounds, area and pixel moments.
     */
    static final class Region {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1, area;
        private double sumX, sumY, sumXX, sumYY, sumXY;

        void add(int x, int y) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            area++;
            sumX += x;
            sumY += y;
            sumXX += (double) x * x;
            sumYY += (double) y * y;
            sumXY += (double) x * y;
        }

        int width() {
            return maxX - minX + 1;
        }

        int height() {
            return maxY - minY + 1;
        }

        double centerX() {
            return (minX + maxX) / 2.0;
        }

        double centerY() {
            return (minY + maxY) / 2.0;
        }

        boolean contains(int x, int y) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY;
        }

        /**
         * Second central moments {xx, yy, xy}.
         */
        private double[] moments() {
            double mx = sumX / area, my = sumY / area;
            return new double[]{sumXX / area - mx * mx, sumYY / area - my * my, sumXY / area - mx * my};
        }

        /**
         * Angle of the region's long axis from upright, in degrees (-90 to 90).
         */
        double rollDegrees() {
            double[] m = moments();
            double axis = Math.toDegrees(0.5 * Math.atan2(2 * m[2], m[0] - m[1]));
            return axis > 0 ? axis - 90 : axis + 90;
        }

        /**
         * 1 less the ratio of the short axis's variance to the long one's: 0 for a circle, whose
         * roll cannot be told.
         */
        double elongation() {
            double[] m = moments();
            double mean = (m[0] + m[1]) / 2, spread = Math.hypot((m[0] - m[1]) / 2, m[2]);
            return mean + spread == 0 ? 0 : 1 - (mean - spread) / (mean + spread);
        }
    }
}

/*
 * Stand-in for the native irtemp library, which can't be had here: a Robolectric shadow of
 * Libirtemp that measures the frame it is given, for the three functions the library calls.
 */
package com.dalvitro.iruvc.sdkisp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Libirtemp.class)
public class ShadowLibirtemp {

    /**
     * The raw code at (x, y) of a frame of the given width: two bytes a pixel, low byte first.
     */
    static int code(byte[] frame, int width, int x, int y) {
        int i = (y * width + x) * 2;
        return (frame[i] & 0xff) | (frame[i + 1] & 0xff) << 8;
    }

    /**
     * The pixels from (x0, y0) to (x1, y1), both ends included, one a step along the longer
     * axis (Bresenham).
     */
    static List<int[]> linePixels(int x0, int y0, int x1, int y1) {
        List<int[]> pixels = new ArrayList<>();
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            pixels.add(new int[]{x0, y0});
            if (x0 == x1 && y0 == y1) {
                return pixels;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Max, its x and y, min, its x and y (the first pixel with each value), and the integer
     * mean of the codes at the pixels; null when there are none or one lies outside the frame.
     */
    static int[] measure(byte[] frame, int width, int height, List<int[]> pixels) {
        if (pixels.isEmpty()) {
            return null;
        }
        int[] info = {-1, 0, 0, Integer.MAX_VALUE, 0, 0, 0};
        long sum = 0;
        for (int[] p : pixels) {
            if (p[0] < 0 || p[1] < 0 || p[0] >= width || p[1] >= height) {
                return null;
            }
            int code = code(frame, width, p[0], p[1]);
            sum += code;
            if (code > info[0]) {
                info[0] = code;
                info[1] = p[0];
                info[2] = p[1];
            }
            if (code < info[3]) {
                info[3] = code;
                info[4] = p[0];
                info[5] = p[1];
            }
        }
        info[6] = (int) (sum / pixels.size());
        return info;
    }

    private static int fill(byte[] frame, Libirtemp.TempDataRes_t res, List<int[]> pixels, Libirtemp.TempInfo_t result) {
        int[] info = measure(frame, res.width, res.height, pixels);
        if (info == null) {
            return Libirtemp.IRTEMP_ERROR_PARAM;
        }
        result.max_temp = (char) info[0];
        result.max_cord.x = info[1];
        result.max_cord.y = info[2];
        result.min_temp = (char) info[3];
        result.min_cord.x = info[4];
        result.min_cord.y = info[5];
        result.avr_temp = (char) info[6];
        return Libirtemp.IRTEMP_SUCCESS;
    }

    @Implementation
    protected static int get_point_temp(byte[] image_data, Libirtemp.TempDataRes_t image_res, Libirtemp.Dot_t point, char[] result) {
        int[] info = measure(image_data, image_res.width, image_res.height, List.of(new int[]{point.x, point.y}));
        if (info == null) {
            return Libirtemp.IRTEMP_ERROR_PARAM;
        }
        result[0] = (char) info[0];
        return Libirtemp.IRTEMP_SUCCESS;
    }

    @Implementation
    protected static int get_line_temp(byte[] image_data, Libirtemp.TempDataRes_t image_res, Libirtemp.Line_t line, Libirtemp.TempInfo_t result) {
        return fill(image_data, image_res, linePixels(line.start_x, line.start_y, line.end_x, line.end_y), result);
    }

    @Implementation
    protected static int get_rect_temp(byte[] image_data, Libirtemp.TempDataRes_t image_res, Libirtemp.Area_t rect, Libirtemp.TempInfo_t result) {
        List<int[]> pixels = new ArrayList<>();
        for (int y = rect.start_y; y <= rect.start_y + rect.height; y++) {
            for (int x = rect.start_x; x <= rect.start_x + rect.width; x++) {
                pixels.add(new int[]{x, y});
            }
        }
        return fill(image_data, image_res, pixels, result);
    }
}

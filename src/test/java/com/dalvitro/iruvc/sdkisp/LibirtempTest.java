/*
 * Checks Libirtemp's point, line, area and whole-frame results on a 4x3 frame of codes in 1/64 K
 * by default, with one warm pixel and one cool pixel. It also checks the effect of setScale and a
 * line measured by the camera itself. The min and max pixels reported are the first pixels met
 * with those values, so a uniform region reports its first pixel.
 */
package com.dalvitro.iruvc.sdkisp;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalvitro.iruvc.usb.ShadowUVCCamera;
import com.dalvitro.iruvc.usb.UVCCamera;
import com.dalvitro.iruvc.utils.Line;

@RunWith(RobolectricTestRunner.class)
public class LibirtempTest {

    /**
     * This tolerance is far below the smallest step one code makes, 1/64 K, about 0.016 °C.
     */
    private static final float DELTA = 0.001f;
    private Libirtemp libirtemp;

    /**
     * A 4x3 frame of the given code, with one warmer code at (2, 1) and one cooler at (0, 2).
     */
    static byte[] frame(int code, int warm, int cool) {
        // Codes are laid out row by row at index y * 4 + x, and each is then written as two bytes,
        // low byte first.
        int[] codes = new int[12];
        Arrays.fill(codes, code);
        codes[1 * 4 + 2] = warm;
        codes[2 * 4 + 0] = cool;
        byte[] frame = new byte[codes.length * 2];
        for (int i = 0; i < codes.length; i++) {
            frame[2 * i] = (byte) codes[i];
            frame[2 * i + 1] = (byte) (codes[i] >> 8);
        }
        return frame;
    }

    @Before
    public void setUp() {
        // 19200 / 64 = 300 K = 26.85 °C; 19840 is 36.85 °C and 18560 is 16.85 °C.
        libirtemp = new Libirtemp(4, 3);
        libirtemp.settempdata(frame(19200, 19840, 18560));
    }

    private static void assertResult(float min, Point minPixel, float max, Point maxPixel, float average, Libirtemp.TemperatureSampleResult result) {
        assertEquals(min, result.minTemperature, DELTA);
        assertEquals(minPixel, result.minTemperaturePixel);
        assertEquals(max, result.maxTemperature, DELTA);
        assertEquals(maxPixel, result.maxTemperaturePixel);
        assertEquals(average, result.averageTemperature, DELTA);
    }

    @Test
    public void pointTemperature() {
        Point warm = new Point(2, 1);
        assertResult(36.85f, warm, 36.85f, warm, 36.85f, libirtemp.getTemperatureOfPoint(warm));

        // At 32 units a kelvin, the same code 19840 reads 620 K, which is 346.85 °C.
        libirtemp.setScale(32);
        assertEquals(346.85f, libirtemp.getTemperatureOfPoint(warm).maxTemperature, DELTA);
    }

    @Test
    public void lineTemperatureFromTheFrame() {
        // The line's pixels are (0, 0), (1, 1), (2, 1) and (3, 2): mean code 19360, 29.35 °C.
        Libirtemp.TemperatureSampleResult result = libirtemp.getTemperatureOfLine(new Line(new Point(0, 0), new Point(3, 2)));
        assertResult(26.85f, new Point(0, 0), 36.85f, new Point(2, 1), 29.35f, result);
    }

    @Test
    public void lineTemperatureMeasuredByTheCamera() {
        UVCCamera camera = new UVCCamera();
        ShadowUVCCamera.Camera device = ShadowUVCCamera.camera(camera.nativePtr);
        // In 1/16 K: 4800 is 300 K, 4960 is 310 K; the mean code 4840 is 302.5 K, 29.35 °C.
        device.scene = frame(4800, 4960, 4640);
        device.sceneWidth = 4;
        device.sceneHeight = 3;
        // uvcCamera is static, so the finally clears it even when an assertion fails, and other
        // tests keep measuring on the frame.
        Libirtemp.uvcCamera = camera;
        try {
            Libirtemp.TemperatureSampleResult result = libirtemp.getTemperatureOfLine(new Line(new Point(0, 0), new Point(3, 2)));
            // The expected values match the frame test because the scene holds the same kelvins,
            // only in 1/16 K codes; for example, the cool 4640 is 290 K.
            assertResult(26.85f, new Point(0, 0), 36.85f, new Point(2, 1), 29.35f, result);
        } finally {
            Libirtemp.uvcCamera = null;
        }
    }

    @Test
    public void areaTemperature() {
        // Pixels (1, 1) to (2, 2): mean code 19360.
        assertResult(26.85f, new Point(1, 1), 36.85f, new Point(2, 1), 29.35f, libirtemp.getTemperatureOfRect(new Rect(1, 1, 2, 2)));
    }

    @Test
    public void wholeFrameTemperature() {
        // Ten codes of 19200, plus one 640 above and one 640 below, average back to 19200, which
        // is 26.85 °C.
        assertResult(16.85f, new Point(0, 2), 36.85f, new Point(2, 1), 26.85f, libirtemp.getTemperatureOfGlobal());
    }

    @Test
    public void areaIsClampedToTheFrame() {
        // Any pixel outside the frame makes the measurement return IRTEMP_ERROR_PARAM. Getting the
        // whole-frame result therefore means the rectangle is clamped to the 4x3 frame before it
        // is measured.
        assertResult(16.85f, new Point(0, 2), 36.85f, new Point(2, 1), 26.85f, libirtemp.getTemperatureOfRect(new Rect(-5, -5, 100, 100)));
    }
}

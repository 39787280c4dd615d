/*
 * Pairs two cameras under a DualUVCCamera and routes every IR preview frame into a Libirtemp of
 * the same 256x192 size. It then asks that Libirtemp for the point, line, area and whole-frame
 * temperatures of one synthetic frame. The callback must be set and the preview started before the
 * capture, or the frame goes nowhere. Stopping the preview right after keeps later captures out.
 * The run then lets the camera measure a line itself, round-trips a parameter, and runs a flash
 * check and a firmware update on the IR camera's handle.
 */
package com.dalvitro.iruvc;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalvitro.iruvc.sdkisp.Libircmd;
import com.dalvitro.iruvc.sdkisp.Libirtemp;
import com.dalvitro.iruvc.usb.DualUVCCamera;
import com.dalvitro.iruvc.usb.ShadowUVCCamera;
import com.dalvitro.iruvc.usb.UVCCamera;
import com.dalvitro.iruvc.utils.Line;

/**
 * The README's example: the library used as a caller would, on the stand-ins in stubs/. Run it
 * with mvn -q test -Dtest=Example; it prints what each job computed and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final int WIDTH = 256;
    private static final int HEIGHT = 192;

    /**
     * A 22 °C background with 5x5 spots at 36.5 °C around (60, 40) and 45 °C around (200, 150),
     * in codes of 1/unitsPerKelvin K, two bytes a pixel, low byte first.
     */
    private static byte[] scene(int unitsPerKelvin) {
        byte[] frame = new byte[WIDTH * HEIGHT * 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double celsius = 22;
                // Each spot is the 5x5 square within 2 pixels of its centre, so x 58..62 and y
                // 38..42 for the first one.
                if (Math.abs(x - 60) <= 2 && Math.abs(y - 40) <= 2) {
                    celsius = 36.5;
                } else if (Math.abs(x - 200) <= 2 && Math.abs(y - 150) <= 2) {
                    celsius = 45;
                }
                // At 64 units a kelvin, 22 °C becomes round(295.15 × 64) = 18890 and 45 °C becomes
                // 20362, so both fit the two bytes written below.
                int code = (int) Math.round((celsius + 273.15) * unitsPerKelvin);
                frame[(y * WIDTH + x) * 2] = (byte) code;
                frame[(y * WIDTH + x) * 2 + 1] = (byte) (code >> 8);
            }
        }
        return frame;
    }

    private static void print(String what, Libirtemp.TemperatureSampleResult result) {
        System.out.printf("%-24s min %6.2f °C at (%d, %d), max %6.2f °C at (%d, %d), average %6.2f °C%n", what,
                result.minTemperature, result.minTemperaturePixel.x, result.minTemperaturePixel.y,
                result.maxTemperature, result.maxTemperaturePixel.x, result.maxTemperaturePixel.y,
                result.averageTemperature);
    }

    @Test
    public void run() {
        UVCCamera irCamera = new UVCCamera();
        UVCCamera rgbCamera = new UVCCamera();
        DualUVCCamera dualCamera = new DualUVCCamera();
        dualCamera.addUVCCamera(irCamera, rgbCamera);
        Libirtemp libirtemp = new Libirtemp(WIDTH, HEIGHT);
        dualCamera.setFrameCallback(libirtemp::settempdata);

        // The simulated IR device is looked up by the handle the camera got at construction, and
        // capturing on it feeds the pairing's preview.
        ShadowUVCCamera.Camera irDevice = ShadowUVCCamera.camera(irCamera.nativePtr);
        dualCamera.startPreview();
        irDevice.capture(scene(64));
        dualCamera.stopPreview();

        // Row 40 crosses the 36.5 °C spot, so this line should report that spot as its max and the
        // 22 °C background as its min.
        Line line = new Line(new Point(0, 40), new Point(255, 40));
        print("point (60, 40)", libirtemp.getTemperatureOfPoint(new Point(60, 40)));
        print("line (0,40)-(255,40)", libirtemp.getTemperatureOfLine(line));
        print("area (180,130)-(220,170)", libirtemp.getTemperatureOfRect(new Rect(180, 130, 220, 170)));
        print("whole frame", libirtemp.getTemperatureOfGlobal());

        // Measuring by the camera reads the device's scene in 1/16 K codes, hence scene(16).
        // uvcCamera is static and shared by every Libirtemp, so it is cleared again right after
        // the one query.
        irDevice.scene = scene(16);
        irDevice.sceneWidth = WIDTH;
        irDevice.sceneHeight = HEIGHT;
        Libirtemp.uvcCamera = irCamera;
        print("line by the camera", libirtemp.getTemperatureOfLine(line));
        Libirtemp.uvcCamera = null;

        int[] args = new int[2];
        // Sets parameter 2 to the two values 3 and 1, then reads them back into an array sized for
        // exactly two.
        dualCamera.setargs(2, 2, new int[]{3, 1});
        dualCamera.getargs(2, args);
        System.out.println("parameter 2 read back: " + Arrays.toString(args));

        // The image is as long as the 256 KiB flash of ShadowUVCCamera.Camera, and its pattern
        // differs from the flash's initial contents.
        byte[] image = new byte[262144];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 13 + 5);
        }
        System.out.println("flash check: " + Libircmd.flash_status_check(irCamera.nativePtr));
        System.out.println("firmware update: " + Libircmd.updatefirmwear(image, image.length, irCamera.nativePtr));
        System.out.println("ircmd version: " + Libircmd.ircmd_version());
    }
}

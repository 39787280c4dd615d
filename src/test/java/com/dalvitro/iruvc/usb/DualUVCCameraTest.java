/*
 * Checks three things: DualUVCCamera hands IR frames to its callback only between startPreview and
 * stopPreview, parameters round-trip, and previewing before pairing fails.
 */
package com.dalvitro.iruvc.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DualUVCCameraTest {

    @Test
    public void framesReachTheCallbackOnlyWhilePreviewing() {
        UVCCamera ir = new UVCCamera();
        UVCCamera rgb = new UVCCamera();
        DualUVCCamera dual = new DualUVCCamera();
        List<byte[]> frames = new ArrayList<>();
        byte[] first = {1}, second = {2}, third = {3};

        assertEquals(0, dual.addUVCCamera(ir, rgb));
        int[] sent = {5};
        // After pairing, parameter 1 already reads back as 0, overwriting the 5 placed in the
        // array beforehand.
        assertEquals(0, dual.getargs(1, sent));
        assertArrayEquals(new int[]{0}, sent);
        dual.setFrameCallback(frames::add);
        ShadowUVCCamera.Camera camera = ShadowUVCCamera.camera(ir.nativePtr);
        // This frame is captured before the preview starts, so no callback sees it. The third
        // frame comes after stopPreview and is dropped as well.
        camera.capture(first);
        assertEquals(0, dual.startPreview());
        camera.capture(second);
        dual.stopPreview();
        camera.capture(third);

        assertEquals(1, frames.size());
        // assertSame shows that the captured array itself reaches the callback, not a copy of it.
        assertSame(second, frames.get(0));
    }

    @Test
    public void parametersSetAreReadBack() {
        DualUVCCamera dual = new DualUVCCamera();

        // Only the first nLen = 2 values are kept, so read[2] keeps its initial 0.
        assertEquals(0, dual.setargs(7, 2, new int[]{3, 4, 5}));
        int[] read = new int[3];
        assertEquals(0, dual.getargs(7, read));

        assertArrayEquals(new int[]{3, 4, 0}, read);
    }

    @Test
    public void previewBeforePairingFails() {
        // No cameras were added, so there is no IR camera to preview from and startPreview returns
        // a negative code.
        assertTrue(new DualUVCCamera().startPreview() < 0);
    }
}

/*
 * Runs Libircmd's flash check and firmware update against a simulated ShadowUVCCamera device, and
 * checks both their return codes and what reached the simulated flash. setUp gives each test a
 * fresh camera. The failure tests change one device setting at a time, so that each return code
 * can be tied to exactly one fault.
 */
package com.dalvitro.iruvc.sdkisp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalvitro.iruvc.usb.ShadowUVCCamera;
import com.dalvitro.iruvc.usb.UVCCamera;

@RunWith(RobolectricTestRunner.class)
public class LibircmdTest {

    /**
     * Equal to the 256 KiB flash of the simulated camera, so a full update covers every byte of
     * it.
     */
    private static final int IMAGE_LENGTH = 262144;
    private long handle;
    private ShadowUVCCamera.Camera device;
    private final byte[] image = new byte[IMAGE_LENGTH];

    @Before
    public void setUp() {
        handle = new UVCCamera().nativePtr;
        device = ShadowUVCCamera.camera(handle);
        for (int i = 0; i < image.length; i++) {
            // This pattern differs from the flash's starting pattern of i * 7, so a flash that
            // matches the image afterwards shows that every byte was written.
            image[i] = (byte) (i * 13 + 5);
        }
    }

    @Test
    public void version() {
        assertEquals("0.5.0", Libircmd.ircmd_version());
    }

    @Test
    public void flashCheckPasses() {
        assertEquals(0, Libircmd.flash_status_check(handle));
    }

    @Test
    public void firmwareUpdateWritesTheImageAndTheTag() {
        assertEquals(0, Libircmd.updatefirmwear(image, IMAGE_LENGTH, handle));

        assertArrayEquals(image, device.flash);
        assertTrue(device.tagged);
    }

    @Test
    public void flashCheckByMaker() {
        // Each row gives the maker ID, the status bits that stay set whatever is written, and the
        // expected result. The stuck bit 0x2 passes only for Winbond, and Winbond fails with 0x1
        // instead. The unknown maker 0x20 fails even with no stuck bits.
        int[][] makerStuckBitsResult = {
                {Libircmd.MXIC_MANU_ID, 0x2, -1},
                {Libircmd.WINBOND_MANU_ID, 0, 0},
                {Libircmd.WINBOND_MANU_ID, 0x2, 0},
                {Libircmd.WINBOND_MANU_ID, 0x1, -1},
                {Libircmd.GIGADEVICE_MANU_ID, 0, 0},
                {Libircmd.GIGADEVICE_MANU_ID, 0x2, -1},
                {0x20, 0, -1},
        };
        for (int[] row : makerStuckBitsResult) {
            // A fresh camera per row keeps one row's maker and stuck bits from carrying over into
            // the next row.
            long camera = new UVCCamera().nativePtr;
            ShadowUVCCamera.camera(camera).flashMaker = row[0];
            ShadowUVCCamera.camera(camera).stuckStatusBits = row[1];
            assertEquals("maker " + row[0] + ", stuck bits " + row[1], row[2], Libircmd.flash_status_check(camera));
        }
    }

    @Test
    public void firmwareUpdateRejectsBadInput() {
        // A null image, handle 0 (simulated cameras are numbered from 1) and a length one byte
        // short are each rejected with -1, and none of them tags the flash.
        assertEquals(-1, Libircmd.updatefirmwear(null, IMAGE_LENGTH, handle));
        assertEquals(-1, Libircmd.updatefirmwear(image, IMAGE_LENGTH, 0));
        assertEquals(-1, Libircmd.updatefirmwear(image, IMAGE_LENGTH - 1, handle));
        assertFalse(device.tagged);
    }

    private void assertUpdateFails(int error) {
        assertEquals(error, Libircmd.updatefirmwear(image, IMAGE_LENGTH, handle));
        assertFalse(device.tagged);
    }

    @Test
    public void firmwareUpdateFailsOnACameraThatNeverReachesRom() {
        // With staysInCache, the reset to update mode leaves the status byte at 0x0C unchanged, so
        // the device never reports ROM. Setting that status to DEV_STATUS_NULL must fail the same
        // way.
        device.staysInCache = true;
        assertUpdateFails(Libircmd.FWUP_ERROR_RE2FW);

        device.xdata[0x0C] = (byte) Libircmd.DEV_STATUS_NULL;
        assertUpdateFails(Libircmd.FWUP_ERROR_RE2FW);
    }

    @Test
    public void firmwareUpdateFailsStepByStep() {
        // Each step clears the previous fault and adds the next one. First comes an unknown maker,
        // then an erase that leaves the flash as it was, then writes that never land.
        device.flashMaker = 0x20;
        assertUpdateFails(Libircmd.FWUP_ERROR_CHECK_SPI);

        device.flashMaker = Libircmd.MXIC_MANU_ID;
        device.eraseTakes = false;
        assertUpdateFails(Libircmd.FWUP_ERROR_CHECK_ERASE);

        device.eraseTakes = true;
        device.writeTakes = false;
        assertUpdateFails(Libircmd.FWUP_ERROR_CHECK_FW);
    }
}

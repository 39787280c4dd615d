/*
 * Stand-in for the camera, a device these machines lack: a Robolectric shadow of Libircmd that
 * answers the device commands the library's own code sends, on the simulated camera of the handle.
 * Commands that nothing in the library calls get no stand-in.
 */
package com.dalvitro.iruvc.sdkisp;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.dalvitro.iruvc.usb.ShadowUVCCamera;

/**
 * Runs Libircmd's device commands against the simulated camera that the UVCCamera shadow holds
 * under each handle, reading and changing its xdata, flash and status fields, and returning 0, or
 * -1 when a flash range falls outside the array or a measured line leaves the scene. The camera's
 * staysInCache, eraseTakes and writeTakes flags can stop a reset, erase or write from taking
 * effect, and stuckStatusBits keeps status bits set.
 */
@Implements(Libircmd.class)
public class ShadowLibircmd {

    private static ShadowUVCCamera.Camera camera(long id_camera) {
        return ShadowUVCCamera.camera(id_camera);
    }

    private static boolean inFlash(ShadowUVCCamera.Camera camera, int addr, int len) {
        return addr >= 0 && len >= 0 && addr + len <= camera.flash.length;
    }

    @Implementation
    protected static int xdata_read(char addr, byte len, byte[] data, long id_camera) {
        System.arraycopy(camera(id_camera).xdata, addr, data, 0, len);
        return 0;
    }

    @Implementation
    protected static int sys_reset_to_update_fw(long id_camera) {
        ShadowUVCCamera.Camera camera = camera(id_camera);
        if (!camera.staysInCache) {
            camera.xdata[0x0C] = (byte) Libircmd.DEV_STATUS_ROM;
        }
        return 0;
    }

    @Implementation
    protected static int sys_reset_to_rom(long id_camera) {
        camera(id_camera).xdata[0x0C] = (byte) Libircmd.DEV_STATUS_ROM;
        return 0;
    }

    @Implementation
    protected static int spi_read_id(byte[] id, long id_camera) {
        Arrays.fill(id, 0, 6, (byte) 0);
        id[2] = (byte) camera(id_camera).flashMaker;
        return 0;
    }

    @Implementation
    protected static int spi_write_status(byte status_reg, byte value, long id_camera) {
        camera(id_camera).flashStatus[status_reg] = value;
        return 0;
    }

    @Implementation
    protected static int spi_read_status(byte status_reg, byte[] status, long id_camera) {
        ShadowUVCCamera.Camera camera = camera(id_camera);
        status[0] = (byte) (camera.flashStatus[status_reg] | camera.stuckStatusBits);
        return 0;
    }

    @Implementation
    protected static int spi_erase_sector(int addr, char sector_num, long id_camera) {
        ShadowUVCCamera.Camera camera = camera(id_camera);
        int len = sector_num * Libircmd.SECTOR_LEN;
        if (!inFlash(camera, addr, len)) {
            return -1;
        }
        if (camera.eraseTakes) {
            Arrays.fill(camera.flash, addr, addr + len, (byte) 0xFF);
        }
        return 0;
    }

    @Implementation
    protected static int spi_read(int addr, int len, byte[] data, long id_camera) {
        ShadowUVCCamera.Camera camera = camera(id_camera);
        if (!inFlash(camera, addr, len)) {
            return -1;
        }
        System.arraycopy(camera.flash, addr, data, 0, len);
        return 0;
    }

    @Implementation
    protected static int spi_write(int addr, int len, byte[] data, long id_camera) {
        ShadowUVCCamera.Camera camera = camera(id_camera);
        if (!inFlash(camera, addr, len)) {
            return -1;
        }
        if (camera.writeTakes) {
            System.arraycopy(data, 0, camera.flash, addr, len);
        }
        return 0;
    }

    @Implementation
    protected static int spi_write_tag(long id_camera) {
        camera(id_camera).tagged = true;
        return 0;
    }

    /**
     * Walks the line over the scene: line is start x, y, end x, y; info gets average, max, min,
     * max x, max y, min x, min y.
     */
    @Implementation
    protected static int tpd_get_line_temp_info(char[] line, char[] info, long id_camera) {
        ShadowUVCCamera.Camera camera = camera(id_camera);
        int[] m = ShadowLibirtemp.measure(camera.scene, camera.sceneWidth, camera.sceneHeight,
                ShadowLibirtemp.linePixels(line[0], line[1], line[2], line[3]));
        if (m == null) {
            return -1;
        }
        int[] order = {m[6], m[0], m[3], m[1], m[2], m[4], m[5]};
        for (int i = 0; i < order.length; i++) {
            info[i] = (char) order[i];
        }
        return 0;
    }
}

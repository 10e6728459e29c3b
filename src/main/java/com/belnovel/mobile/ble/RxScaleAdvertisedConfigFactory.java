/*
 * Maps a numeric scale configuration code to the ScaleConfig used when decoding advertised weight
 * data.
 */
package com.belnovel.mobile.ble;

public class RxScaleAdvertisedConfigFactory {

    public static RxAdvertisedReadingController.ScaleConfig getScaleConfig(int config) {
        switch (config) {
            case 16:
                return new RxAdvertisedReadingController.ScaleConfig(0x3D98, 0x80, 0, 0x02, 0x04, 1);
            case 17:
                return new RxAdvertisedReadingController.ScaleConfig(0xCE73, 0xEB, 0x02, 0, 0x06, 0);
            // Only codes 16 and 17 are known. Any other code yields null, which callers must
            // handle.
            default:
                return null;
        }
    }
}

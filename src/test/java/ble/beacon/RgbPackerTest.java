package ble.beacon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RgbPackerTest {

    @Test
    public void packsThreeBytesHighestFirstAndMasksEach() {
        assertEquals(0x010203, RgbPacker.pack(1, 2, 3));
        // version 2.0.0 of the beacon firmware, the threshold the manager compares builds with
        assertEquals(131072, RgbPacker.pack(2, 0, 0));
        assertEquals(0xFF00FF, RgbPacker.pack(0x1FF, 0x100, -1));
    }
}

/*
 * Checks the scan filters that RxBlePeripheralScanner.createFilters builds from a set of
 * peripherals. Only peripherals with a broadcasting service get a filter. Some peripheral ids also
 * get a manufacturer id and a masked match on the manufacturer data.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral.PeripheralType;
import com.polidea.rxandroidble.scan.ScanFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RxBlePeripheralScannerTest {

    private static BluetoothPeripheral peripheral(int id, String service) {
        return new BluetoothPeripheral(id, PeripheralType.WeightScale, ".*", service, "2A9D", 1, 1, "0000");
    }

    /**
     * createFilters works here with a scanner built on null.
     */
    private final RxBlePeripheralScanner scanner = new RxBlePeripheralScanner(null);

    @Test
    public void filtersMatchManufacturerDataOnlyForTheAdvertisedScales() {
        // Id 16 gets manufacturer id 0x3D98 and nine bytes of data; the mask equals the data, so
        // only byte 6 is compared and it must be 1.
        ScanFilter scale = scanner.createFilters(Collections.singleton(peripheral(16, "181D"))).get(0);
        assertEquals("0000181d-0000-1000-8000-00805f9b34fb", scale.getServiceUuid().toString());
        assertEquals(0x3D98, scale.getManufacturerId());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0}, scale.getManufacturerData());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0}, scale.getManufacturerDataMask());

        ScanFilter other = scanner.createFilters(Collections.singleton(peripheral(3, "181D"))).get(0);
        // Id 3 shares the service but gets no manufacturer data, so any 181D device matches.
        assertNull(other.getManufacturerData());
    }

    @Test
    public void peripheralWithoutBroadcastingServiceAddsNoFilter() {
        // The peripheral with a null service adds no filter, so the single filter is id 17's,
        // identified by its manufacturer id.
        List<ScanFilter> filters = scanner.createFilters(new HashSet<>(Arrays.asList(peripheral(3, null), peripheral(17, "181D"))));
        assertEquals(1, filters.size());
        assertEquals(0xCE73, filters.get(0).getManufacturerId());
    }
}

package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.belnovel.mobile.SdkTests;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.sun.net.httpserver.HttpServer;

import bledevice.MeasurementFrames;
import bledevice.StandInPeripheral;
import devicecloud.DeviceCloudStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeripheralReadingTest {
    final DeviceCloudStore store = new DeviceCloudStore();
    final List<Object> told = new ArrayList<>();
    Context context;
    HttpServer server;

    final BluetoothPeripheralControllerListener listener = new BluetoothPeripheralControllerListener() {
        @Override public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error) { told.add(error); }

        @Override public void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) { }

        @Override public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
            told.add(records);
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        context = SdkTests.startSdk();
        server = SdkTests.startServer(context, store);
        Session.getInstance().startSessionWithUser(new User("org1", "user1", "token1"));
    }

    @After
    public void tearDown() {
        Session.getInstance().endSession();
        server.stop(0);
    }

    /** Pairs with or reads from the catalogue's peripheral as the app does, while the stand-in answers. */
    List<?> operate(StandInPeripheral device, int peripheralID, boolean pair) throws InterruptedException {
        told.clear();
        BluetoothPeripheralController controller = new BluetoothPeripheralController();
        if (pair) {
            controller.pairPeripheral(BluetoothPeripheral.getPeripheralForID(peripheralID), listener);
        } else {
            controller.readFromPeripheral(BluetoothPeripheral.getPeripheralForID(peripheralID), listener);
        }
        SdkTests.await(() -> !told.isEmpty(), device::step);
        return (List<?>) told.get(0);
    }

    @Test
    public void pairsAndReadsBloodPressureCuff() throws Exception {
        Calendar time = Calendar.getInstance();
        StandInPeripheral cuff = new StandInPeripheral(context, "00:11:22:33:44:04", "Cuff", 0x1810);
        cuff.characteristic(0x1810, 0x2A35, BluetoothGattCharacteristic.PROPERTY_INDICATE, null, MeasurementFrames.bloodPressure(124, 81, 95, 66, time));
        assertTrue(operate(cuff, 4, true).isEmpty());
        assertEquals(BluetoothDevice.BOND_BONDED, cuff.device.getBondState());

        Biometrics reading = (Biometrics) operate(cuff, 4, false).get(0);
        assertEquals(124, reading.getSystolic().intValue());
        assertEquals(81, reading.getDiastolic().intValue());
        assertEquals(66, reading.getRestingHeartrate().intValue());
        assertEquals(time.getTimeInMillis() / 1000, reading.getTimestamp().getTime() / 1000);
        SdkTests.await(() -> !store.records.isEmpty());
        assertEquals(124, store.records.get(0).record.get("systolic").getAsInt());
    }

    @Test
    public void readsWeightScale() throws Exception {
        StandInPeripheral scale = new StandInPeripheral(context, "00:11:22:33:44:05", "Scale", 0x181D);
        scale.characteristic(0x181D, 0x2A9D, BluetoothGattCharacteristic.PROPERTY_INDICATE, null, MeasurementFrames.weight(72.5));

        Weight reading = (Weight) operate(scale, 5, false).get(0);
        assertEquals(0, new BigDecimal("72.5").compareTo(reading.getWeight()));
    }

    @Test
    public void readsPulseOximeterAndUploadsTheReading() throws Exception {
        StandInPeripheral oximeter = new StandInPeripheral(context, "00:11:22:33:44:06", "Oximeter", 0x1822);
        oximeter.characteristic(0x1822, 0x2A5F, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null, MeasurementFrames.pulseOximeter(97, 72));

        Biometrics reading = (Biometrics) operate(oximeter, 6, false).get(0);
        assertEquals(97, reading.getSpo2().intValue());
        assertEquals(72, reading.getRestingHeartrate().intValue());
        SdkTests.await(() -> !store.records.isEmpty());
        assertEquals(97, store.records.get(0).record.get("spo2").getAsInt());
    }

    final PassiveBluetoothManager.BluetoothListener backgroundListener = new PassiveBluetoothManager.BluetoothListener() {
        @Override public void onBackgroundScanStart(Set<BluetoothPeripheral> peripherals) { }

        @Override public void onBackgroundScanStop() { }

        @Override public void onPeripheralDiscovered(BluetoothPeripheral peripheral) { }

        @Override public void onSuccess(BluetoothPeripheral peripheral, List<Record> records) { told.add(records); }

        @Override public void onFail(BluetoothPeripheral peripheral, BluetoothError error) { told.add(error); }
    };

    @Test
    public void passiveReadingSubmitsRecordsByItself() throws Exception {
        StandInPeripheral oximeter = new StandInPeripheral(context, "00:11:22:33:44:16", "Oximeter", 0x1822);
        oximeter.characteristic(0x1822, 0x2A5F, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null, MeasurementFrames.pulseOximeter(95, 80));

        PassiveBluetoothManager.getInstance().setBluetoothListener(backgroundListener);
        PassiveBluetoothManager.getInstance().setPassivePeripherals(Collections.singleton(BluetoothPeripheral.getPeripheralForID(6)));
        SdkTests.await(() -> !told.isEmpty() && !store.records.isEmpty(), oximeter::step);

        assertEquals(95, ((Biometrics) ((List<?>) told.get(0)).get(0)).getSpo2().intValue());
        assertEquals(95, store.records.get(0).record.get("spo2").getAsInt());
        assertEquals(Collections.singleton(BluetoothPeripheral.getPeripheralForID(6)), BLESharedPrefsManager.getPassivePeripherals());
    }
}

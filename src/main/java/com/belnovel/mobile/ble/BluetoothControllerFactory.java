/*
 * Chooses the controller object that handles a Bluetooth peripheral, either for taking a reading
 * or for scanning and pairing. The two static entry points look up a factory by the peripheral's
 * numeric ID in a shared map and use the base factory when that ID has no entry. The chosen
 * factory's overridable methods then build a new controller on each call. The base factory picks a
 * reading controller from the peripheral's type and a generic scanning controller, and each nested
 * subclass replaces one or both of those choices for the IDs it is registered under.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.BelnovelMobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves both as the fallback factory and as the base of every registered factory. A subclass that
 * overrides only one method inherits the other, so NiproFactory, for example, still builds its
 * reading controller from the peripheral type.
 */
public class BluetoothControllerFactory {

	/**
	 * Used whenever FACTORY_MAP has no entry for a peripheral ID; being a plain base instance, its
	 * result depends only on the peripheral's type.
	 */
	public static final BluetoothControllerFactory DEFAULT = new BluetoothControllerFactory();
	/**
	 * Keys are peripheral IDs and values are the factory for that ID. Some keys map to separate
	 * instances of the same class, so those IDs get the same kind of controllers.
	 */
	public static final Map<Integer, BluetoothControllerFactory> FACTORY_MAP = new HashMap<>();
	static {
		// The static block runs once, when the class is initialised and before either static
		// method can execute, so the map is already filled at the first lookup.
		FACTORY_MAP.put(2, new Peripheral2Factory());
		FACTORY_MAP.put(3, new Peripheral3Factory());
		FACTORY_MAP.put(11, new Peripheral11Factory());
		FACTORY_MAP.put(14, new Peripheral14Factory());
		FACTORY_MAP.put(15, new NiproFactory());
		FACTORY_MAP.put(16, new Peripheral16Factory());
		FACTORY_MAP.put(17, new Peripheral17Factory());
		FACTORY_MAP.put(18, new Peripheral18Factory());
		FACTORY_MAP.put(19, new Peripheral19Factory());
		FACTORY_MAP.put(20, new Peripheral20Factory());
		FACTORY_MAP.put(21, new Peripheral21Factory());
		FACTORY_MAP.put(22, new Peripheral22Factory());
		FACTORY_MAP.put(23, new Peripheral23Factory());
		FACTORY_MAP.put(24, new Peripheral24Factory());
		FACTORY_MAP.put(25, new Peripheral25Factory());
		FACTORY_MAP.put(26, new Peripheral26Factory());
		FACTORY_MAP.put(27, new Peripheral27Factory());
		FACTORY_MAP.put(29, new Peripheral29Factory());
		FACTORY_MAP.put(30, new Peripheral30Factory());
		FACTORY_MAP.put(32, new Peripheral32Factory());
		FACTORY_MAP.put(33, new Peripheral33Factory());
		// ID 34 reuses Peripheral24Factory, so 24 and 34 get the same reading and scanning
		// controllers. Likewise 36 shares Peripheral21Factory with 21, and 38 shares NiproFactory
		// with 15. IDs not put here, such as 28 or 31, fall through to DEFAULT.
		FACTORY_MAP.put(34, new Peripheral24Factory());
		FACTORY_MAP.put(35, new Peripheral35Factory());
		FACTORY_MAP.put(36, new Peripheral21Factory());
		FACTORY_MAP.put(37, new Peripheral37Factory());
		FACTORY_MAP.put(38, new NiproFactory());
		FACTORY_MAP.put(39, new BuererScaleFactory());

		// Both 1000 and 1001 use GenericGlucoseFactory, which overrides only the reading side, so
		// their scanning uses BluetoothScanningController.
		FACTORY_MAP.put(1000, new GenericGlucoseFactory());
		FACTORY_MAP.put(1001, new GenericGlucoseFactory());
	}

	/**
	 * The peripheral must be non-null because its ID is read first. Example: ID 34 finds a
	 * Peripheral24Factory and returns an RxBleOmron9200TReadingController. ID 28 finds nothing, so
	 * DEFAULT switches on the type, and a Thermometer gets an RxThermometerReadingController. The
	 * result can be null when DEFAULT, or a factory that does not override the reading method,
	 * meets a type outside that switch. Callers must handle that null.
	 */
	public static BluetoothController makeReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
		BluetoothControllerFactory factory = FACTORY_MAP.get(peripheral.getPeripheralID());
		if (factory == null) {
			factory = DEFAULT;
		}
		return factory.getReadingController(peripheral, bluetoothDevice);
	}

	/**
	 * Same lookup and fallback as makeReadingController. Every scanning method in this class, base
	 * or override, constructs a new object, so the factories shown here never return null from
	 * this path.
	 */
	public static BluetoothController makeScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
		BluetoothControllerFactory factory = FACTORY_MAP.get(peripheral.getPeripheralID());
		if (factory == null) {
			factory = DEFAULT;
		}
		return factory.getScanningController(peripheral, bluetoothDevice);
	}

	/**
	 * A new controller is built on every call. Types not listed return null rather than throwing.
	 * Because the cases are enum constants, a null type makes the switch throw
	 * NullPointerException.
	 */
	public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
		switch (peripheral.getType()) {
			case Thermometer:
				return new RxThermometerReadingController(bluetoothDevice, peripheral);
			case PulseOximeter:
				return new RxPulseOxReadingController(bluetoothDevice, peripheral);
			case WeightScale:
				return new RxWeightScaleController(bluetoothDevice, peripheral);
			case HeartRate:
				return new RxHeartRateReadingController(bluetoothDevice, peripheral);
			case GlucoseMeter:
				return new RxBleGlucoseReadingController(bluetoothDevice, peripheral);
			case BloodPressure:
				return new RxBloodPressureReadingController(bluetoothDevice, peripheral);
			default:
				return null;
		}
	}

	/**
	 * The generic scanning controller is chosen for any peripheral type; subclasses replace it
	 * when their device needs its own scanning or pairing flow.
	 */
	public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
		return new BluetoothScanningController(bluetoothDevice, peripheral);
	}

	/**
	 * Registered for ID 39 and overrides both methods, so the peripheral's type plays no part in
	 * either choice.
	 */
	public static class BuererScaleFactory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBuererScaleReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBuererScalePairingController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 37. Only the reading side is replaced, so scanning uses the base
	 * BluetoothScanningController.
	 */
	public static class Peripheral37Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxZewaPulseOxReadingController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 35; both reading and scanning are replaced.
	 */
	public static class Peripheral35Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleMicrolifeBPReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleMicrolifeBPScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Same controllers as Peripheral32Factory, plus a license asset name. Both use the application
	 * context from BelnovelMobile, so that context must be available before either method is
	 * called.
	 */
	public static class Peripheral33Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleAgamatrixReadingController(BelnovelMobile.getApplicationContext(),
					bluetoothDevice, peripheral, "cvs_advanced.license");
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleAgamatrixScanningController(BelnovelMobile.getApplicationContext(), bluetoothDevice, peripheral, "cvs_advanced.license");
		}
	}

	/**
	 * Registered for ID 32. It builds the same controller classes as Peripheral33Factory through
	 * the constructors that take no license asset name.
	 */
	public static class Peripheral32Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleAgamatrixReadingController(BelnovelMobile.getApplicationContext(),
					bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleAgamatrixScanningController(BelnovelMobile.getApplicationContext(), bluetoothDevice, peripheral);
		}
	}

	/**
	 * Replaces only the reading side, whatever the peripheral's type.
	 */
	public static class GenericGlucoseFactory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleGenericGlucoseReadingController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 30. Its methods match Peripheral29Factory's exactly. The reading
	 * controller is the class the base switch gives GlucoseMeter, but here it is used for any
	 * type.
	 */
	public static class Peripheral30Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleGlucoseReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RocheRxAccuCheckScanningController(bluetoothDevice, peripheral);
		}
	}

	public static class Peripheral29Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleGlucoseReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RocheRxAccuCheckScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 27; pairs an Omron reading controller with an Omron scanning controller.
	 */
	public static class Peripheral27Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleOmron290TReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleOmronScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 26; only the reading side is replaced.
	 */
	public static class Peripheral26Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new ChoiceMMedScaleReadingController(bluetoothDevice, peripheral);
		}
	}


	/**
	 * Registered for ID 25; only the reading side is replaced.
	 */
	public static class Peripheral25Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new ChoiceMmedSPO2ReadingController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for both ID 24 and ID 34, so changes here affect both.
	 */
	public static class Peripheral24Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleOmron9200TReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleOmronBpScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 23. Only scanning is overridden, so its reading controller comes from the
	 * base type switch and can be null for types outside it.
	 */
	public static class Peripheral23Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RocheRxAccuCheckScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 22. It shares its scanning controller class with Peripheral21Factory but
	 * reads with a blood-pressure controller.
	 */
	public static class Peripheral22Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleWelchAllynBPReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleWelchAllynScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for both ID 21 and ID 36, so changes here affect both.
	 */
	public static class Peripheral21Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleWelchAllynScaleReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxBleWelchAllynScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 20; both reading and scanning are replaced.
	 */
	public static class Peripheral20Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new ForaCareGlucoseReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new ForaCareGlucoseScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 19; scanning uses the base generic controller.
	 */
	public static class Peripheral19Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new ForaCareBPReadingController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 18; scanning uses the base generic controller.
	 */
	public static class Peripheral18Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new ThermometerForaCareReadingController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * The scale config is looked up with the literal 17, not with peripheral.getPeripheralID().
	 * Registering this class under another key would still load config 17.
	 */
	public static class Peripheral17Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxScaleAdvertisedController(bluetoothDevice, peripheral, RxScaleAdvertisedConfigFactory.getScaleConfig(17));
		}
	}

	/**
	 * As with Peripheral17Factory, the literal 16 selects the config regardless of the key this
	 * factory is registered under.
	 */
	public static class Peripheral16Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxScaleAdvertisedController(bluetoothDevice, peripheral, RxScaleAdvertisedConfigFactory.getScaleConfig(16));
		}
	}

	/**
	 * Registered for IDs 15 and 38. It replaces only scanning, so reading follows the base type
	 * switch and can return null.
	 */
	public static class NiproFactory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new TrueMetrixRxScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 14; both reading and scanning are replaced.
	 */
	public static class Peripheral14Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxADScaleReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxADScanningController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 11; scanning uses the base generic controller.
	 */
	public static class Peripheral11Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxPyleScaleReadingController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 3; scanning uses the base generic controller.
	 */
	public static class Peripheral3Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RxPyleBPReadingController(bluetoothDevice, peripheral);
		}
	}

	/**
	 * Registered for ID 2; both reading and scanning are replaced.
	 */
	public static class Peripheral2Factory extends BluetoothControllerFactory {
		@Override
		public BluetoothController getReadingController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RXADBloodPressureReadingController(bluetoothDevice, peripheral);
		}

		@Override
		public BluetoothController getScanningController(BluetoothPeripheral peripheral, RxBleDevice bluetoothDevice) {
			return new RXADBloodPressureScanningController(bluetoothDevice, peripheral);
		}
	}
}

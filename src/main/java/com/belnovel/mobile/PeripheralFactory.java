/*
 * Static registry that maps connection-type strings to builders, which create peripherals by ID or
 * list the supported ones. getPeripheral returns null when the type is null, empty or not
 * registered, so builders must be added before any lookup.
 */
package com.belnovel.mobile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeripheralFactory {
    public interface PeripheralBuilder<T extends Peripheral> {
        T buildPeripheral(int id);
        List<T> getSupportedPeripherals();
    }

    public static final Map<String,PeripheralBuilder> builders = new HashMap<>();

    public static void addPeripheralBuilder(String connectionType, PeripheralBuilder builder) {
        // Null or empty types are ignored, and adding a builder for a type that is already
        // registered replaces the earlier one.
        if (connectionType != null && !connectionType.isEmpty()) {
            PeripheralFactory.builders.put(connectionType, builder);
        }
    }

    public static Peripheral getPeripheral(String connectionType, int peripheralID) {
        Peripheral peripheral = null;

        if (connectionType != null && !connectionType.isEmpty()) {
            if (builders.keySet().contains(connectionType)) {
                PeripheralBuilder builder = builders.get(connectionType);
                peripheral = builder.buildPeripheral(peripheralID);
            }

        }


        return peripheral;
    }

    public static List<Peripheral> getPeripherals(String connectionType) {
        return builders.get(connectionType).getSupportedPeripherals();
    }
}

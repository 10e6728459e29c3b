/*
 * Groups the unit enums; each constant holds the factor that turns its unit into the unit records
 * keep.
 */
package com.belnovel.mobile.record;

import java.math.BigDecimal;
import java.math.MathContext;

public final class Unit {
    /** Glucose concentration units of the BLE Glucose profile; records keep mg/dL. */
    public enum Glucose {
        KGL(new BigDecimal("100000")),
        MOLL(new BigDecimal("18018.2"));

        public final BigDecimal toMgPerDl;

        Glucose(BigDecimal toMgPerDl) {
            this.toMgPerDl = toMgPerDl;
        }
    }

    /** Weight units; records keep kilograms. */
    public enum Weight {
        Kilograms(BigDecimal.ONE),
        Pounds(new BigDecimal("0.45359237")),
        Stones(new BigDecimal("6.35029318"));

        public final BigDecimal kilograms;

        Weight(BigDecimal kilograms) {
            this.kilograms = kilograms;
        }

        public BigDecimal convert(BigDecimal value, Weight to) {
            // Converts through kilograms, then divides with DECIMAL64 so that a non-terminating
            // quotient rounds instead of throwing. For example, 2 Stones to Pounds is 2 ×
            // 6.35029318 / 0.45359237 = 28.
            return value.multiply(kilograms).divide(to.kilograms, MathContext.DECIMAL64);
        }
    }
}

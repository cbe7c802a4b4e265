/*
 * Orders Float objects with Float.compare, so NaN sorts above all other values and -0.0 sorts
 * below 0.0. The raw compare casts both arguments, so non-Float input throws ClassCastException.
 */
package com.dorbefen.locationmanager;

import java.util.Comparator;

/**
 * Orders Float values
 */
class FloatComparator implements Comparator {
    final BackgroundGeolocationService service;
    FloatComparator (BackgroundGeolocationService theService) { service = theService; }

    public int compareFloats(Float a, Float b) {
        return Float.compare(a, b);
    }

    @Override
    public int compare(Object a, Object b) {
        return compareFloats((Float) a, (Float) b);
    }

}

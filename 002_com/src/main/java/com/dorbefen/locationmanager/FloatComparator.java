package com.dorbefen.locationmanager;

import java.util.Comparator;

/**
 * Orders Float values, truncating their difference to int
 */
class FloatComparator implements Comparator {
    final BackgroundGeolocationService service;
    FloatComparator (BackgroundGeolocationService theService) { service = theService; }

    public int compareFloats(Float a, Float b) {
        return (int) (a - b);
    }

    @Override
    public int compare(Object a, Object b) {
        return compareFloats((Float) a, (Float) b);
    }

}

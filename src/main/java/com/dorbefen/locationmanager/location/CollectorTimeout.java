/*
 * Runnable that, when run, sets its collector's postEvent flag and then calls the collector's
 * finish().
 */
package com.dorbefen.locationmanager.location;

class CollectorTimeout implements Runnable {
    final LocationCollector collector;

    CollectorTimeout(LocationCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        // Set before finish() runs, so the flag is already true during that call.
        collector.postEvent = true;
        collector.finish();
    }
}

package com.dorbefen.locationmanager;

class ToneTask implements Runnable {
    final BackgroundGeolocationService service;
    final String action;

    ToneTask(BackgroundGeolocationService service, String action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public void run() {
        int toneType = 0;
        int toneDuration = 1000;

        // tone types are android.media.ToneGenerator values
        if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 24;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 35;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 43;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 41;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 97;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 86;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 93;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 23;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 30;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 25;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 33;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = 34;
        }
        service.getToneGenerator().startTone(toneType, toneDuration);
    }
}

/*
 * Plays a tone through the service's ToneGenerator for 1000 ms, picking the tone type by comparing
 * action, in order, against twelve strings produced by StringDecryptor.decrypt, all called from
 * run.
 */
package com.dorbefen.locationmanager;

import android.media.ToneGenerator;

class ToneTask implements Runnable {
    final BackgroundGeolocationService service;
    final String action;

    ToneTask(BackgroundGeolocationService service, String action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public void run() {
        // With no match toneType stays 0, which ToneGenerator defines as TONE_DTMF_0.
        int toneType = 0;
        // startTone takes its duration in milliseconds, so this is one second.
        int toneDuration = 1000;

        // action must be non-null since equals is called on it; branches are tried top to bottom,
        // so if two decoded strings were equal the earlier tone wins.
        if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_PROP_BEEP;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_CDMA_CONFIRM;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_CDMA_ABBR_ALERT;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_SUP_RINGTONE;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_SUP_INTERCEPT_ABBREV;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_PROP_ACK;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_SUP_PIP;
        } else if (action.equals(StringDecryptor.decrypt(""))) {
            toneType = ToneGenerator.TONE_CDMA_DIAL_TONE_LITE;
        }
        // The service owns the ToneGenerator; this task only starts a tone on it.
        service.getToneGenerator().startTone(toneType, toneDuration);
    }
}

// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import android.content.Intent;

/**
 * An activity result as the phone's service would send it. In an intent it travels as three
 * plain extras: EXTRA_ACTIVITY_TYPE (int), EXTRA_CONFIDENCE (int) and EXTRA_TIME (long, ms since
 * the epoch); putInto writes them.
 */
public final class ActivityRecognitionResult {
    public static final String EXTRA_ACTIVITY_TYPE = "com.google.android.gms.location.ActivityRecognitionResult.TYPE";
    public static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.ActivityRecognitionResult.CONFIDENCE";
    public static final String EXTRA_TIME = "com.google.android.gms.location.ActivityRecognitionResult.TIME";

    private final DetectedActivity mostProbableActivity;
    private final long time;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
    }

    /**
     * Looks for three plain extras, whereas the library carries the result as one Parcelable
     * extra.
     */
    public static boolean hasResult(Intent intent) {
        return intent != null
                && intent.hasExtra(EXTRA_ACTIVITY_TYPE)
                && intent.hasExtra(EXTRA_CONFIDENCE)
                && intent.hasExtra(EXTRA_TIME);
    }

    /** The result carried by the intent, or null if it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        DetectedActivity activity = new DetectedActivity(
                intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_CONFIDENCE, 0));
        return new ActivityRecognitionResult(activity, intent.getLongExtra(EXTRA_TIME, 0L));
    }

    /** Writes this result into the intent as its extras (the phone's service side). */
    public void putInto(Intent intent) {
        intent.putExtra(EXTRA_ACTIVITY_TYPE, mostProbableActivity.getType());
        intent.putExtra(EXTRA_CONFIDENCE, mostProbableActivity.getConfidence());
        intent.putExtra(EXTRA_TIME, time);
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    public long getTime() {
        return time;
    }
}

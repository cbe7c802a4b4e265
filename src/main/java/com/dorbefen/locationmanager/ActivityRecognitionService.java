/*
 * Receives activity-recognition intents, extracts the ActivityRecognitionResult and posts the
 * whole result to the default EventBus when its most probable activity is one of six movement or
 * rest types. Subscribers get the full result object, not just the winning type, so they can read
 * every candidate activity and its confidence. getActivityName turns a DetectedActivity type code
 * into a label string, with a fallback for codes it does not list.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.greenrobot.event.EventBus;

public class ActivityRecognitionService extends IntentService {
    private static final String activityTag = StringDecryptor.decrypt("");

    public ActivityRecognitionService() { super(StringDecryptor.decrypt("")); }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored; extractResult is only reached once
        // hasResult has confirmed one is present.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            // Only the top-confidence activity decides whether to post. If STILL wins, the result
            // is posted even when it also lists other activities with lower confidence.
            DetectedActivity actual = result.getMostProbableActivity();

            // UNKNOWN and TILTING are not posted
            switch(actual.getType()) {
                // Every posting case sends the same result object, so subscribers must read the
                // activity type from the result themselves.
                case DetectedActivity.IN_VEHICLE : {
                    EventBus.getDefault().post(result);
                    break;
                }
                case DetectedActivity.ON_BICYCLE : {
                    EventBus.getDefault().post(result);

                    break;
                }
                case DetectedActivity.ON_FOOT : {
                    EventBus.getDefault().post(result);
                    break;
                }
                case DetectedActivity.RUNNING : {
                    EventBus.getDefault().post(result);
                    break;
                }
                case DetectedActivity.STILL : {
                    EventBus.getDefault().post(result);
                    break;
                }
                case DetectedActivity.WALKING : {
                    EventBus.getDefault().post(result);
                    break;
                }
                // Codes that match no case above leave the method without posting anything.
                default:
                    break;
            }
        }
    }

    /**
     * Each DetectedActivity constant listed gets its own label, and the default branch covers any
     * other integer, so the method returns a string for every input.
     */
    private String getActivityName(int detected_activity_type) {
        switch (detected_activity_type) {
            case DetectedActivity.ON_BICYCLE:
                return StringDecryptor.decrypt("");
            case DetectedActivity.ON_FOOT:
                return StringDecryptor.decrypt("");
            case DetectedActivity.IN_VEHICLE:
                return StringDecryptor.decrypt("");
            case DetectedActivity.RUNNING:
                return StringDecryptor.decrypt("");
            case DetectedActivity.STILL:
                return StringDecryptor.decrypt("");
            case DetectedActivity.UNKNOWN:
                return StringDecryptor.decrypt("");
            case DetectedActivity.TILTING:
                return StringDecryptor.decrypt("");
            case DetectedActivity.WALKING:
                return StringDecryptor.decrypt("");
            default:
                return StringDecryptor.decrypt("");
        }
    }
}

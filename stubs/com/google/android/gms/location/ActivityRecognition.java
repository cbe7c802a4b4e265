// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry point to activity recognition. */
public final class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}

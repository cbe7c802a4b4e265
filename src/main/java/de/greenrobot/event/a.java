/*
 * Gives an EventBus subscriber index for three subscriber classes. For each class it returns an
 * array that pairs a decoded method name with the event type that method accepts, all on
 * ThreadMode.PostThread with the same 0 and false arguments. The names come from
 * StringDecoder.decrypt, whose key depends on the calling class and method, so the names are
 * decoded again on every call for a class.
 */
package de.greenrobot.event;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.BundleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleService;

/**
 * Package-private, so only code in de.greenrobot.event can refer to it.
 */
class a extends SubscriberIndex {

    // The method names are decoded with a key derived from this class and method name.
    SubscriberMethod[] createSubscribersFor(Class subscriberClass) {
        // Classes are matched by identity, so a subclass of a listed class matches no branch and
        // falls through to null.
        if (subscriberClass == BackgroundGeolocation.class) {
            // Five handlers. Bundle, GeofencingEvent and ActivityRecognitionResult also appear in
            // the BackgroundGeolocationService array, so those event types have entries for both
            // classes.
            return new SubscriberMethod[] { createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                ScheduleEvent.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                ActivityRecognitionResult.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                Location.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                GeofencingEvent.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                Bundle.class,
                                ThreadMode.PostThread, 0, false)
            };
        } else if (subscriberClass == BackgroundGeolocationService.class) {
            // Eight handlers. Each decrypt call starts its keystream afresh, so entries can be
            // reordered, but each name must stay beside its event type. LocationCollector itself
            // serves as an event type here.
            return new SubscriberMethod[] { createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                VolleyError.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                Intent.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                BundleEvent.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                Bundle.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                ActivityRecognitionResult.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                com.dorbefen.locationmanager.location.LocationCollector.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                LocationResult.class,
                                ThreadMode.PostThread, 0, false),
                     createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                GeofencingEvent.class,
                                ThreadMode.PostThread, 0, false)
            };
        } else if (subscriberClass == ScheduleService.class) {
            // One handler, for ScheduleEvent, the same event type that BackgroundGeolocation lists
            // first.
            return new SubscriberMethod[] { createSubscriberMethod(
                                subscriberClass,
                                StringDecoder.decrypt(""),
                                ScheduleEvent.class,
                                ThreadMode.PostThread, 0, false)
            };
        } else {
            // Any other class gets null, not an empty array.
            return null;
        }
    }

}

/*
 * Tests the page-facing side of MainActivity: its WebChromeClient permission prompts, the
 * JavaScript bridge calls for permissions, location, battery exemption, geocoding, speech and
 * settings, and the scripts sent back to the page. ShellKit is installed as a shadow and supplies
 * launch, idle, answer and ran, where ran checks the recorded scripts. Prompt outcomes land in
 * answers through the fake callbacks below, so tests compare the exact order of grants and
 * denials. Prompts that arrive while a system dialog is open wait in deferredActions and are
 * released one by one as answers come in.
 */
package com.teltezo.app;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS;
import static android.webkit.PermissionRequest.*;
import static com.teltezo.app.ShellKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.speech.*;
import android.speech.tts.TextToSpeech;
import android.webkit.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellKit.class)
public class PageBridgeTest {
    static final String ORIGIN = "https://webapp.example/";
    final List<String> answers = new ArrayList<>();
    /**
     * Records each geolocation answer as "geo true" or "geo false".
     */
    final GeolocationPermissions.Callback geo = (origin, allow, retain) -> answers.add("geo " + allow);

    /**
     * A WebView media request from the site origin that records either the resources granted, with
     * their android.webkit.resource. prefix stripped, or a denial.
     */
    PermissionRequest media(String... resources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) {
                answers.add("grant " + String.join(",", granted).replace("android.webkit.resource.", ""));
            }
            @Override public void deny() { answers.add("deny"); }
        };
    }

    /** The page calls the bridge, the system asks the user, who answers. */
    static void ask(MainActivity a, Runnable pageCall, boolean allow, String... permissions) {
        // Runs the page call, idles so that its permission request goes out, then answers it with
        // the user's choice.
        pageCall.run();
        idle();
        answer(a, allow, permissions);
    }

    static WebChromeClient chrome(MainActivity a) {
        return shadowOf(a.webView).getWebChromeClient();
    }

    @Test
    public void webViewPromptsQueueForOneSystemDialogAtATime() {
        MainActivity a = launch(true);
        chrome(a).onGeolocationPermissionsShowPrompt(ORIGIN, geo);
        chrome(a).onPermissionRequest(media(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE));
        chrome(a).onPermissionRequest(media(RESOURCE_AUDIO_CAPTURE));
        a.jsBridge.startHifzListening();
        idle();
        // Only the geolocation prompt reaches the system; both media prompts and the hifz start
        // wait in the queue.
        assertEquals(3, a.deferredActions.size());

        answer(a, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertEquals(List.of("geo true"), answers);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Answering geolocation releases the next queued prompt, which asks for the camera and the
        // microphone together.
        assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO);
        // Request code 1006 with the camera denied and audio granted grants only audio capture and
        // tells the page the camera is permanently denied.
        answer(a, 1006, asked.requestedPermissions, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        answer(a, true, RECORD_AUDIO);
        assertEquals(List.of("geo true", "grant AUDIO_CAPTURE", "grant AUDIO_CAPTURE"), answers);
        assertTrue(ran("shgfOnCameraPermPermanentlyDenied"));
        // The hifz start that waited in the queue reports unavailable; no recognition service is
        // registered in this test.
        assertTrue(ran("shgfOnHifzResult({\"type\":\"unavailable\"})"));
        // Once every prompt is answered, both the queue and the pending media request are empty.
        assertTrue(a.deferredActions.isEmpty());
        assertNull(a.pendingMediaRequest);
    }

    @Test
    public void promptsRefusedForGoodOrAlreadyHeldAreAnsweredWithoutAsking() {
        MainActivity a = launch(true);
        chrome(a).onGeolocationPermissionsShowPrompt(ORIGIN, geo);
        // Denied with no rationale to show, the geolocation prompt is refused and the page is told
        // of a permanent denial; the next prompt is then refused at once, with no dialog.
        answer(a, false, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertTrue(ran("shgfOnGeoPermPermanentlyDenied"));
        scripts.clear();
        chrome(a).onGeolocationPermissionsShowPrompt(ORIGIN, geo);
        assertEquals(List.of("geo false", "geo false"), answers);
        assertTrue(ran("shgfOnGeoPermPermanentlyDenied"));

        // Once the system would show a rationale, the prompt is asked again and its callback is
        // held in pendingGeoCallback.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        chrome(a).onGeolocationPermissionsShowPrompt(ORIGIN, geo);
        assertEquals(geo, a.pendingGeoCallback);

        MainActivity b = launch(true);
        answers.clear();
        // With camera_asked saved and no rationale, camera requests are refused without asking,
        // and so is protected media id; once audio is held, only audio is granted, and once camera
        // and coarse location are held, both are granted directly.
        MainActivity.saveQiblaPermFlag(b, "camera_asked");
        chrome(b).onPermissionRequest(media(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE));
        chrome(b).onPermissionRequest(media(RESOURCE_PROTECTED_MEDIA_ID));
        shadowOf(b.getApplication()).grantPermissions(RECORD_AUDIO);
        chrome(b).onPermissionRequest(media(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE));
        shadowOf(b.getApplication()).grantPermissions(CAMERA, ACCESS_COARSE_LOCATION);
        chrome(b).onPermissionRequest(media(RESOURCE_VIDEO_CAPTURE));
        chrome(b).onGeolocationPermissionsShowPrompt(ORIGIN, geo);
        assertEquals(List.of("deny", "deny", "grant AUDIO_CAPTURE", "grant VIDEO_CAPTURE", "geo true"), answers);
        // None of these prompts reached a system dialog.
        assertNull(shadowOf(b).getLastRequestedPermission());
    }

    @Test
    public void aSecondPromptWaitsForTheOpenDialogInsteadOfBeingRefusedForGood() {
        MainActivity a = launch(true);
        chrome(a).onGeolocationPermissionsShowPrompt(ORIGIN, geo);
        // A prompt from a second origin waits while the first dialog is open instead of being
        // answered, and each later answer settles one prompt.
        chrome(a).onGeolocationPermissionsShowPrompt("https://other.example/", geo);
        assertEquals(List.of(), answers);
        answer(a, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        answer(a, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertEquals(List.of("geo true", "geo true"), answers);

        chrome(a).onPermissionRequest(media(RESOURCE_VIDEO_CAPTURE));
        chrome(a).onPermissionRequest(media(RESOURCE_VIDEO_CAPTURE));
        // The second camera prompt is queued behind the open one and does not count as a permanent
        // denial yet.
        assertEquals(1, a.deferredActions.size());
        assertFalse(ran("PermanentlyDenied"));
        answer(a, false, CAMERA);
        answer(a, false, CAMERA);
        assertEquals(List.of("geo true", "geo true", "deny", "deny"), answers);
        assertTrue(ran("shgfOnCameraPermPermanentlyDenied"));
    }

    @Test
    public void notificationAndLocationPermissionsAnswerThePage() {
        MainActivity a = launch(true);
        // Each answer reaches the page through a callback script carrying the result, and the
        // bridge's checks then read the granted state.
        ask(a, a.jsBridge::requestNotificationPermission, false, POST_NOTIFICATIONS);
        assertTrue(ran("shgfOnNotifPermission(false)"));
        ask(a, a.jsBridge::requestNotificationPermission, true, POST_NOTIFICATIONS);
        assertTrue(ran("shgfOnNotifPermission(true)"));
        assertTrue(a.jsBridge.isNotificationPermissionGranted());

        ask(a, a.jsBridge::requestLocationPermission, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertTrue(ran("shgfOnLocationPermission(true)"));
        assertTrue(a.jsBridge.isLocationPermissionGranted());
    }

    @Test
    public void batteryExemptionIsAskedAtMostWeekly() {
        MainActivity a = launch(true);
        // Switching the reminder on asks for battery exemption through a dialog; its positive
        // button opens the exemption request.
        a.jsBridge.setDhikrReminder("{\"enabled\":true,\"intervalMinutes\":30}");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());

        ShadowAlertDialog.reset();
        // Within a week of the last ask, saving the adhan setup shows no dialog.
        a.jsBridge.setAdhanSetup(null);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        for (boolean exempt : new boolean[] {false, true}) {
            ShadowAlertDialog.reset();
            // Backdating the last ask by 8 days clears the weekly limit, so only the exemption
            // state decides: the dialog appears only when the app is not exempt.
            a.getSharedPreferences("teltezo_battery_opt", 0).edit()
                    .putLong("last_asked_ms", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
            shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), exempt);
            assertEquals(exempt, a.jsBridge.isBatteryExempt());
            a.jsBridge.setAdhanSetup(null);
            idle();
            assertEquals(!exempt, ShadowAlertDialog.getLatestAlertDialog() != null);
        }

        // A direct request opens the exemption screen for this package.
        a.jsBridge.requestBatteryExemption();
        idle();
        assertEquals("package:com.teltezo.app", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The device's geocoder, which knows one place. */
    @Implements(Geocoder.class)
    public static class PlaceFinder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Answers every lookup with the same single address, whatever the coordinates or the
            // maximum asked for.
            Address place = new Address(new Locale("ar"));
            place.setLocality("القاهرة");
            place.setCountryName("مصر");
            return List.of(place);
        }
    }

    static void location(MainActivity a, boolean gps, boolean network) {
        // Switches the GPS and network providers on or off in the shadow LocationManager.
        LocationManager lm = a.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    static Intent askToTurnLocationOn(MainActivity a) {
        // Clears the scripts, asks the bridge to turn location on, checks that the page heard the
        // dialog is showing and that a settings request went out for a result with code 1007, then
        // returns that intent so the test can answer it.
        scripts.clear();
        a.jsBridge.ensureLocationEnabled();
        idle();
        assertTrue(ran("shgfOnLocationDialogShowing"));
        ShadowActivity.IntentForResult resolution = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(1007, resolution.requestCode);
        return resolution.intent;
    }

    @Test
    public void locationOffIsResolvedOrExplainedAndTheRetryPopupAsksAgain() {
        MainActivity a = launch(true);
        location(a, false, false);
        assertFalse(a.jsBridge.isLocationEnabled());
        Intent resolution = askToTurnLocationOn(a);
        location(a, true, false);
        // Returning OK once GPS is on tells the page that location is enabled.
        shadowOf(a).receiveResult(resolution, Activity.RESULT_OK, null);
        idle();
        assertTrue(ran("shgfOnLocationEnabled()"));

        location(a, false, false);
        for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            // A cancelled result tells the page the request was declined and shows a retry popup;
            // either button closes it, with positive sending a retry and negative a dismissal.
            shadowOf(a).receiveResult(askToTurnLocationOn(a), Activity.RESULT_CANCELED, null);
            idle();
            assertTrue(ran("shgfOnLocationDialogUnavailable('declined')"));
            assertTrue(ran("shgfOnLocationPopupShowing"));
            a.dialog.getButton(button).performClick();
            idle();
            assertNull(a.dialog);
            assertEquals(button == BUTTON_POSITIVE, ran("shgfOnLocationRetry"));
            assertEquals(button == BUTTON_NEGATIVE, ran("shgfOnLocationPopupDismissed"));
        }

        // The network provider alone counts as location being enabled, so no settings screen is
        // started.
        location(a, false, true);
        scripts.clear();
        a.jsBridge.ensureLocationEnabled();
        idle();
        assertTrue(ran("shgfOnLocationEnabled()"));
        assertNull(shadowOf(a).getNextStartedActivity());
        a.jsBridge.openLocationSettings();
        idle();
        assertEquals(ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    @Config(shadows = {ShellKit.class, PlaceFinder.class})
    public void placeNamesAndDeclinationReachThePage() throws Exception {
        MainActivity a = launch(true);
        a.jsBridge.reverseGeocode(30.04, 31.24);
        // The place name joins locality and country with an Arabic comma and echoes the
        // coordinates; await keeps polling rather than assuming the answer arrives at once.
        await(() -> ran("qiblaApplyPlaceName('القاهرة، مصر',30.04,31.24)"));

        double cairo = a.jsBridge.getMagneticDeclination(30.04, 31.24);
        double newYork = a.jsBridge.getMagneticDeclination(40.71, -74.0);
        // Declination is checked against bounds rather than exact values: positive, or east, near
        // Cairo and negative, or west, near New York.
        assertTrue(cairo + " " + newYork, cairo > 2 && cairo < 8 && newYork > -16 && newYork < -10);
    }

    static Bundle heard(String text) {
        Bundle results = new Bundle();
        // Wraps a single recognised text as a recognizer results bundle.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    @Test
    public void hifzListensOnceTheMicIsAllowedAndReportsWhatItHeard() {
        MainActivity a = launch(true);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        // Registering a service for the recognition interface makes speech recognition available
        // on the device.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);

        ask(a, a.jsBridge::startHifzListening, false, RECORD_AUDIO);
        // A denied microphone is reported as error code 9, the recognizer's code for insufficient
        // permissions.
        assertTrue(ran("shgfOnHifzResult({\"type\":\"error\",\"code\":9})"));
        ask(a, a.jsBridge::startHifzListening, true, RECORD_AUDIO);
        assertTrue(a.hifzSpeech.listening);
        ShadowSpeechRecognizer recognizer = shadowOf(a.hifzSpeech.recognizer);
        // Listening asks the recognizer for the ar-SA language.
        assertEquals("ar-SA", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnPartialResults(heard("بسم"));
        recognizer.triggerOnResults(heard("بسم الله \"الرحمن\""));
        assertTrue(ran("shgfOnHifzResult({\"type\":\"partial\",\"text\":\"بسم\"})"));
        // Partial and final texts reach the page as JSON with inner quotes escaped; the final
        // result ends listening and destroys the recognizer.
        assertTrue(ran("shgfOnHifzResult({\"type\":\"final\",\"text\":\"بسم الله \\\"الرحمن\\\"\"})"));
        assertFalse(a.hifzSpeech.listening);
        assertTrue(recognizer.isDestroyed());

        a.jsBridge.startHifzListening();
        idle();
        // A recognizer error is passed on to the page with its own code, 7 for no match.
        shadowOf(a.hifzSpeech.recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(ran("shgfOnHifzResult({\"type\":\"error\",\"code\":7})"));
        a.jsBridge.startHifzListening();
        // Stopping right after starting leaves no recognizer and no active listening.
        a.jsBridge.stopHifzListening();
        idle();
        assertNull(a.hifzSpeech.recognizer);
        assertFalse(a.hifzSpeech.listening);
    }

    @Test
    public void wordsSentBeforeTheEngineIsReadyWaitAndTheLastIsSpoken() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        MainActivity a = launch(true);
        // Of the words sent before the engine initialises, blank text is ignored and only the last
        // real word is spoken, ahead of the word sent afterwards.
        for (String word : new String[] {" بسم ", "الله", "  "}) a.jsBridge.speakWord(word);
        idle();
        TextToSpeech tts = a.hifzTts.tts;
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        a.jsBridge.speakWord("الرحمن");
        idle();
        assertEquals(List.of("الله", "الرحمن"), shadowOf(tts).getSpokenTextList());
        a.jsBridge.stopSpeak();
        idle();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void themeAndKhatmAreSavedOnlyWhenValidAndOtherBridgeCallsWork() {
        MainActivity a = launch(true);
        SharedPreferences theme = a.getSharedPreferences("teltezo_theme", 0);
        SharedPreferences khatm = a.getSharedPreferences("teltezo_khatm", 0);
        // Theme ids are trimmed before saving; neon and null are not saved, which leaves gold in
        // place.
        for (String id : new String[] {" gold ", "neon", null}) a.jsBridge.setTheme(id);
        assertEquals("gold", theme.getString("themeId", null));
        // Khatm pages are trimmed and saved only when valid: 605, 0, text and null are refused,
        // while 604 is accepted.
        for (String page : new String[] {" 12 ", "605", "0", "abc", null}) a.jsBridge.setKhatmPage(page);
        assertEquals("12", khatm.getString("page", null));
        a.jsBridge.setKhatmPage("604");
        assertEquals("604", khatm.getString("page", null));

        assertEquals("com.teltezo.app", a.jsBridge.getAppPackage());
        assertFalse(a.jsBridge.isPrayerNotifEnabled());
        a.getSharedPreferences("teltezo_prayer_notif", 0).edit().putBoolean("enabled", true).commit();
        assertTrue(a.jsBridge.isPrayerNotifEnabled());
        a.jsBridge.stopNativeAdhan();
        Intent stopped = shadowOf(a.getApplication()).getNextStoppedService();
        assertEquals(AdhanService.class.getName(), stopped.getComponent().getClassName());

        a.jsBridge.openAppSettings();
        // Restarting starts MainActivity again from the application and finishes the current
        // activity.
        a.jsBridge.restartApp();
        idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.teltezo.app", settings.getDataString());
        Intent restart = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}

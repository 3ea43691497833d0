/*
 * Robolectric tests that launch MainActivity with a chosen set of granted permissions and check
 * what it does: which URL the WebView loads, which permissions it asks for, what the MASApp
 * JavaScript bridge returns or starts, and how back is handled. Each test builds its activity
 * through start, reads the WebView through the activity's bridge, and drives bridge methods with
 * call. Work that a bridge method posts to the UI thread only runs after idle, so tests call idle
 * before checking its effects.
 */
package com.veldalor.erp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that the WebView shadow reports an installed WebView package when
     * the activity builds its WebView.
     */
    @Before
    public void declareWebView() {
        // A device has a WebView installed; Robolectric has none
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Starts MainActivity as the launcher does. */
    private MainActivity start(String... granted) {
        // Permissions are granted before the activity is built, so its startup check already sees
        // them; a test may call start more than once.
        shadowOf(app).grantPermissions(granted);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume, so anything done at startup
        // has happened by the time the activity is returned.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /**
     * Calls a method of the page's MASApp bridge from another thread, as the WebView does; what it
     * posts to the UI thread runs at {@link #idle()}.
     */
    private static Object call(MainActivity activity, String name) throws Exception {
        // Looks up the object the activity registered under the name MASApp and reflects on its
        // public no-argument method of the given name.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("MASApp");
        Method method = bridge.getClass().getMethod(name);
        method.setAccessible(true);
        ExecutorService webViewThread = Executors.newSingleThreadExecutor();
        try {
            // get blocks until the method body returns on the worker thread, but anything it
            // posted to the main looper is still queued, which lets a test see the state both
            // before and after that work runs.
            return webViewThread.submit(() -> method.invoke(bridge)).get();
        } finally {
            webViewThread.shutdown();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] requested(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every permission request the tests inspect must carry request code 7301; a different
        // code fails the test even when the permission list is right.
        assertEquals(7301, request.requestCode);
        return request.requestedPermissions;
    }

    @Test
    public void startLoadsTheConfiguredErpAndRegistersTheBridge() throws Exception {
        String url;
        // The expected URL is read from the same asset as the app, under server.url, so the test
        // holds whatever URL that file sets.
        try (InputStream in = app.getAssets().open("capacitor.config.json")) {
            url = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("server").getString("url");
        }
        MainActivity activity = start();
        assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("MASApp"));
    }

    @Test
    public void startRequestsOnlyTheMissingPermissions() {
        assertArrayEquals(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
        }, requested(start()));
        // Only coarse location is missing here, so the request holds just that one permission,
        // showing the activity asks per permission rather than per group.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                requested(start(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)));
    }

    @Test
    public void startWithAllPermissionsGrantedRequestsNone() {
        MainActivity activity = start(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // Null means no permission request was made at all during startup.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permisosReportsEachPermissionAndTheVersion() throws Exception {
        JSONObject none = new JSONObject((String) call(start(), "permisos"));
        assertFalse(none.getBoolean("ubicacion"));
        assertFalse(none.getBoolean("microfono"));
        assertFalse(none.getBoolean("camara"));
        assertEquals("1.0", none.getString("version"));

        JSONObject some = new JSONObject((String) call(
                start(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA), "permisos"));
        assertTrue(some.getBoolean("ubicacion"));
        assertFalse(some.getBoolean("microfono"));
        assertTrue(some.getBoolean("camara"));
    }

    @Test
    public void permisosReportsAnUnreadableVersionAsQuestionMark() throws Exception {
        MainActivity activity = start();
        // Removing the app's own package makes its version lookup fail, and the bridge must then
        // report "?" instead of throwing.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        assertEquals("?", new JSONObject((String) call(activity, "permisos")).getString("version"));
    }

    @Test
    public void pedirPermisosRequestsWhatIsStillMissingOnTheUiThread() throws Exception {
        MainActivity activity = start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        call(activity, "pedirPermisos");
        // The request is posted to the UI thread and has not run yet, so the last request is still
        // the four-permission one made at startup.
        assertEquals(4, requested(activity).length);
        idle();
        // After idle the posted request runs; the two location permissions granted after startup
        // are left out.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                requested(activity));
    }

    /** Calls a bridge method that opens a screen, and returns the intent it started in a new task. */
    private Intent openedInANewTask(String name) throws Exception {
        MainActivity activity = start();
        call(activity, name);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The flag test is a bitwise check, so other flags on the intent do not affect it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    @Test
    public void abrirAjustesOpensThisAppsDetailsInANewTask() throws Exception {
        Intent started = openedInANewTask("abrirAjustes");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The details screen must point at this app's own package through a package: URI.
        assertEquals(Uri.parse("package:com.veldalor.erp"), started.getData());
    }

    @Test
    public void abrirUbicacionOpensLocationSettingsInANewTask() throws Exception {
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, openedInANewTask("abrirUbicacion").getAction());
    }

    @Test
    public void backGoesBackInTheErpWhileItHasHistory() {
        MainActivity activity = start();
        // With history reported, back must go back one page in the WebView and not leave the task.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backWithoutHistoryMovesTheAppToTheBackground() {
        MainActivity activity = start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Back with no history moves the task to the background instead of finishing the activity,
        // so the page state is kept.
        assertFalse(activity.isFinishing());
    }
}

/*
 * Hosts the Capacitor web ERP and attaches a JavaScript object named MASApp through which the page
 * reads permission status and app version as a JSON string, asks for missing permissions and opens
 * system settings screens. On creation it requests whichever of the four listed permissions are
 * not yet granted, and the page reuses that same request path later through the bridge. The system
 * back button steps back through WebView history and sends the task to the background only when no
 * history is left.
 */
package com.veldalor.erp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Actividad Capacitor que carga el ERP web y le expone un puente nativo
 * para consultar y pedir permisos y abrir ajustes del sistema.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Runtime permissions requested at startup and on demand from the page; the JSON reports
     * location as granted if either of the two location entries is.
     */
    private static final String[] PERMISOS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Puente que el ERP web usa para consultar y pedir permisos
        getBridge().getWebView().addJavascriptInterface(new Puente(), "MASApp");

        // Pedir permisos que faltan
        pedirFaltantes();

        // Botón "atrás" del sistema: navega adentro del ERP en vez de cerrar la app
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge().getWebView();
                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    moveTaskToBack(true); // minimiza en vez de cerrar la app
                }
            }
        });
    }

    /**
     * Collects only the permissions not yet granted, so when everything is granted the list stays
     * empty and no system dialog is shown.
     */
    private void pedirFaltantes() {
        List<String> faltan = new ArrayList<>();
        for (String p : PERMISOS) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                faltan.add(p);
            }
        }
        if (!faltan.isEmpty()) {
            ActivityCompat.requestPermissions(this, faltan.toArray(new String[0]), 7301);
        }
    }

    private boolean tiene(String p) {
        return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Falls back to "?" when the package lookup throws, so the JSON always carries a version
     * string.
     */
    private String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Methods marked JavascriptInterface are invoked from the page on a thread other than the UI
     * thread, which is why the ones that request permissions or start activities post their work
     * with runOnUiThread.
     */
    private class Puente {
        // JSON con el estado de cada permiso
        @JavascriptInterface
        public String permisos() {
            boolean ubic = tiene(Manifest.permission.ACCESS_FINE_LOCATION)
                        || tiene(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Booleans concatenate as true or false, giving for example
            // {"ubicacion":true,"microfono":false,"camara":true,"version":"?"}.
            return "{"
                + "\"ubicacion\":" + ubic + ","
                + "\"microfono\":" + tiene(Manifest.permission.RECORD_AUDIO) + ","
                + "\"camara\":"    + tiene(Manifest.permission.CAMERA) + ","
                + "\"version\":\"" + version() + "\""
                + "}";
        }

        @JavascriptInterface
        public void pedirPermisos() {
            runOnUiThread(() -> pedirFaltantes());
        }

        @JavascriptInterface
        public void abrirAjustes() {
            runOnUiThread(() -> {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            });
        }

        @JavascriptInterface
        public void abrirUbicacion() {
            runOnUiThread(() -> {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            });
        }
    }
}

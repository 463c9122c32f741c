package com.dorrito.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Has no UI. Target of the "Recogidas pendientes" notification: it brings MainActivity forward
 * and, with an active session, opens the new pickups; it finishes in every path.
 */
public class NotificationNuevaRecogidaActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent lIntent = new Intent(this, MainActivity.class);
        lIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(lIntent);

        if (((RouteApplication) getApplication()).mSesion.mSesionActiva) {
            Intent lIntent1 = new Intent(this, NuevaRecogidaActivity.class);
            lIntent1.putExtra("pantalla", 0);
            startActivity(lIntent1);
        }

        finish();
    }
}

/*
 * Runs when a notification is opened. It brings up MainActivity, then, for concertar messages,
 * opens ConcertarMensajeActivity with the notification's fields, and finishes at once without any
 * UI of its own. Aviso and observaciones arrive as char arrays and are turned into strings. The
 * other fields are passed on under the same keys.
 */
package com.dorrito.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrito.mobile.lib.Util;

public class NotificationMensajeActivity extends Activity {

    public final static String EXTRA_MENSAJE_ID = "mensaje_id";
    public final static String EXTRA_TIPO = "tipo";
    public final static String EXTRA_FECHA_ENVIO = "fecha_envio";
    public final static String EXTRA_REMITENTE = "remitente";
    public final static String EXTRA_MENSAJE = "mensaje";
    public static final String EXTRA_RED = "red";
    public static final String EXTRA_REFERENCIA = "referencia";
    public static final String EXTRA_INCIDENCIA = "incidencia";
    public static final String EXTRA_AVISO = "aviso";
    public static final String EXTRA_OBSERVACIONES = "observaciones";
    public static final String EXTRA_OPCION = "opcion";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent lIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already at the top of the stack instead of stacking
        // another one.
        lIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(lIntent);

        Bundle lParams = getIntent().getExtras();

        if (Util.isNotEmpty(lParams)) {
            // getInt returns 0 when the key is missing, so a missing id still passes the
            // greater-than -1 test below. Only red defaults to -1.
            int lMensajeId = lParams.getInt(EXTRA_MENSAJE_ID);
            int lTipo = lParams.getInt( EXTRA_TIPO );
            int lRed = lParams.getInt( EXTRA_RED, -1 );
            String lReferencia = lParams.getString( EXTRA_REFERENCIA );
            String lIncidencia = lParams.getString( EXTRA_INCIDENCIA );
            char[] lAviso = lParams.getCharArray( EXTRA_AVISO );
            char[] lObservaciones = lParams.getCharArray( EXTRA_OBSERVACIONES );
            String lOpcion = lParams.getString( EXTRA_OPCION );

            // Only concertar messages with a non-negative id open the detail screen, and leido is
            // always sent as false from here.
            if( lMensajeId > -1 && lTipo == GCMMensaje.TIPO_ENTREGA_CONCERTAR ){
                Intent lIntent1 = new Intent(this, ConcertarMensajeActivity.class);
                lIntent1.putExtra( "leido", false );
                lIntent1.putExtra("mensaje_id", lMensajeId);
                lIntent1.putExtra( "red", lRed );
                lIntent1.putExtra( "referencia", lReferencia );
                lIntent1.putExtra( "incidencia", lIncidencia );
                if( Util.isNotEmpty( lAviso ) ) {
                    lIntent1.putExtra( "aviso", new String( lAviso ) );
                }
                if( Util.isNotEmpty( lObservaciones ) ) {
                    lIntent1.putExtra( "observaciones", new String( lObservaciones ) );
                }
                lIntent1.putExtra( "opcion", lOpcion );
                startActivity(lIntent1);
            }
        }

        // Reached on every path, so this activity never stays on the back stack.
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}

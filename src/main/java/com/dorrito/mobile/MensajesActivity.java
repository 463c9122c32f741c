/*
 * Lists the stored messages and opens a detail screen for messages of the concertar type. On a
 * fresh start, onCreate binds the list, deletes every stored message whose tipo is not
 * TIPO_ENTREGA_CONCERTAR, and then reloads the remaining rows, newest first, into a new adapter.
 * The mMensajes list is shared by the loading code, the adapter and the saved state: it is written
 * to the Bundle as parcelables and read back in onRestoreInstanceState, which rebinds the list
 * without touching the database. Tapping a row parses the message bytes as JSON and passes the
 * fields to ConcertarMensajeActivity. When that screen returns, the list is reloaded from the
 * database.
 */
package com.dorrito.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MensajesActivity extends RouteActionBarActivity {
    /**
     * Rows currently shown. purgar, cargarDatos and restore each replace the whole list rather
     * than editing it, so a new adapter is built after each replacement.
     */
    ArrayList<Record> mMensajes = new ArrayList<Record>();

    MensajesAdapter mMensajesAdapter;
    ListView listView;

    public static final String SAVE_MENSAJES = "mensajes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mensajes);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // These steps run only on first creation. On recreation, onRestoreInstanceState rebuilds
        // the views from the saved list, so the purge and the database load are skipped.
        if (savedInstanceState == null) {
            // Must come before cargarDatos, which calls setAdapter on listView; listView is only
            // assigned here.
            establecerVistas();
            purgar();
            cargarDatos();
        }
    }

    /**
     * Deletes each stored message whose tipo differs from TIPO_ENTREGA_CONCERTAR, so only
     * concertar messages are left to list. mMensajes ends up holding the full selection taken
     * before the deletes, and cargarDatos replaces it afterwards. The database is closed in
     * finally even if a delete throws.
     */
    protected void purgar() {
        SQLiteDatabase lDatabase = null;
        try {
            lDatabase = mApplication.getDataset().getWritableDatabase();
            mMensajes = mApplication.getDataset().getTablaMensajes().select(lDatabase);
            for (Record lMensaje : mMensajes) {
                if (lMensaje.getAsInteger("tipo") != GCMMensaje.TIPO_ENTREGA_CONCERTAR) {
                    long lId = lMensaje.getAsLong("_id");
                    mApplication.getDataset().getTablaMensajes().deleteById(lDatabase, lId);
                }
            }
        } finally {
            mApplication.getDataset().close(lDatabase);
        }
    }

    /**
     * Reloads the messages ordered by fecha alta descending and installs a fresh adapter over
     * them. The click handler reads mMensajesAdapter when a row is tapped, so it always uses the
     * adapter installed last.
     */
    protected void cargarDatos() {
        SQLiteDatabase lDatabase = null;
        try {
            lDatabase = mApplication.getDataset().getWritableDatabase();

            mMensajes = mApplication.getDataset().getTablaMensajes().selectAllOrderByFechaAltaDesc(lDatabase);

            mMensajesAdapter = new MensajesAdapter(this, R.layout.mensaje_item, mMensajes);
            listView.setAdapter(mMensajesAdapter);
        } finally {
            mApplication.getDataset().close(lDatabase);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the detail screen started by the row click trigger a reload, whatever
        // the resultCode or data.
        switch (requestCode) {
        case RouteApplication.ACTIVITY_MENSAJE:
            cargarDatos();
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);

        try {
            // Requires Record to be Parcelable. On failure the error is only logged, and the list
            // is not saved.
            savedInstance.putParcelableArrayList(SAVE_MENSAJES, mMensajes);
        } catch (Throwable e) {
            Logs.add(Logs.ERROR, "HorarioActivity.onSaveInstanceState", null, e);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);

        try {
            // Takes the list saved under SAVE_MENSAJES and rebuilds the views on it. Any failure
            // shows the error dialog and closes the screen.
            mMensajes = savedInstance.getParcelableArrayList(SAVE_MENSAJES);
            establecerVistas();
        } catch (Throwable e) {
            Logs.add(Logs.ERROR, "HorarioActivity.onRestoreInstanceState", null, e);
            RouteApplication.mostrarErrorDialogYCerrar(this, "Se ha producido un error al restaurar la pantalla");
        }
    }

    /**
     * Finds the list view, binds a new adapter over the current mMensajes and installs the tap
     * handler.
     */
    public void establecerVistas() {
        listView = (ListView) findViewById(R.id.mensajes_lst_items);
        mMensajesAdapter = new MensajesAdapter(this, R.layout.mensaje_item, mMensajes);
        listView.setAdapter(mMensajesAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position is resolved through the adapter field, which cargarDatos may
                    // have replaced since this listener was created.
                    Record lItem = mMensajesAdapter.getItem(position);
                    if (lItem != null) {
                        int lTipo = lItem.getAsInteger("tipo");
                        int lMensajeId = lItem.getAsInteger("mensaje_id");
                        boolean lLeido = lItem.getAsBoolean("leido");
                        String lRemitente = lItem.getAsString("remitente");
                        if( Util.isNotEmpty( lRemitente ) ){
                        }
                        // The mensaje column is stored as bytes. They are decoded with the
                        // platform default charset to get the JSON text.
                        String lMensaje = new String(lItem.getAsByteArray("mensaje"));

                        // Only concertar messages open a screen. Taps on rows of any other type do
                        // nothing.
                        if (lTipo == GCMMensaje.TIPO_ENTREGA_CONCERTAR) { //tipo concertar
                            // A payload that is not valid JSON raises JSONException, which the
                            // catch below logs.
                            Record lJson = Util.json2record(new JSONObject(lMensaje));
                            int lRed = lJson.getAsInteger("red");
                            String lReferencia = lJson.getAsString("referencia");
                            String lIncidencia = lJson.getAsString("incidencia");
                            String lAviso = lJson.getAsString("aviso");
                            String lObservaciones = lJson.getAsString("observaciones");
                            String lOpcion = lJson.getAsString("opcion");
                            Intent lIntent = new Intent(MensajesActivity.this, ConcertarMensajeActivity.class);
                            lIntent.putExtra("mensaje_id", lMensajeId);
                            lIntent.putExtra("red", lRed);
                            lIntent.putExtra("referencia", lReferencia);
                            lIntent.putExtra("incidencia", lIncidencia);
                            // Optional fields are added only when not empty, so the receiving
                            // screen finds them absent rather than blank.
                            if( Util.isNotEmpty( lObservaciones ) ){
                                lIntent.putExtra( "observaciones", lObservaciones );
                            }
                            if( Util.isNotEmpty( lAviso ) ){
                                lIntent.putExtra( "aviso", lAviso );
                            }
                            lIntent.putExtra("opcion", lOpcion);
                            lIntent.putExtra("leido", lLeido );
                            // Started under ACTIVITY_MENSAJE so that onActivityResult reloads the
                            // list on return.
                            startActivityForResult(lIntent, RouteApplication.ACTIVITY_MENSAJE);
                        }
                    }
                } catch (JSONException e) {
                    Logs.add(Logs.ERROR, "MensajesActivity.onItemClick", null, e);
                }
            }
        });
    }
}

/*
 * Walks the user through the recogidas not yet accepted, one at a time, recording an action for
 * each. onCreate loads the unaccepted rows, shows the first in RecogidaFichaFragment and fills the
 * spinner with the actions of menu MNU_RECOGIDA_NUEVA. Each Enviar press stores the chosen action,
 * with location when it applies, then marks the recogida accepted or deletes it and advances
 * mIndice. After the last recogida the data is sent and the screen closes, returning to the ruta
 * or horario screen named by mPantalla. mRecogidas, mIndice and mPantalla are kept in the instance
 * state, so a recreated screen resumes on the same recogida.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

import java.util.ArrayList;
import java.util.List;

public class NuevaRecogidaActivity extends RouteActionBarActivity {

    public static final String EXTRA_PANTALLA = "pantalla";

    public static final String SAVE_PANTALLA = "pantalla";
    public static final String SAVE_RECOGIDAS = "recogidas";
    public static final String SAVE_INDICE = "indice";


    RecogidaFichaFragment mFragment;

    protected ArrayList<Record> mRecogidas;
    /**
     * Position in mRecogidas of the recogida on screen. It advances only after that recogida's
     * action has been stored.
     */
    int mIndice;


    /**
     * Screen to reopen on close. The default 0 matches neither branch in cerrar, so the screen
     * just finishes.
     */
    protected int mPantalla = 0;

    /**
     * Backing list of the spinner. cargaAcciones fills it through mAccionesAdapter.
     */
    protected List<Record> mAcciones = new ArrayList<Record>();

    ImageButton btnMaps;
    Spinner spnAcciones;
    ImageButton btnEnviar;

    protected AccionesAdapter mAccionesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if( Util.isNotEmpty( savedInstanceState ) ){
            // Lets the Bundle unmarshal the Record parcelables saved in onSaveInstanceState with
            // this app's class loader.
            savedInstanceState.setClassLoader(getClass().getClassLoader());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nueva_recogida);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The fragment is declared in the layout, so it exists right after setContentView, both on
        // first creation and on recreation.
        mFragment = (RecogidaFichaFragment) getSupportFragmentManager().findFragmentById(
                R.id.nueva_recogida_fragment);

        if (savedInstanceState == null) {
            // Launch extras are read only on first creation. On recreation, mPantalla comes back
            // from the saved state.
            Bundle lParams = getIntent().getExtras();

            if( Util.isNotEmpty( lParams ) ){
                mPantalla = lParams.getInt( EXTRA_PANTALLA, 0 );
            }
        }

        // This load also runs on recreation. onRestoreInstanceState later replaces mRecogidas and
        // mIndice with the saved values.
        SQLiteDatabase lDatabase = null;

        try {
            lDatabase = mApplication.getDataset().getWritableDatabase();

            // Without an active session, the screen closes at once.
            if( mApplication.mSesion.mSesionActiva ){
                try {
                    mRecogidas = mApplication.getDataset().getTablaRecogidas().SelectByAceptada( lDatabase, false );

                    // With no pending recogidas there is nothing to show, so the screen closes.
                    if (mRecogidas.size() > 0) {
                        mIndice = 0;

                        // Must come before configuraSegunDatos, because cargaAcciones fills the
                        // adapter created here.
                        establecerVistas();

                        mFragment.cargaDatos(mRecogidas.get(mIndice));

                        configuraSegunDatos();
                    } else {
                        cerrar();
                    }
                } catch (Throwable e) {
                    Logs.add(Logs.ERROR, "NuevaRecogidaActivity.onCreate", "Error al cargar las nuevas recogidas", e);
                    // Rethrown so the outer catch shows the error dialog and closes the screen.
                    throw e;
                }
            } else {
                Logs.add(Logs.DEBUG, "NuevaRecogidaActivity.onCreate", "La sesion no esta activa" );
                cerrar();
            }
        } catch (Throwable e) {
            Logs.add(Logs.ERROR, "NuevaRecogidaActivity.onCreate", null, e);

            RouteApplication.mostrarErrorDialogYCerrar(this, "Se ha producido un error al crear la pantalla");

            // The finally block still closes the database on this return.
            return;
        } finally {
            mApplication.getDataset().close(lDatabase);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);

        try{
            savedInstance.putInt(SAVE_PANTALLA, mPantalla);
            savedInstance.putParcelableArrayList(SAVE_RECOGIDAS, mRecogidas);
            savedInstance.putInt(SAVE_INDICE, mIndice);
        } catch (Throwable e) {
            Logs.add(Logs.ERROR, "NuevaRecogidaActivity.onSaveInstanceState", null, e);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);

        try {
            // Runs after onCreate and overrides its fresh database load, so the same recogida and
            // index reappear.
            mPantalla = savedInstance.getInt( SAVE_PANTALLA );
            mRecogidas = savedInstance.getParcelableArrayList(SAVE_RECOGIDAS);
            mIndice = savedInstance.getInt( SAVE_INDICE );

            // Needs mIndice to fall within the restored list. Any failure shows the error dialog
            // and closes the screen.
            mFragment.cargaDatos(mRecogidas.get(mIndice));

            configuraSegunDatos();

        } catch (Throwable e) {
            Logs.add(Logs.ERROR, "NuevaRecogidaActivity.onRestoreInstanceState", null, e);
            RouteApplication.mostrarErrorDialogYCerrar(this, "Se ha producido un error al restaurar la pantalla");
        }
    }

    protected void establecerVistas() {

        btnEnviar = (ImageButton) findViewById(R.id.nueva_recogida_btn_enviar);

        btnMaps = (ImageButton) findViewById(R.id.nueva_recogida_btn_maps);

        spnAcciones = (Spinner) findViewById(R.id.nueva_recogida_spn_acciones);

        mAccionesAdapter = new AccionesAdapter(this, R.layout.spinner_item, mAcciones);
        mAccionesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spnAcciones.setAdapter(mAccionesAdapter);

        // Every change of the selected action calls configuraSegunAccion.
        spnAcciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                configuraSegunAccion();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    protected void configuraSegunAccion() {
    }

    /**
     * Actions must be loaded before the controls are configured.
     */
    protected void configuraSegunDatos() throws Throwable {
        cargaAcciones();

        configuraControles();
    }

    protected void configuraControles() {

    }

    /**
     * Replaces the spinner contents with the actions of menu MNU_RECOGIDA_NUEVA. When that list is
     * empty, a dialog that cannot be cancelled is shown, and its only button closes the screen.
     * Errors are logged and rethrown to the caller, and the database is closed in finally.
     */
    protected void cargaAcciones() throws Throwable {
        SQLiteDatabase lDatabase = null;

        try {
            lDatabase = mApplication.getDataset().getWritableDatabase();

            List<Record> lAcciones = mApplication.getDataset().getTablaAcciones()
                    .SelectByMenu(lDatabase, RouteApplication.MNU_RECOGIDA_NUEVA);

            if (Util.isEmpty(lAcciones)) {
                AlertDialog.Builder lDialog = new AlertDialog.Builder(this);

                lDialog.setCancelable(false);

                lDialog.setTitle("ERROR");

                lDialog.setMessage("La lista de acciones está vacía. Cargala en la opción REFRESCAR ACCIONES en el menú de la pantalla principal");

                lDialog.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        cerrar();
                    }

                });

                lDialog.create().show();
            }

            // Clearing before adding keeps a repeated load from duplicating entries.
            mAccionesAdapter.clear();

            for (Record lAccion : lAcciones) {
                mAccionesAdapter.add(lAccion);
            }
        } catch (Throwable e) {
            Logs.add(Logs.ERROR, "NuevaRecogidaActivity.cargaAcciones", null, e);
            throw e;
        } finally {
            mApplication.getDataset().close(lDatabase);
        }
    }

    /**
     * Writes one action row with the session's centro and conductor, the given red, numero and
     * hora, and the action code as estado. Location columns are added only when the session has
     * accepted location, pLocalizacion is non-zero and a last known fix exists. Then, for
     * OPT_CONFIRMAR_SI, the current recogida is marked aceptada and updated; for any other value
     * it is deleted. Exceptions are logged and rethrown.
     */
    public void insertaAccionNuevaRecogida(String pHora, int pRed, String pNumero, String pAccion, int pLocalizacion, int pConfirma) throws Exception {
        // Insertar nueva recogida en tabla accion
        SQLiteDatabase lDatabase = null;

        try {
            lDatabase = mApplication.getDataset().getWritableDatabase();

            Record lAccionNuevaRecogidaRow = new Record();

            lAccionNuevaRecogidaRow.put("centro", mApplication.mSesion.usuario.centro);
            lAccionNuevaRecogidaRow.put("conductor", mApplication.mSesion.usuario.codigo);

            lAccionNuevaRecogidaRow.put("red", pRed);
            lAccionNuevaRecogidaRow.put("numero", pNumero);
            lAccionNuevaRecogidaRow.put("hora", pHora);

            lAccionNuevaRecogidaRow.put("estado", pAccion);

            if ((Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada))
                    && (pLocalizacion != 0)) {
                Location lLocation = mApplication.getLocationLastKnown();

                if (Util.isNotEmpty(lLocation)) {
                    lAccionNuevaRecogidaRow.put("latitud", lLocation.getLatitude());
                    lAccionNuevaRecogidaRow.put("longitud", lLocation.getLongitude());
                    lAccionNuevaRecogidaRow.put("precision", lLocation.getAccuracy());
                    lAccionNuevaRecogidaRow.put("localizacion_hora", Fecha.Long2Str(lLocation.getTime()));
                    // The provider is stored as one letter: G for gps, and N for any other
                    // provider.
                    lAccionNuevaRecogidaRow.put("localizacion_proveedor", ("gps".equals(lLocation.getProvider())) ? "G" : "N");
                }
            }

            mApplication.getDataset().getTablaAccionesNuevasRecogidas().insert(lDatabase, lAccionNuevaRecogidaRow);

            // Actualizamos la aceptacion de la accion para poder pasar a la siguiente

            if (pConfirma == RouteApplication.OPT_CONFIRMAR_SI) {
                // Also changes the Record held in memory, so the saved instance state carries the
                // accepted flag too.
                mRecogidas.get(mIndice).put("aceptada", true);

                mApplication.getDataset().getTablaRecogidas().update(lDatabase, mRecogidas.get(mIndice));
            } else {
                mApplication.getDataset().getTablaRecogidas()
                        .deleteById(lDatabase, mRecogidas.get(mIndice).getAsLong("_id"));
            }
        } catch (Exception e) {

            Logs.add(Logs.ERROR, "NuevaRecogidaActivity.insertarNuevaRecogida", null, e);

            throw e;
        } finally {
            mApplication.getDataset().close(lDatabase);
        }
    }

    public void onEnviarClick(View view) {
        try {
            // The action selected in the spinner, stamped with the current time formatted by
            // Fecha.
            Record lOpcion = mAccionesAdapter.getItem(spnAcciones.getSelectedItemPosition());

            Fecha lHora = new Fecha();

            procesaAccion(lHora.getDateYYYY_MM_SSHH_NN_SS(), lOpcion);
        } catch (Throwable e) {
            Logs.add(Logs.ERROR, "NuevaRecogidaActivity.onEnviarClick", null, e);

            RouteApplication.getAlertDialog(this, "Error", "Se ha producido un error al procesar la acción", null).show();
        }
    }

    /**
     * Refuses the action when the device clock is more than mDiferenciaHoraMaximoSegundos behind
     * the last server ping. With a limit of 300 s and a ping at 10:00:00, a device time of
     * 09:54:59 is refused while 09:55:00 passes. Otherwise the action is stored for the current
     * recogida, and then the next recogida is shown, or the data is sent and the screen closes.
     */
    public void procesaAccion(String pHora, Record pOpcion) throws Throwable {

        try{
            long lAHora = (new Fecha()).getMillis();
            long lUltimoPing = (new Fecha(mApplication.mSesion.mUltimoPing)).getMillis();

            if (  lAHora < lUltimoPing - ( mApplication.mSesion.mDiferenciaHoraMaximoSegundos * 1000 ) ) {
                String lMensaje = "La fecha y hora del terminal es anterior a la última conexión con el servidor, "
                + mApplication.mSesion.mUltimoPing;

                RouteApplication.getAlertDialog(this, "Entrega", lMensaje, null).show();

            } else {
                String lAccion = pOpcion.getAsString("accion");

                int lConfirma = pOpcion.getAsInteger("confirmar2");

                int lLocalizacion = pOpcion.getAsInteger("localizacion");

                // A bounds guard on the current index. If the insert throws, mIndice is not
                // advanced, and the exception reaches onEnviarClick, which shows an error dialog.
                if( ( mIndice < mRecogidas.size() ) && ( mRecogidas.get(mIndice) != null ) ) {

                    int lRed = mRecogidas.get(mIndice).getAsInteger("red");

                    String lNumero = mRecogidas.get(mIndice).getAsString("numero");

                    insertaAccionNuevaRecogida( pHora, lRed, lNumero, lAccion, lLocalizacion, lConfirma );

                    mIndice++;
                }

                // Once every recogida has been handled, the queued data is sent before closing.
                if (mIndice < mRecogidas.size()) {
                    mFragment.cargaDatos(mRecogidas.get(mIndice));
                } else {

                    mApplication.enviarDatos();

                    cerrar();
                }
            }
        } catch (Throwable e) {
            Logs.add(Logs.ERROR, "NuevaRecogidaActivity.onEnviarClick", null, e);

            throw e;
        }
    }

    public void cerrar() {
        // Reopens the screen named by mPantalla. Any other value just finishes.
        if (mPantalla == RouteApplication.ACTIVITY_RUTA) {
            Intent intent = new Intent(getApplicationContext(), RutaActivity.class);
            startActivity(intent);
        } else if (mPantalla == RouteApplication.ACTIVITY_HORARIO) {
            Intent intent = new Intent(getApplicationContext(), HorarioActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Opens a maps app for the current recogida with a geo: URI. When both coordinates are
     * non-zero they are used, e.g. q=40.4,-3.7(D) for domicilio D. Otherwise the query is built
     * from the address, so domicilio D, postal P and poblacion T give D, P T, ES, prefixed by the
     * remitente name unless the recogida is of the particular type.
     */
    public void onMapsClick(View view) {
        String lDomicilio = mRecogidas.get(mIndice).getAsString("remitente_domicilio");
        Double lLatitud = mRecogidas.get(mIndice).getAsDouble("latitud");
        Double lLongitud = mRecogidas.get(mIndice).getAsDouble("longitud");

        String lGeo;

        if( lLatitud != 0 && lLongitud != 0 ) {
            lGeo = "geo:0,0?q=" + lLatitud.toString() + ","
                    + lLongitud.toString() + "(" + lDomicilio + ")";
        } else {
            int lTipoRecogida = mRecogidas.get(mIndice).getAsInteger("tipo_recogida");

            // tipo_recogida is tested as a bit field, and only the OPT_ES_TIPO_RECOGIDA_PARTICULAR
            // bit matters here.
            boolean esTipoParticular = (lTipoRecogida & RouteApplication.OPT_ES_TIPO_RECOGIDA_PARTICULAR) != 0;

            String lRemitente = mRecogidas.get(mIndice).getAsString("remitente");

            String lPostal = mRecogidas.get(mIndice).getAsString("remitente_postal");
            String lPoblacion = mRecogidas.get(mIndice).getAsString("remitente_poblacion");
            String lPais = "ES";

            lGeo = "geo:0,0?q=" + (! esTipoParticular ? lRemitente + ", " : "") + lDomicilio + ", " + lPostal + " " + lPoblacion + ", " + lPais;
        }

        Uri uri = Uri.parse( lGeo );
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Spinner adapter that shows each action's descripcion. The closed view and the dropdown use
     * separate layouts but are both built by getCustomView.
     */
    public class AccionesAdapter extends ArrayAdapter<Record> implements SpinnerAdapter {
        public AccionesAdapter(Context context, int textViewResourceId, List<Record> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, R.layout.spinner_dropdown_item,
                    R.id.spinner_dropdown_item_label);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, R.layout.spinner_item, R.id.spinner_item_label);
        }

        /**
         * Inflates the given layout only when there is no recycled view, and caches its label
         * TextView in the view's tag. Recycled views take the label from that tag.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, int pResourceLayoutId,
                int pResourceTextViewId) {
            View v = convertView;
            TextView lblDescripcion;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(pResourceLayoutId, null);

                lblDescripcion = (TextView) v.findViewById(pResourceTextViewId);
                v.setTag(lblDescripcion);
            } else {
                lblDescripcion = (TextView) v.getTag();
            }

            Record dato = getItem(position);

            if (dato != null) {
                lblDescripcion.setText(dato.getAsString("descripcion"));
            }

            return v;
        }
    }
}

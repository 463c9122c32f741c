/*
 * Lists deliveries still waiting for a time window, read with SelectByPendientesHorario. Tapping
 * one opens EntregaHorarioActivity with its referencia and red, and returning from it reloads the
 * list. Once no deliveries remain, the screen opens the route or the search screen, as mPantalla
 * chooses, and finishes. The list and mPantalla are kept across recreation.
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

public class HorarioActivity extends RouteActionBarActivity {

	public static final String SAVE_PANTALLA = "pantalla";
	public static final String SAVE_ENTREGAS = "entregas";
	public static final String EXTRA_PANTALLA = "pantalla";

	ListView listView;
	EntregasAdapter mEntregasAdapter;

	/**
	 * Both the request code and the choice of next screen: 10003 opens RutaActivity, any other
	 * value BuscarEntregar2Activity.
	 */
	protected int mPantalla = RouteApplication.ACTIVITY_RUTA;

	ArrayList<Record> mEntregas = new ArrayList<Record>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.horario);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Only a fresh start reads the database; after recreation the list comes from the saved
		// bundle.
		if (savedInstanceState == null) {
			Bundle lParams = getIntent().getExtras();
			if (Util.isNotEmpty(lParams)) {
				mPantalla = lParams.getInt(EXTRA_PANTALLA, RouteApplication.ACTIVITY_RUTA);
			}
			establecerVistas();
			cargarDatos();
		}
	}

	protected void cargarDatos() {
		SQLiteDatabase lDatabase = null;
		try {
			// The database is closed in the finally block even when the query or adapter setup
			// throws.
			lDatabase = mApplication.getDataset().getWritableDatabase();
			mEntregas = mApplication.getDataset().getTablaEntregas().SelectByPendientesHorario(lDatabase, true);
			mEntregasAdapter = new EntregasAdapter(this, R.layout.ruta_item, mEntregas);
			listView.setAdapter(mEntregasAdapter);
			 // An empty list means nothing is left to schedule, so the next screen opens and this
			 // one closes.
			 if (Util.isEmpty(mEntregas)) {
					
				        if (mPantalla==RouteApplication.ACTIVITY_RUTA){
						Intent intent = new Intent(getApplicationContext(), RutaActivity.class);
						startActivityForResult(intent, mPantalla);} else { 
							Intent intent = new Intent(this, BuscarEntregar2Activity.class);
							startActivityForResult(intent, mPantalla);
						}
						finish();
			
			    }
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			// Only the return from a delivery's schedule screen triggers a reload.
			case RouteApplication.ACTIVITY_ENTREGA_HORARIO:
				cargarDatos();
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		try {
			savedInstance.putParcelableArrayList(SAVE_ENTREGAS, mEntregas);
			savedInstance.putInt(SAVE_PANTALLA, mPantalla);
		} catch(Throwable iEx) {
			Logs.add(Logs.ERROR, "HorarioActivity.onSaveInstanceState", null, iEx);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
		try {
			mEntregas = savedInstance.getParcelableArrayList(SAVE_ENTREGAS);

			mPantalla = savedInstance.getInt(SAVE_PANTALLA, RouteApplication.ACTIVITY_RUTA);

			// onCreate skipped establecerVistas when restoring, so the views are bound here to the
			// restored list.
			establecerVistas();
		} catch(Throwable iEx) {
			Logs.add(Logs.ERROR, "HorarioActivity.onRestoreInstanceState", null, iEx);
			// Failed restoration shows an error and closes the screen.
			RouteApplication.mostrarErrorDialogYCerrar(this, "Se ha producido un error al restaurar la pantalla");
		}
	}

	public void establecerVistas() {
		listView = (ListView) findViewById(R.id.horario_lst_items);
		mEntregasAdapter = new EntregasAdapter(this, R.layout.ruta_item, mEntregas);
		listView.setAdapter(mEntregasAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				Record lItem = mEntregasAdapter.getItem(position);
				if (lItem != null) {
					String lReferencia = lItem.getAsString("referencia");
					// red goes out under the "extra" key alongside the reference.
					int lRed = lItem.getAsInteger("red");
					Intent lIntent = new Intent(getApplicationContext(), EntregaHorarioActivity.class);
					lIntent.putExtra("referencia", lReferencia);
					lIntent.putExtra("extra", lRed);
					startActivityForResult(lIntent, RouteApplication.ACTIVITY_ENTREGA_HORARIO);
				}
			}
		});
	}
}

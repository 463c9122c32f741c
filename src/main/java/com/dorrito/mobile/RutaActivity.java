/*
 * Loads pending deliveries and pickups from the local database into a single list whose rows open
 * the matching detail screen. Each row's "tabla" column picks the screen, which is passed "numero"
 * or "referencia" together with "red". The list is rebuilt from the database whenever one of those
 * screens returns.
 */
package com.dorrito.mobile;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrito.mobile.dao.EntregasDao;
import com.dorrito.mobile.dao.RecogidasDao;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

import java.util.ArrayList;

/**
 * Hoja de ruta: las entregas y recogidas pendientes. Las valijas se muestran si la sesión las
 * activa, al final de la lista si además las separa. Una entrega abre su ficha (EntregaActivity),
 * una recogida la suya (RecogidaActivity); la lista se recarga al volver.
 */
public class RutaActivity extends RouteActionBarActivity {

	ListView listView;
	EntregasAdapter mRutaAdapter;
	ArrayList<Record> mRuta = new ArrayList<Record>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ruta);
		setTitle("Hoja de ruta");
		listView = (ListView) findViewById(R.id.ruta_lst_items);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				Record lItem = mRutaAdapter.getItem(position);
				Intent lIntent;
				// Rows whose "tabla" is "R" are pickups; any other value is treated as a delivery.
				if ("R".equals(lItem.getAsString("tabla"))) {
					lIntent = new Intent(getApplicationContext(), RecogidaActivity.class);
					lIntent.putExtra(RecogidaActivity.EXTRA_NUMERO, lItem.getAsString("numero"));
					lIntent.putExtra(RecogidaActivity.EXTRA_RED, lItem.getAsInteger("red").intValue());
					startActivityForResult(lIntent, RouteApplication.ACTIVITY_RECOGIDA);
				} else {
					lIntent = new Intent(getApplicationContext(), EntregaActivity.class);
					lIntent.putExtra(EntregaActivity.EXTRA_REFERENCIA, lItem.getAsString("referencia"));
					lIntent.putExtra(EntregaActivity.EXTRA_RED, lItem.getAsInteger("red").intValue());
					startActivityForResult(lIntent, RouteApplication.ACTIVITY_ENTREGA);
				}
			}
		});
		cargarDatos();
	}

	/**
	 * Builds a new list on each call and replaces the adapter, so the click listener reads from
	 * the latest load. The valise flags give three cases. If valises are not active, they are left
	 * out. If they are active but not separated, they are mixed in with the rest. If they are
	 * active and separated, they are appended after all deliveries and pickups, deliveries first.
	 * The connection is closed in finally even when a query throws.
	 */
	protected void cargarDatos() {
		SQLiteDatabase lDatabase = null;
		try {
			lDatabase = mApplication.getDataset().getWritableDatabase();
			EntregasDao lEntregas = mApplication.getDataset().getTablaEntregas();
			RecogidasDao lRecogidas = mApplication.getDataset().getTablaRecogidas();
			boolean lValijas = mApplication.mSesion.mRutaValijasActivar;
			boolean lSeparar = lValijas && mApplication.mSesion.mRutaValijasSeparar;

			mRuta = new ArrayList<Record>();
			mRuta.addAll(lEntregas.SelectByPendientes(lDatabase, true, lValijas && !lSeparar));
			mRuta.addAll(lRecogidas.SelectByPendientes(lDatabase, true, true, lValijas && !lSeparar));
			if (lSeparar) {
				mRuta.addAll(lEntregas.SelectByValijasPendientes(lDatabase, true));
				mRuta.addAll(lRecogidas.SelectByValijasPendientes(lDatabase, true, true));
			}
			mRutaAdapter = new EntregasAdapter(this, R.layout.ruta_item, mRuta);
			listView.setAdapter(mRutaAdapter);
		} catch (Throwable pException) {
			Logs.add(Logs.ERROR, "RutaActivity.cargarDatos", null, pException);
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		cargarDatos();
	}
}

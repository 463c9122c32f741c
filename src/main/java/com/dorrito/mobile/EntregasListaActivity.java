/*
 * Lets the user pick extra pending deliveries from the local database, leaving out those already
 * passed in, and returns the picked ones to the calling activity. Records load once in onCreate,
 * go into EntregasAdapter, and are narrowed by the postal spinner and the search box, both routed
 * through filtrar. A long press flips a record's "selected" field, and the send button returns the
 * flagged records among those currently shown. The list survives recreation through the saved
 * instance state.
 */
package com.dorrito.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorrito.mobile.dao.EntregasDao;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntregasListaActivity extends RouteActionBarActivity implements SearchView.OnQueryTextListener {

	/**
	 * Key for the record list both in the starting intent and in the returned result.
	 */
	public final static String EXTRA_DATA = "data";
	public final static String SAVE_VALUES = "values";
	private final static String SAVE_SELECTED = null;

	EntregasAdapter mHojaRutaAdapter;
	List<String> mPostales;
	ListView lvwRuta;
	ImageButton btnEnviar;
	Spinner mSpinnerPostal;
	private SearchView mSearchView;
	protected String mSearch = "";
	String mPostalSel = "Todos";
	/**
	 * The same list object the adapter is built with, so the "selected" flags set through the
	 * adapter are what onSaveInstanceState stores.
	 */
	ArrayList<Record> mEntregas = new ArrayList<Record>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entregas_lista);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		establecerVistas();

		// Data is loaded only on a fresh start; after recreation onRestoreInstanceState rebuilds
		// the list instead.
		if (Util.isEmpty(savedInstanceState)) {
			ArrayList<Record> lEntregasOrig = getIntent().getExtras().getParcelableArrayList(EXTRA_DATA);
			cargarDatos(lEntregasOrig);
			filtrar();
			cargarSpinnerPostal();
		}
	}

	public void cargarDatos(ArrayList<Record> pEntregasOrig) {
		SQLiteDatabase lDatabase = null;
		try {
			lDatabase = mApplication.getDataset().getReadableDatabase();
			// Pending records from the local database; any whose referencia equals one in
			// pEntregasOrig is skipped, so with 10 pending and 3 passed in, 7 are listed.
			ArrayList<Record> mEntregasPendientes = EntregasDao.getInstance().SelectByPendientes(lDatabase, true,
							mApplication.mSesion.mRutaValijasSeparar ? false : true);
			mEntregas.clear();
			for (Record lEntrega : mEntregasPendientes) {
				boolean lEnLista = false;
				for (Record lEntregaOrig : pEntregasOrig) {
					String lEntregaReferencia = lEntrega.getAsString("referencia");
					String lEntregaOrigReferencia = lEntregaOrig.getAsString("referencia");
					if (lEntregaReferencia.equals(lEntregaOrigReferencia)) {
						lEnLista = true;
						break;
					}
				}
				
				// Every loaded record starts unselected, so both the row highlight and the send
				// result begin empty.
				lEntrega.put("selected", false);
				if (!lEnLista)
					mEntregas.add(lEntrega);
			}
			mHojaRutaAdapter.addAll(mEntregas);
		} finally {
			// The database is handed back even if the query throws.
			mApplication.getDataset().close(lDatabase);
		}
	}

	public void filtrar() {
		mHojaRutaAdapter.filtrar(mPostalSel, mSearch);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
		// The restored records carry their selected flags, which getView uses for the row
		// highlight.
		mEntregas = savedInstance.getParcelableArrayList(SAVE_VALUES);
		mHojaRutaAdapter.addAll(mEntregas);
		filtrar();

		// Recuperamos los elementos seleccionados.
		ArrayList<Integer> lSelected = savedInstance.getIntegerArrayList(SAVE_SELECTED);
		// Saved indexes are visible child indexes, so only rows currently laid out can be
		// re-marked.
		for (Integer l : lSelected) {
			View v = lvwRuta.getChildAt(l);
			if (Util.isNotEmpty(v))
				v.setSelected(true);
		}
		cargarSpinnerPostal();
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);

		// Guardamos las posiciones de los elementos que estan seleccionados para recuperarlos despues.
		ArrayList<Integer> lSelected = new ArrayList<Integer>();
		// Only on-screen children are checked, so the indexes are visible row positions, not
		// adapter positions.
		for (int i = 0; i < lvwRuta.getChildCount(); i++) {
			View v = lvwRuta.getChildAt(i);
			if (v.isSelected())
				lSelected.add(i);
		}
		savedInstance.putIntegerArrayList(SAVE_SELECTED, lSelected);

		// Guardamos la lista de entregas con los cambios realizados.
		savedInstance.putParcelableArrayList(SAVE_VALUES, mEntregas);
	}

	public void cargarSpinnerPostal() {
		mPostales = Util.create_distinct_prop(mHojaRutaAdapter.getItems(), "postal", true);
		if (mPostales == null)
			mPostales = new ArrayList<String>();
		Collections.sort(mPostales);
		mPostales.add(0, "Todos");
		PostalAdapter lSpinnerAdapter = new PostalAdapter(this, R.layout.spinner_item, mPostales);
		mSpinnerPostal.setAdapter(lSpinnerAdapter);

		// Reselects the earlier postal when it is still listed; otherwise the spinner stays on its
		// first entry.
		int lPostalSelPos = mPostales.indexOf(mPostalSel);
		if (lPostalSelPos != -1)
			mSpinnerPostal.setSelection(lPostalSelPos);
	}

	public void establecerVistas() {
		mHojaRutaAdapter = new EntregasAdapter(this, R.layout.entregas_lista_item, mEntregas);
		lvwRuta = (ListView) findViewById(R.id.entregas_lista_lst_items);
		lvwRuta.setAdapter(mHojaRutaAdapter);
		lvwRuta.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				((EntregasAdapter) parent.getAdapter()).toggleSelection(position);
				// Stores the opposite of what getView reads through Util.isNotEmpty, flipping the
				// highlight on the next redraw; returning false leaves the event unconsumed.
				mHojaRutaAdapter.getItem(position).put("selected", Util.isEmpty(mHojaRutaAdapter.getItem(position).getAsBoolean("selected")));
				return false;
			}
		});

		mSpinnerPostal = (Spinner) findViewById(R.id.entregas_lista_spn_cp);
		mSpinnerPostal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// mPostales has the same order as the spinner adapter, so the position maps
				// straight to a postal value.
				mPostalSel = mPostales.get(position);
				filtrar();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		btnEnviar = (ImageButton) findViewById(R.id.entregar_btn_enviar);
		btnEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Devolviendo los elementos que fueron seleccionados
				ArrayList<Record> lResult = new ArrayList<Record>();
		
				// Only records in the current filtered view are scanned, so selected records
				// hidden by the search or the postal filter are not returned.
				for (Record lEntrega : mHojaRutaAdapter.getItems()) {
					Boolean lChecked = lEntrega.getAsBoolean("selected");
					if (Util.isNotEmpty(lChecked))
						lResult.add(lEntrega);
				}
				Intent lIntent = new Intent();
				lIntent.putParcelableArrayListExtra(EntregasListaActivity.EXTRA_DATA, lResult);
				setResult(RESULT_OK, lIntent);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.entregas_lista, menu);

		MenuItem searchItem = menu.findItem(R.id.entregas_lista_mnu_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (null != mSearchView) {
			mSearchView.setQueryHint("Buscar...");
			mSearchView.setOnQueryTextListener(this);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String arg0) {
		// Each keystroke refilters; returning false lets SearchView keep its default handling.
		mSearch = arg0;
		filtrar();
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String arg0) {
		mSearch = arg0;
		filtrar();
		return false;
	}
}

/*
 * Screen that gathers a set of delivery records, loaded from a reference passed in the intent or
 * added one by one by scanning barcodes, and registers a single action for all of them together.
 * Each accepted scan goes from anyadirLectura to buscaPorLectura, or to envioDesconocido when the
 * barcode is not known, and then configuraSegunDatos recomputes the totals, flags and phone list
 * and reloads the action spinner. Sending an action runs procesaAccion, procesarPreLlamadas,
 * procesarPreLocalizacion, procesarAccion and procesarAccionSegunTipo in that order. Along the way
 * it may stop at confirmation dialogs, PodActivity or DatosAdicionalesActivity, whose results
 * return through onActivityResult, before lanzarAccion writes the records through
 * insertaRegistroAccionEntrega and closes the screen. A call-log observer, registered for the
 * screen's lifetime, records when an outgoing call to a listed phone ends.
 */
package com.dorrito.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.Settings;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrito.mobile.dao.EntregasDao;
import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.lib.scanner.IBarcodeScanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BuscarEntregarActivity extends FichaBaseActivity {

	/**
	 * List adapter created in establecerVistas over mEntregas; scans, reference lookups and
	 * context-menu deletions all add or remove items through it.
	 */
	EntregasAdapter mEntregarAdapter;
	/**
	 * Action received in the intent extra. When it is set, onCreate runs it at once, and a
	 * cancelled POD or extra-data screen then finishes this activity with RESULT_CANCELED instead
	 * of returning to the list.
	 */
	protected Record mAccion = null;
	/**
	 * Backing list of the action spinner; cargaAcciones clears and refills it through
	 * mAccionesAdapter.
	 */
	List<Record> mAcciones = new ArrayList<Record>();
	/**
	 * True only when the list is not empty and every entry has valija set; it selects the valijas
	 * action menu and excludes phone numbers from those entries.
	 */
	boolean mEsValija;
	/**
	 * Set by configuraSegunDatos once any entry has cargado false, as placeholders from
	 * envioDesconocido do; for action "00" it forces an obligatory POD.
	 */
	boolean mHayDesconocidos;
	/**
	 * Set once any entry has concertar_opcion "fecha"; while true, both sending an action and
	 * calling are refused with a dialog.
	 */
	boolean mHayConcertados;
	double mCobrarTotal;
	int mBultosTotal;
	/**
	 * Smallest bultos value of at least 1 across the entries, or Integer.MAX_VALUE when none
	 * qualifies; a value of 1 hides actions flagged bultos1_ocultar.
	 */
	int mBultosMinimo;
	int mEntregasTotal;
	/**
	 * Bitwise OR of the entries' pod_tipo values; for action "00" it masks the POD types the
	 * action offers.
	 */
	int mPodTipo;
	int mEntregaTipo;
	/**
	 * Bitwise OR of the entries' ocultar bits; any action whose own ocultar bits overlap it is
	 * left out of the spinner.
	 */
	int mOcultar;
	/**
	 * Count of entries linked to a pickup point (punto_id above 0) that are either the first such
	 * entry or differ from the first point seen; any value above 0 selects the point menu.
	 */
	int mEnPunto;
	int mNoEnPunto;
	
	/**
	 * Deliveries currently selected; saved in and restored from the instance bundle, and each
	 * registered action writes one reference row per entry.
	 */
	ArrayList<Record> mEntregas = new ArrayList<Record>();

	ImageButton btnEnviar;
	ImageButton btnLlamar;
	TextView lblBtCheck;
	TextView txtTotalCobrar;
	TextView txtTotalExpediciones;
	TextView txtTotalBultos;
	Spinner spnAcciones;
	ListView listView;
	/**
	 * Static reference so onDestroy can unregister the observer created by the latest onCreate.
	 */
	protected static BuscarEntregarCallLogObserver mBuscarEntregarObserver;
	
	AccionesAdapter mAccionesAdapter;

	public static final String	EXTRA_REFERENCIA	= "referencia";
	public static final String	EXTRA_RED			= "red";
	public static final String	EXTRA_ACCION		= "accion";
	
	public static final String SAVE_ENTREGAS		= "entregas";
	public static final String SAVE_ACCION			= "accion";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The class loader must be set before the bundle is read so the Record parcelables stored
		// under SAVE_ENTREGAS and SAVE_ACCION can be unmarshalled.
		if (Util.isNotEmpty(savedInstanceState)) {
			savedInstanceState.setClassLoader(getClass().getClassLoader());
		}
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.buscar_entregar);
			establecerVistas();
			Bundle params = getIntent().getExtras();
			// Intent extras are applied only on a fresh start; after recreation the list comes
			// back through onRestoreInstanceState, so the reference is not added twice and the
			// action is not run again.
			if (Util.isNotEmpty(params) && savedInstanceState == null) {
				String lReferencia = params.getString(EXTRA_REFERENCIA);
				int lRed = params.getInt(EXTRA_RED, 0);
				if (Util.isNotEmpty(lReferencia)) {
					buscaEntregaPorReferencia(lRed, lReferencia);
				}
				mAccion = params.getParcelable(EXTRA_ACCION);
				// Aggregates such as mHayConcertados, mPodTipo and mTelefonos must be computed
				// before procesaAccion, which reads them.
				configuraSegunDatos();
				if (Util.isNotEmpty(mAccion)) {
					Fecha lHora = new Fecha();
					procesaAccion(lHora.getDateYYYY_MM_SSHH_NN_SS(), mAccion);
				}
			}
			else {
				configuraSegunDatos();
			}
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.onCreate", null, e);
		}
		mBuscarEntregarObserver = new BuscarEntregarCallLogObserver(new Handler(), this);
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mBuscarEntregarObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any failure while unregistering is ignored so destruction always completes.
			getContentResolver().unregisterContentObserver(mBuscarEntregarObserver);
		} catch (Throwable e) {
		}
	}

	
	@Override
	protected int getId() { return RouteApplication.ACTIVITY_BUSCAR_ENTREGAR; }

	/**
	 * Scanner activation needs no extra handling on this screen.
	 */
	@Override
	public void onScannerActivate(boolean isManual) { 
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		try {
			if (Util.isNotEmpty(savedInstance)) {
				savedInstance.setClassLoader(getClass().getClassLoader());
			}
			savedInstance.putParcelableArrayList(SAVE_ENTREGAS, mEntregas);
			savedInstance.putParcelable(SAVE_ACCION, mAccion);
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.onSaveInstanceState", null, e);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
		try {
			// The restored entries are handed to the adapter and totals and the spinner are
			// rebuilt; the pending action is restored so a later cancelled sub-screen still
			// finishes the activity.
			mEntregas = savedInstance.getParcelableArrayList(SAVE_ENTREGAS);
			mEntregarAdapter.addAll(mEntregas);
			configuraSegunDatos();
			mAccion = savedInstance.getParcelable(SAVE_ACCION);
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.onRestoreInstanceState", null, e);
		}
	}

	/**
	 * Binds the widgets and adapters; changing the spinner selection calls configuraSegunAccion,
	 * which is empty here, and the list gets a context menu used for deleting an entry.
	 */
	protected void establecerVistas() {
		btnEnviar = (ImageButton) findViewById(R.id.entregar_btn_enviar);
		btnLlamar = (ImageButton) findViewById(R.id.entregar_btn_llamar);
		lblBtCheck = (TextView) findViewById(R.id.entregar_lbl_bt);
		setBtCheckView(lblBtCheck);
		txtTotalCobrar = (TextView) findViewById(R.id.entregar_edit_total_cobrar);
		txtTotalExpediciones = (TextView) findViewById(R.id.entregar_edit_expediciones);
		txtTotalBultos = (TextView) findViewById(R.id.entregar_edit_bultos);
		spnAcciones = (Spinner) findViewById(R.id.entregar_spn_acciones);
		mAccionesAdapter = new AccionesAdapter(this, android.R.layout.simple_spinner_item, mAcciones);
		mAccionesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnAcciones.setAdapter(mAccionesAdapter);
		spnAcciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				configuraSegunAccion();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		listView = (ListView) findViewById(R.id.entregar_lst_items);
		mEntregarAdapter = new EntregasAdapter(this, R.layout.ruta_item, mEntregas);
		listView.setAdapter(mEntregarAdapter);
		registerForContextMenu(listView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.buscar_entregar, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each scanner menu entry is shown only when that scanner type is enabled.
		menu.findItem(R.id.entregar_mnu_scanner_zxing).setVisible(isScannerZxingEnabled());
		menu.findItem(R.id.entregar_mnu_scanner_keyboard).setVisible(isScannerKeyboardEnabled());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		if (itemId == R.id.entregar_mnu_scanner_keyboard) {
			readKeyboard();
		}
		else if (itemId == R.id.entregar_mnu_scanner_zxing) {
			readZxing();
		}
		return true;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onDataRead(IBarcodeScanner scanner, String barcode) {
		super.onDataRead(scanner, barcode);
		// Readings are normalised before matching, so " ab12 " becomes "AB12".
		String lLectura = barcode.trim().toUpperCase();
		anyadirLectura(lLectura);
	}

	/**
	 * A reading that matches mBarcodeRegex is ignored; otherwise only readings matching
	 * mLecturaRegex are looked up, and an unknown one becomes a placeholder delivery. The totals
	 * and spinner are refreshed after each accepted reading, and the database is closed in finally
	 * even when a step throws.
	 */
	protected void anyadirLectura(String pLectura) {
		SQLiteDatabase lDatabase = null;
		try {
			lDatabase = mApplication.getDataset().getWritableDatabase();
			if (!pLectura.matches(mApplication.mSesion.mBarcodeRegex)) {
				if (pLectura.matches(mApplication.mSesion.mLecturaRegex)) {
					if (!buscaPorLectura(lDatabase, pLectura)) {
						envioDesconocido(lDatabase, pLectura);
					}
					configuraSegunDatos();
				}
			}
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.anyadirLectura", "lectura=" + pLectura, e);
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	}

	
	
	/**
	 * Follows barcode to bulto to entrega. It returns true whenever the barcode row exists, even
	 * if the bulto or entrega row is missing or the delivery is already listed, so
	 * envioDesconocido runs only for readings absent from the barcodes table.
	 */
	protected Boolean buscaPorLectura(SQLiteDatabase pDatabase, String pLectura) throws Exception {
		Boolean lResultado;
		Record lBarcodeRecord = mApplication.getDataset().getTablaBarcodes().SelectByLectura(pDatabase, pLectura);
		if (Util.isNotEmpty(lBarcodeRecord)) {
			long bultoId = lBarcodeRecord.getAsLong("bulto_id");
			Record bultoRecord = mApplication.getDataset().getTablaBultos().selectById(pDatabase, bultoId);
			if (Util.isNotEmpty(bultoRecord)) {
				long lEntregaId = bultoRecord.getAsLong("entrega_id");
				// Buscamos si ya esta en la lista
				Boolean lEncontrado = false;
				List<Record> entregas = mEntregas;
				// The whole list is scanned without breaking early; the result is the same either
				// way.
				for (Iterator<Record> iterator = entregas.iterator(); iterator.hasNext();) {
					Record entrega = iterator.next();
					long _entregaId = entrega.getAsLong("_id");
					if (lEntregaId == _entregaId) {
						lEncontrado = true;
					}
				}
				if (!lEncontrado) {
					Record lEntregaRecord = mApplication.getDataset().getTablaEntregas().selectById(pDatabase, lEntregaId);
					if (Util.isNotEmpty(lEntregaRecord)) {
						String lConcertarOpcion = lEntregaRecord.getAsString("concertar_opcion");
						// Deliveries whose concertar_opcion is "pendiente" or "fecha" are found
						// but not added to the list.
						if (!"pendiente".equals(lConcertarOpcion) && !"fecha".equals(lConcertarOpcion)) {
							// Indicamos que se ha leido el bulto
							List<Record> bultos = mApplication.getDataset().getTablaBultos().SelectByEntregaId(pDatabase, lEntregaId);
							if (Util.isNotEmpty(bultos)) {
								for (Iterator<Record> iterator = bultos.iterator(); iterator.hasNext();) {
									Record bulto = iterator.next();
									long _bultoId = bulto.getAsLong("_id");
									bulto.put("leido", false);
									if (bultoId == _bultoId) {
										bulto.put("leido", true);
									}
								}
							}
							// Anyadimos la entrega a la lista
							mEntregarAdapter.add(lEntregaRecord);
						}
					}
				}
			}
			lResultado = true;
		}
		else {
			lResultado = false;
		}
		return lResultado; 
	}

	/**
	 * Builds a placeholder delivery for an unknown reading, for example "X1" gives referencia
	 * "NEWX1" and etiqueta "DESC X1", with red -1, one bulto and cargado false. The delivery,
	 * bulto and barcode rows are inserted in that order, each linked through the _id read back
	 * from the previous record.
	 */
	protected void envioDesconocido(SQLiteDatabase pDatabase, String pLectura) throws Exception {
		Boolean lEncontrado = false;
		Record lEntregaRow = new Record();
		lEntregaRow.put("red", -1);
		lEntregaRow.put("referencia", "NEW" + pLectura);
		lEntregaRow.put("etiqueta", "DESC " + pLectura);
		lEntregaRow.put("fecha", mApplication.mSesion.mFechaProceso);
		lEntregaRow.put("bultos", 1);
		lEntregaRow.put("valija", false);
		lEntregaRow.put("cobrar", 0);
		lEntregaRow.put("destinatario_domicilio", "DESC");
		lEntregaRow.put("destinatario_postal", "DESC");
		lEntregaRow.put("destinatario_poblacion", "DESC");
		lEntregaRow.put("entrega_parcial", false);
		lEntregaRow.put("horario_indicar", 0);
		lEntregaRow.put("horario_concertado_comparar", false);
		lEntregaRow.put("pod_tipo", mApplication.mSesion.mPodDefecto);
		lEntregaRow.put("cargado", false);
		lEntregaRow.put("tipo_entrega", 0);
		lEntregaRow.put("punto_id", 0);
		lEntregaRow.put("ocultar", 0);
		try {
			mApplication.getDataset().getTablaEntregas().insert(pDatabase, lEntregaRow);
			Record lBultoRow = new Record();
			lBultoRow.put("entrega_id", lEntregaRow.getAsInteger("_id"));
			lBultoRow.put("bulto", 1);
			lBultoRow.put("puede_entregar", true);
			mApplication.getDataset().getTablaBultos().insert(pDatabase, lBultoRow);
			Record lBarcodeRow = new Record();
			lBarcodeRow.put("bulto_id", lBultoRow.getAsInteger("_id"));
			lBarcodeRow.put("lectura", pLectura);
			mApplication.getDataset().getTablaBarcodes().insert(pDatabase, lBarcodeRow);
			lBultoRow.put("leido", true);
		}
		catch (SQLiteConstraintException ex) {
		}
		lEntregaRow.put("tabla", "E");
		// The placeholder is added only if no listed entry already has referencia "NEW" plus the
		// reading, so repeated scans show it once.
		for (Iterator<Record> iterator = mEntregas.iterator(); iterator.hasNext();) {
			Record record = iterator.next();
			String lReferencia = record.getAsString("referencia");
			if (lReferencia.equals("NEW" + pLectura)) {
				lEncontrado = true;
			}
		}
		// Si no la hemos encontrado la anyadimos a la lista
		if (!lEncontrado) {
			mEntregarAdapter.add(lEntregaRow);
		}
	}

	/**
	 * Looks up a delivery by network and reference. If found, all its bultos get leido false on
	 * the returned records and it is added to the list; if not found nothing is added, and errors
	 * are only logged.
	 */
	protected void buscaEntregaPorReferencia(int pRed, String pReferencia) {
		SQLiteDatabase lDatabase = null;
		try {
			lDatabase = mApplication.getDataset().getWritableDatabase();
			Record lEntrega = mApplication.getDataset().getTablaEntregas().SelectByReferencia(lDatabase, pRed, pReferencia);
			if (null != lEntrega) {
				long entregaId = lEntrega.getAsLong("_id");
				// Marcamos los bultos como no leidos
				List<Record> bultos = mApplication.getDataset().getTablaBultos().SelectByEntregaId(lDatabase, entregaId);
				for (Iterator<Record> iterator = bultos.iterator(); iterator.hasNext();) {
					Record bulto = iterator.next();
					bulto.put("leido", false);
				}
				mEntregarAdapter.add(lEntrega);
			}
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.buscaEntregaPorReferencia", "referencia=" + pReferencia, e);
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	}
	
	/**
	 * Recomputes every aggregate in one pass over mEntregas, stores them in the fields, and only
	 * then calls configuraControles and cargaAcciones, which read those fields. mTelefonos is
	 * rebuilt from scratch on each call.
	 */
	protected void configuraSegunDatos() throws Throwable {
		int lPodTipo = 0;
		boolean lVacia = true;
		boolean lValija = true;
		boolean lHayDesconocidos = false;
		boolean lHayConcertados = false;
		int lBultosTotal = 0;
		int lEntregasTotal = 0;
		int lBultosMinimo = Integer.MAX_VALUE;
		int lEntregaTipo = 0;
		int lOcultar = 0;
		double lCobrarTotal = 0;
		mTelefonos = new ArrayList<String>();
		int lPuntoId = 0;
		int lEnPunto = 0;
		int lNoEnPunto = 0;
		for( Record lEntrega : mEntregas ) {
			// Once true it stays true: the else branch is taken when the flag is already set or
			// the entry's concertar_opcion is "fecha".
			if(!lHayConcertados && !"fecha".equals(lEntrega.getAsString("concertar_opcion"))) {
				lHayConcertados = false;
			}
			else {
				lHayConcertados = true;
			}
			// Same latch pattern: the flag becomes true on the first entry with cargado false and
			// stays true.
			if(!lHayDesconocidos && lEntrega.getAsBoolean("cargado")) {
				lHayDesconocidos = false;
			}
			else {
				lHayDesconocidos = true;
			}
			lEntregaTipo |= lEntrega.getAsInteger("tipo_entrega");
			lOcultar |= lEntrega.getAsInteger("ocultar");
			// Example: punto_id values 5, 5, 7, 0 give lEnPunto 2 (the first 5 and the 7) and
			// lNoEnPunto 1; the second 5 matches the first point and is not counted.
			int _lPuntoId = lEntrega.getAsInteger("punto_id");
			if (_lPuntoId > 0) {
				if (lPuntoId == 0) {
					lPuntoId = _lPuntoId;
					lEnPunto++;
				}
				else if (lPuntoId > 0 && lPuntoId != _lPuntoId) {
					lEnPunto++;
				}
			}
			else {
				lNoEnPunto++;
			}
			// lValija stays true only while every entry so far has valija set; with an empty list
			// it stays true, which is why mEsValija also requires lVacia false.
			if (lValija && lEntrega.getAsBoolean("valija")) {
				lValija = true;
			}
			else {
				lValija = false;
			}
			lVacia = false;
			if (!lEntrega.getAsBoolean("valija")) {
				String _telefono = lEntrega.getAsString("destinatario_telefono");
				// Only non-empty numbers of exactly 9 characters are kept, without duplicates, so
				// "600111222" is accepted and "+34600111222" (12 characters) is skipped.
				if(_telefono != null && !_telefono.equals("") && _telefono.length() == 9 && !mTelefonos.contains(_telefono) ) {
					mTelefonos.add(_telefono);
				}
				_telefono = lEntrega.getAsString("destinatario_telefono2");
				if(_telefono != null && !_telefono.equals("") && _telefono.length() == 9 && !mTelefonos.contains(_telefono) ) {
					mTelefonos.add(_telefono);
				}
			}
			int lBultos = lEntrega.getAsInteger("bultos");
			lBultosTotal += lBultos; 
			// Entries with 0 or negative bultos are ignored for the minimum, so the minimum stays
			// Integer.MAX_VALUE if no entry has at least one bulto.
			if (lBultos < lBultosMinimo && lBultos >= 1) {
				lBultosMinimo = lBultos;
			}
			lEntregasTotal ++;
			double lCobrar = lEntrega.getAsDouble("cobrar");
			lCobrarTotal += lCobrar;
			int _podTipo = lEntrega.getAsInteger("pod_tipo");
			lPodTipo |= _podTipo;
		}
		mEsValija = lValija && !lVacia;
		mHayDesconocidos = lHayDesconocidos;
		mHayConcertados = lHayConcertados;
		mBultosTotal = lBultosTotal;
		mBultosMinimo = lBultosMinimo;
		mEntregasTotal = lEntregasTotal;
		mCobrarTotal = lCobrarTotal;
		mPodTipo = lPodTipo;
		mEntregaTipo = lEntregaTipo;
		mOcultar = lOcultar;
		mEnPunto = lEnPunto;
		mNoEnPunto = lNoEnPunto;
		configuraControles();
		cargaAcciones();
	}

	protected void configuraControles() {
		// The call button is enabled only when at least one usable phone number was collected.
		btnLlamar.setEnabled(mTelefonos.size() > 0);
	}

	/**
	 * Picks the valijas menu when every entry is a valija, else the point menu when mEnPunto is
	 * above 0, else the parcel menu. An empty menu shows a non-cancellable dialog whose button
	 * closes the screen. Kept actions fill the spinner, and the totals are written to the screen;
	 * errors are logged and rethrown.
	 */
	protected void cargaAcciones() throws Throwable {
		try {
			// Menu de valija (2), de punto (11) o de entrega (3)
			List<Record> lAcciones = mApplication.getMenuOpciones(mEsValija ? RouteApplication.MNU_ENTREGAS_VALIJAS : (mEnPunto > 0 ? RouteApplication.MNU_ENTREGAS_PUNTO : RouteApplication.MNU_ENTREGAS_PAQUETERIA));
			if (Util.isEmpty(lAcciones)) {
				AlertDialog.Builder lDialog = new AlertDialog.Builder(this);
				lDialog.setCancelable(false);
				lDialog.setTitle("ERROR");
				lDialog.setMessage("La lista de acciones está vacía. Cárgala en la opción REFRESCAR ACCIONES en el menú de la pantalla principal");
				lDialog.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				lDialog.create().show();
			}
			mAccionesAdapter.clear();
			for (Iterator<Record> iterator = lAcciones.iterator(); iterator.hasNext();) {
				Record lAccion = iterator.next();
				boolean lMostrarAccion = true;
				int lAccionOcultar = lAccion.getAsInteger("ocultar");
				int lAccionBultos1Ocultar = lAccion.getAsInteger("bultos1_ocultar");
				// Hidden when the bits overlap: mOcultar 0b0101 and an action ocultar of 0b0100
				// share a bit, so that action is dropped.
				if((mOcultar & lAccionOcultar) != 0) {
					lMostrarAccion = false;
				}
				if (lAccionBultos1Ocultar == RouteApplication.OPT_BULTOS1_OCULTAR_SI && mBultosMinimo == 1) {
					lMostrarAccion = false;
				}
				if (lMostrarAccion) {
					mAccionesAdapter.add(lAccion);
				}
			}
			// The amount to collect is shown as Util.FormatNumberTo0 of the total followed by "
			// €".
			txtTotalCobrar.setText(Util.FormatNumberTo0((float) mCobrarTotal) + " €");
			txtTotalExpediciones.setText(Integer.toString(mEntregasTotal));
			txtTotalBultos.setText(Integer.toString(mBultosTotal));
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.cargaAcciones", null, e);
			throw e;
		}
	}

	protected void configuraSegunAccion() { }

	/**
	 * Refused while any entry is concerted for another date; otherwise the spinner's selected
	 * action is run with the current timestamp.
	 */
	public void onEnviarClick(View view) {
		if (mHayConcertados) {
			RouteApplication.getAlertDialog(this, "Entregas concertadas", "Hay entregas concertadas para otra fecha.", null).show();
		}
		else {
			try {
				Fecha lHora = new Fecha();
				Record pAccion = mAccionesAdapter.getItem(spnAcciones.getSelectedItemPosition());
				procesaAccion(lHora.getDateYYYY_MM_SSHH_NN_SS(), pAccion);
			} catch (Throwable e) {
				Logs.add(Logs.ERROR, "BuscarEntregarActivity.onEnviarClick", null, e);
			}
		}
	}

	@Override
	public void procesaAccion(String pHora, Record pOpcion) throws Throwable {
		if (0 != mEntregas.size()) {
			String lAccion = pOpcion.getAsString("accion");
			if (!lAccion.equals("CL")) {
				if( lAccion.equals("LD") ) {
					onLlamarClick(null);
				}
				else {
					procesarPreLlamadas(pHora, pOpcion);
				}
			}
		}
	}
	
	/**
	 * Runs the action directly when no entry defines a time window or the current time is inside
	 * it; outside it, a warning dialog continues only on Aceptar, so dismissing it leaves nothing
	 * registered.
	 */
	protected void procesarAccion(String pHora, Record pOpcion, boolean pAceptaLocalizacion) throws Throwable {
		Pair<String,String> lFranjaHoraria = getFranjaHoraria();
		Fecha lAhora = new Fecha();
		boolean lEnHorario;
		if (Util.isNotEmpty(lFranjaHoraria)) {
			lEnHorario = enHorario(lFranjaHoraria, lAhora);
		}
		else {
			lEnHorario = true;
		}
		if (lEnHorario) {
			procesarAccionSegunTipo(pHora, pOpcion, pAceptaLocalizacion);
		}
		else {
			String lMensaje = "Atención! Vas a registrar una acción fuera del Horario establecido";
			AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
			mensajeDialog.setTitle("Franja Horaria");
			mensajeDialog.setMessage(lMensaje);
			mensajeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
				public  void onClick(DialogInterface dialog, int whichButton) {
					try {
						procesarAccionSegunTipo(pHora, pOpcion, pAceptaLocalizacion);
					}
					catch (Throwable e) {
						Logs.add(Logs.ERROR, "BuscarEntregarActivity.procesarAccionEnHorario", null, e);
					}
				}
			});
			mensajeDialog.show();
		}
	}
	
	/**
	 * Decides which step comes next. For action "00" the POD type is narrowed to what the entries
	 * allow, an obligatory POD is forced when unknown deliveries are present, and entry notes take
	 * priority over POD and contact data. Any other action goes, in order, to the notice dialog,
	 * the action message, the POD screen, the extra-data screen or direct registration.
	 */
	protected void procesarAccionSegunTipo(String pHora, Record pOpcion, boolean pAceptaLocalizacion) throws Throwable {
		String lAccion = pOpcion.getAsString("accion");
		int lPod = pOpcion.getAsInteger("pod");
		int lPodTipo = pOpcion.getAsInteger("pod_tipo");
		int lConcertar = pOpcion.getAsInteger("concertar");
		int lContacto = pOpcion.getAsInteger("contacto");
		int lMotivo = pOpcion.getAsInteger("motivo");
		int lDireccion = pOpcion.getAsInteger("direccion");
		int lObservaciones = pOpcion.getAsInteger("observaciones");
		int lAvisar = pOpcion.getAsInteger("avisar");
		String lAccionMensaje = pOpcion.getAsString("mensaje");
		String lAvisarMensaje = pOpcion.getAsString("avisar_mensaje");
		int lHorario = pOpcion.getAsInteger("horario");
		boolean lLanzarPantallaAdicional;
		// Any nonzero requirement among motivo, contacto, direccion, concertar, horario and
		// observaciones sends the user to the extra-data screen.
		if(lMotivo == 0 && lContacto == 0 && lDireccion == 0 && lConcertar == 0 && lHorario == 0 && lObservaciones == 0) {
			lLanzarPantallaAdicional = false;
		}
		else {
			lLanzarPantallaAdicional = true;
		}
		if (lAccion.equals("00")) {
			// Example: action pod_tipo FOTO|FIRMA with entries allowing only FIRMA leaves FIRMA;
			// no common bit leaves 0 and drops the POD requirement.
			lPodTipo &= mPodTipo;
			if(lPodTipo == 0) {
				lPod = 0;
			}
			if (mHayDesconocidos) {
				lPod = RouteApplication.OPT_POD_OBLIGATORIO;
			}
			String lAvisoEntrega = getAvisoEntrega();
			if (Util.isNotEmpty(lAvisoEntrega)) {
				lanzarMensajeEntrega(pHora, pOpcion, lAvisoEntrega, lPod, lPodTipo, pAceptaLocalizacion);
			}
			else if (lPod != 0) {
				lanzarPantallaPod(pHora, pOpcion, lPod, lPodTipo);
			}
			else {
				// On the "00" path only the contact requirement, taken from getAccionContacto with
				// no POD type, decides the extra-data screen; the other flags computed above are
				// not consulted here.
				Record lOpcionContacto = mApplication.getAccionContacto(pOpcion, 0);
				if (Util.isNotEmpty(lOpcionContacto)) {
					lContacto = lOpcionContacto.getAsInteger("contacto");
				}
				if(lContacto != 0) {
					lanzarPantallaDatosAdicionales(pHora, pOpcion, lOpcionContacto, 0, null);
				}
				else {
					lAvisarMensaje = null;
					lAccionMensaje = null;
					lanzarAccion(pHora, pOpcion, lAvisarMensaje, 0, null, lAccionMensaje, null, null, null, null, null, null, pAceptaLocalizacion, null);
				}
			}
		}
		else if (lAvisar == RouteApplication.OPT_AVISAR_SI_NO && Util.isNotEmpty(lAvisarMensaje)) {
			lanzarMensajeAviso(pHora, pOpcion, lAvisarMensaje, lPod, lPodTipo, lAccionMensaje, lLanzarPantallaAdicional, pAceptaLocalizacion);
		}
		else if (Util.isNotEmpty(lAccionMensaje)) {
			lanzarAccionMensaje(pOpcion, pHora, lAccionMensaje, lPod, lPodTipo, lLanzarPantallaAdicional, pAceptaLocalizacion);
		}
		else if(lPod != 0) {
			lanzarPantallaPod(pHora, pOpcion, lPod, lPodTipo);
		}
		else if(lLanzarPantallaAdicional) {
			lanzarPantallaDatosAdicionales(pHora, pOpcion, null, 0, null);
		}
		else {
			lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, null, null, null, null, pAceptaLocalizacion, null);
		}
	}
	
	/**
	 * Non-cancellable yes/no notice. SI continues with the remaining priority order (action
	 * message, POD, extra data, direct registration); NO closes the screen with RESULT_CANCELED
	 * and registers nothing. Errors from SI are only printed.
	 */
	protected void lanzarMensajeAviso(final String pHora, final Record pOpcion, String lMensaje, final int pPod, final int pPodTipo, final String pAccionMensaje, final boolean pLanzarPantallaAdicional, final boolean pAceptaLocalizacion) {
		AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
		mensajeDialog.setTitle("Aviso");
		mensajeDialog.setMessage(lMensaje);
		mensajeDialog.setCancelable(false);
		mensajeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "SI", new DialogInterface.OnClickListener() {
			
			@Override
			public  void onClick(DialogInterface dialog, int whichButton) {
				try {
					if ( Util.isNotEmpty(pAccionMensaje) ) {
						lanzarAccionMensaje(pOpcion, pHora, pAccionMensaje, pPod, pPodTipo, pLanzarPantallaAdicional, pAceptaLocalizacion);
					}
					else if( pPod != 0 ) {
						lanzarPantallaPod(pHora, pOpcion, pPod, pPodTipo);
					}
					else if( pLanzarPantallaAdicional ) {
						lanzarPantallaDatosAdicionales(pHora, pOpcion, null, 0, null);
					}
					else {
						lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, null, null, null, null, pAceptaLocalizacion, null);
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		mensajeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		mensajeDialog.show();
	}
	
	/**
	 * Refuses to register when the device clock is earlier than the last server ping minus the
	 * allowed difference. Example: ping at 10:00:00 and 300 s allowed means any device time before
	 * 09:55:00 shows an error and nothing is written.
	 */
	protected void lanzarAccion(String pHora, Record pOpcion, String pComentario, int pPodTipo, byte[] pPodData, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, String pMotivo, String pDireccion, String pPostal, String pPoblacion, boolean pAceptaLocalizacion, String pObservaciones) throws Throwable {
		try {
			long lAHora = new Fecha().getMillis();
			long lUltimoPing = new Fecha(mApplication.mSesion.mUltimoPing).getMillis();
			if(lAHora < (lUltimoPing - mApplication.mSesion.mDiferenciaHoraMaximoSegundos * 1000)) {
				String lMensaje = "La fecha y hora del terminal es anterior a la última conexión con el servidor, " + mApplication.mSesion.mUltimoPing;
				RouteApplication.getAlertDialog(this, "Entrega", lMensaje, null).show();
			}
			else {
				lanzarAccionYCerrar(pHora, pOpcion, pComentario, pPodTipo, pPodData, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, pMotivo, pDireccion, pPostal, pPoblacion, pAceptaLocalizacion, pObservaciones);
			}
		}
		catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.lanzarAccion", null, e);
			throw e;
		}
	}
	
	/**
	 * Reads the resolution flags (ha_resuelto2, confirmar2, localizacion, concertar_opcion and the
	 * call and contact flags) from the action record and passes them, with the screen data, to
	 * insertaAccionYCierra.
	 */
	protected void lanzarAccionYCerrar(String pHora, Record pOpcion, String pComentario, int pPodTipo, byte[] pPodData, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, String pMotivo, String pDireccion, String pPostal, String pPoblacion, boolean pAceptaLocalizacion, String pObservaciones) throws Throwable {
		String lAccion = pOpcion.getAsString("accion");
		String lAccionDescripcion = pOpcion.getAsString("accion_descripcion");
		boolean lHaLlamado = pOpcion.getAsBoolean("ha_llamado");
		boolean lHaContactado = pOpcion.getAsBoolean("ha_contactado");
		boolean lHaConcertado = pOpcion.getAsBoolean("ha_concertado");
		int lHaResuelto = pOpcion.getAsInteger("ha_resuelto2");
		int lConfirmar = pOpcion.getAsInteger("confirmar2");
		int lLocalizacion = pOpcion.getAsInteger("localizacion");
		String pConcertarOpcion = pOpcion.getAsString("concertar_opcion");
		insertaAccionYCierra(pHora, lAccion, lAccionDescripcion, pPodTipo, pPodData, pComentario, lHaLlamado, lHaContactado, lHaConcertado, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, lConfirmar, lHaResuelto, lLocalizacion, pMotivo, pDireccion, pPostal, pPoblacion, pAceptaLocalizacion, pObservaciones, pConcertarOpcion);
	}
	
	/**
	 * Shows the action's message; the listener handed to getAlertDialog continues with POD, then
	 * the extra-data screen, then direct registration.
	 */
	protected void lanzarAccionMensaje(final Record pOpcion, final String pHora, String pMensaje, final int pPod, final int pPodTipo, final boolean pLanzarPantallaAdicional, final boolean pAceptaLocalizacion) {
		RouteApplication.getAlertDialog(this, "Entrega", pMensaje, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					if( pPod != 0 ) {
						lanzarPantallaPod(pHora, pOpcion, pPod, pPodTipo);
					}
					else if (pLanzarPantallaAdicional) {
						lanzarPantallaDatosAdicionales(pHora, pOpcion, null, 0, null);
					}
					else {
						lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, null, null, null, null, pAceptaLocalizacion, null);
					}
				}
				catch (Throwable e) {
					Logs.add(Logs.ERROR, "BuscarEntregarActivity.lanzarAccionConMensaje", null, e);
				}
			}
		}).show();
	}
	
	/**
	 * Shows the combined entry notes. Entregar continues with POD, else the contact screen when
	 * getAccionContacto asks for a contact, else direct registration; No Entregar closes the
	 * screen with RESULT_CANCELED.
	 */
	protected void lanzarMensajeEntrega(final String pHora, final Record pOpcion, String lMensaje, final int pPod, final int pPodTipo, final boolean pAceptaLocalizacion) {
		AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
		mensajeDialog.setTitle("Entregar");
		mensajeDialog.setMessage(lMensaje);
		mensajeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Entregar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					if (pPod != 0) {
						lanzarPantallaPod(pHora, pOpcion, pPod, pPodTipo);
					}
					else {
						Record lOpcionContacto = mApplication.getAccionContacto(pOpcion, 0);
						int lContacto = 0;
						if (Util.isNotEmpty(lOpcionContacto)) {
							lContacto = lOpcionContacto.getAsInteger("contacto");
						}
						if (lContacto != 0) {
							lanzarPantallaDatosAdicionales(pHora, pOpcion, lOpcionContacto, 0, null);
						}
						else {
							lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, null, null, null, null, pAceptaLocalizacion, null);
						}
					}
				}
				catch (Throwable e) {
					Logs.add(Logs.ERROR, "BuscarEntregarActivity.lanzarMensajeEntrega", null, e);
				}
			}
		});
		mensajeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No Entregar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		mensajeDialog.show();
	}
	
	/**
	 * Everything needed to resume is passed in extras; onActivityResult reads the same "hora",
	 * "accion", "pod_tipo" and "pod_data" keys back from the result.
	 */
	protected void lanzarPantallaDatosAdicionales(String pHora, Record pOpcion, Record pOpcionContacto, int pPodTipo, byte[] pPodData) throws Throwable {
		Intent lIntent = new Intent(this, DatosAdicionalesActivity.class);
		lIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		lIntent.putExtra("hora", pHora);
		lIntent.putExtra("accion", (Parcelable)pOpcion);
		lIntent.putExtra("pod_tipo", pPodTipo);
		lIntent.putExtra("pod_data", pPodData);
		lIntent.putExtra("accion_contacto", (Parcelable)pOpcionContacto);
		startActivityForResult(lIntent, RouteApplication.ACTIVITY_DATOS_ADICIONALES);
	}
	
	/**
	 * Returns the widest window across entries that define both ends, or null when none do. Bounds
	 * are compared as strings, so "09:00"-"13:00" and "08:30"-"12:00" give ("08:30", "13:00").
	 */
	protected Pair<String,String> getFranjaHoraria() {
		Pair<String,String> lHorario = null;
		for( Record lEntrega : mEntregas ) {
			String lInicio = lEntrega.getAsString("horario_inicio");
			String lFin = lEntrega.getAsString("horario_fin"); 
			if (Util.isNotEmpty(lInicio) && Util.isNotEmpty(lFin)) {
				if(Util.isEmpty(lHorario)) {
					lHorario = new Pair<String,String>(lInicio, lFin);
				}
				else {
					if (lInicio.compareTo(lHorario.first) < 0) {
						lHorario = new Pair<String,String>(lInicio, lHorario.second);
					}
					if (lFin.compareTo(lHorario.second) > 0) {
						lHorario = new Pair<String, String>(lHorario.first, lFin);
					}
				}
			}
		}
		return lHorario;
	}
	
	/**
	 * Both bounds are inclusive on the HH:NN text: with ("08:30", "13:00"), 13:00 is inside and
	 * 13:01 is outside.
	 */
	protected boolean enHorario(Pair<String,String> pHorario, Fecha pHora) {
		boolean lOk;
		String lHoraString = pHora.getTimeHH_NN();
		if (pHorario.first.compareTo(lHoraString) <= 0 && pHorario.second.compareTo(lHoraString) >= 0) {
			lOk = true;
		}
		else {
			lOk = false;
		}
		return lOk;
	}
	
	/**
	 * Builds one block per entry that has a recipient message, a message or observations, headed
	 * by its etiqueta and upper-cased in the default locale; the text stays empty when no entry
	 * has any of them.
	 */
	protected String getAvisoEntrega() {
		String lAviso = "";
		for( Record lEntrega : mEntregas ) {
			String lEtiqueta = lEntrega.getAsString("etiqueta");
			String lObservaciones = Util.toString(lEntrega.getAsByteArray("observaciones"));
			String lMensaje = Util.toString(lEntrega.getAsByteArray("mensaje"));
			String lConcertarMensaje = lEntrega.getAsString("concertar_mensaje");
			if (Util.isNotEmpty(lObservaciones) || Util.isNotEmpty(lMensaje) || Util.isNotEmpty(lConcertarMensaje)) {
				String lLinea = lEtiqueta + "\r\n\r\n";
				if(Util.isNotEmpty(lConcertarMensaje)) {
					lLinea += "MENSAJE DESTINATARIO: " + lConcertarMensaje.trim().toUpperCase(Locale.getDefault()) + "\r\n\r\n";
				}
				if (Util.isNotEmpty(lMensaje)) {
					lLinea += "MENSAJE: " + lMensaje.trim().toUpperCase(Locale.getDefault()) + "\r\n\r\n";
				}
				if (Util.isNotEmpty(lObservaciones)) {
					lLinea += "OBSERVACIONES: " + lObservaciones.trim().toUpperCase(Locale.getDefault()) + "\r\n";
				}
				lAviso += lLinea;
			}
		}
		return lAviso;
	}
	
	/**
	 * Registers the action and returns RESULT_OK; insertaAccionEntrega also sets RESULT_OK and
	 * finishes. If it throws, the error is only printed and the screen stays open.
	 */
	protected void insertaAccionYCierra(String pHora, String pAccion, String pAccionDescripcion, int pPodTipo, byte[] pPodData, String pComentario, boolean pHaLlamado, boolean pHaContactado, boolean pHaConcertado, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, int pConfirmar, int pHaResuelto, int pLocalizacion, String pMotivo, String pDireccion, String pPostal, String pPoblacion, boolean pAceptaLocalizacion, String pObservaciones, String pConcertarOpcion) {
		try {
			insertaAccionEntrega(pHora, pAccion, pAccionDescripcion, pPodTipo, pPodData, pComentario, pHaLlamado, pHaContactado, pHaConcertado, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, pConfirmar, pHaResuelto, pLocalizacion, pMotivo, pDireccion, pPostal, pPoblacion, pAceptaLocalizacion, pObservaciones, pConcertarOpcion);
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Photo or on-screen signature types open PodActivity, whose result returns through
	 * onActivityResult. Other types show a picker listing the signature, stamp and mailbox bits
	 * that are present, so FIRMA|BUZON shows two choices, and the choice continues in
	 * procesaPostPod with no POD data.
	 */
	protected void lanzarPantallaPod(String pHora, Record pOpcion, int pPod, int pPodTipo) {
		if ((pPodTipo & (RouteApplication.OPT_POD_TIPO_FOTO | RouteApplication.OPT_POD_TIPO_FIRMA_PANTALLA)) != 0) {
			Intent lIntent = new Intent(this, PodActivity.class);
			lIntent.putExtra("hora", pHora);
			lIntent.putExtra("accion", (Parcelable)pOpcion);
			lIntent.putExtra("pod_tipo", pPodTipo);
			lIntent.putExtra("pod_obligatorio", pPod == RouteApplication.OPT_POD_OBLIGATORIO);
			startActivityForResult(lIntent, RouteApplication.ACTIVITY_POD);
		}
		else {
			final String pHora2 = pHora;
			final Record pOpcion2 = pOpcion;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Indica el tipo de POD");
			List<PodItem> lOpciones = new ArrayList<PodItem>();
			if ((pPodTipo & RouteApplication.OPT_POD_TIPO_FIRMA) != 0) {
				lOpciones.add(new PodItem(RouteApplication.OPT_POD_TIPO_FIRMA, "Firma"));
			}
			if ((pPodTipo & RouteApplication.OPT_POD_TIPO_SELLO) != 0) {
				lOpciones.add(new PodItem(RouteApplication.OPT_POD_TIPO_SELLO, "Sello"));
			}
			if ((pPodTipo & RouteApplication.OPT_POD_TIPO_BUZON) != 0) {
				lOpciones.add(new PodItem(RouteApplication.OPT_POD_TIPO_BUZON, "Buzón"));
			}
			ArrayAdapter<PodItem> modeAdapter = new ArrayAdapter<PodItem>(this, android.R.layout.select_dialog_item, lOpciones);
			final List<PodItem> lOpciones2 = lOpciones;
			builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    try {
						PodItem lPair = lOpciones2.get(which);
						int lPodTipo = lPair.getValue();
						procesaPostPod(pHora2, pOpcion2, lPodTipo, null);
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			AlertDialog lDialog = builder.create();
			lDialog.show();
		}
	}

	/**
	 * Also reached from procesaAccion for action "LD", with a null view.
	 */
	public void onLlamarClick(View view) {
		llamar();
	}
	
	@Override
	protected void llamar() {
		if (mHayConcertados){
			RouteApplication.getAlertDialog(this, "Entregas concertadas", "No puedes llamar al destinatario, hay entregas concertadas para otra fecha", null).show();
		}
		else if(mTelefonos.size() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final List<String> telefonos = mTelefonos;
			int lIntentos = mApplication.llamadasNumeroIntentos(telefonos);
			String lLlamadaMensaje = "Teléfonos de contacto";
			if (lIntentos > 0) {
				String lUltimaLlamadaHora = mApplication.llamadasUltimoIntento(telefonos).substring(11, 16);
				if (lIntentos == 1) {
					lLlamadaMensaje += "\n(1 intento, " + lUltimaLlamadaHora + ")";
				}
				else {
					lLlamadaMensaje += "\n(" + lIntentos + " intentos, último " + lUltimaLlamadaHora + ")";
				}
			}
			builder.setTitle(lLlamadaMensaje);
			ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, telefonos);
			builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String lTelefono = mTelefonos.get(which);
					llamarTelefono(lTelefono);
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	protected void haContactadoSi(Context context, String pHora, String pTelefono) throws Throwable {
		// Loads the follow-up menu for a call where the recipient was reached.
		haContactadoMenu(context, RouteApplication.MNU_ENTREGA_SI_CONTACTADO);
	}

	@Override
	protected void haContactadoNo(Context context, String pHora, String pTelefono) throws Throwable {
		// Loads the follow-up menu for a call where the recipient was not reached.
		haContactadoMenu(context, RouteApplication.MNU_ENTREGA_NO_CONTACTADO);
	}
	
	/**
	 * POD and extra-data results resume the flow with the state carried in the returned extras; a
	 * cancel ends this screen only when it was started with an action. The location-settings
	 * result is only logged, so the user has to send the action again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case RouteApplication.ACTIVITY_POD: {
				if (resultCode == RESULT_OK) {
					try {
						String lHora = data.getStringExtra("hora");
						int lPodTipo = data.getIntExtra("pod_tipo", 0);
						byte[] lPodData = data.getByteArrayExtra("pod_data");
						Record lOpcion = data.getParcelableExtra("accion");
						procesaPostPod(lHora, lOpcion, lPodTipo, lPodData);
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				}
				else if (resultCode == RESULT_CANCELED && Util.isNotEmpty(mAccion)) {
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
			break;
			case RouteApplication.ACTIVITY_DATOS_ADICIONALES: {
				if (resultCode == RESULT_OK) {
					try {
						String lHora = data.getStringExtra("hora");
						String lContacto = data.getStringExtra("contacto");
						String lDni = data.getStringExtra("dni");
						String lMotivo = data.getStringExtra("motivo");
						String lDireccion = data.getStringExtra("direccion");
						String lPostal = data.getStringExtra("postal");
						String lPoblacion = data.getStringExtra("poblacion");
						String lFechaConcertada = data.getStringExtra("fecha_concertada");
						String lHorarioConcertadoInicio = data.getStringExtra("horario_concertado_inicio");
						String lHorarioConcertadoFin = data.getStringExtra("horario_concertado_fin");
						String lObservaciones = data.getStringExtra("observaciones");
						int lPodTipo = data.getIntExtra("pod_tipo", 0);
						byte[] lPodData = data.getByteArrayExtra("pod_data");
						Record lOpcion = data.getParcelableExtra("accion");
						if (Util.isNotEmpty(lDni)) {
							// The DNI is appended to the contact name, so contact "RECEPCION" with
							// dni "1234" gives "RECEPCION 1234".
							lContacto = lContacto + " " + lDni;
							lContacto = lContacto.trim();
						}
						lanzarAccion(lHora, lOpcion, lContacto, lPodTipo, lPodData, lFechaConcertada, lHorarioConcertadoInicio, lHorarioConcertadoFin, lMotivo, lDireccion, lPostal, lPoblacion, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), lObservaciones);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				else if (resultCode == RESULT_CANCELED && Util.isNotEmpty(mAccion)) {
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
			break;
			case RouteApplication.ACTIVITY_LOCATION_SETTINGS: {
				boolean lLocalizacionActiva = mApplication.localizacionCheck(); 
				if (lLocalizacionActiva) {
					Logs.add(Logs.DEBUG, "BuscarEntregarActivity.onActivityResult", "ubicacion activada");
				}
				else {
					Logs.add(Logs.DEBUG, "BuscarEntregarActivity.onActivityResult", "ubicacion no activada");
				}
			}
			break;
		}
	}

	/**
	 * Runs after a POD is chosen or captured. Contact needs are looked up again for the chosen POD
	 * type, so a type can add a contact requirement. The horario flag is not part of this check,
	 * unlike in procesarAccionSegunTipo.
	 */
	public void procesaPostPod(String pHora, Record pOpcion, int pPodTipo, byte[] pPodData) throws Throwable {
		int lMotivo = pOpcion.getAsInteger("motivo");
		int lContacto = pOpcion.getAsInteger("contacto");
		int lDireccion = pOpcion.getAsInteger("direccion");
		int lConcertar = pOpcion.getAsInteger("concertar");
		int lObservaciones = pOpcion.getAsInteger("observaciones");

		Record lOpcionContacto = mApplication.getAccionContacto(pOpcion, pPodTipo);
		if (Util.isNotEmpty(lOpcionContacto)) {
			lContacto = lOpcionContacto.getAsInteger("contacto");
		}
		boolean lLanzarPantallaAdicional;
		if (lMotivo == 0 && lContacto == 0 && lDireccion == 0 && lConcertar == 0 && lObservaciones == 0) {
			lLanzarPantallaAdicional = false;
		}
		else {
			lLanzarPantallaAdicional = true;
		}
		if ( lLanzarPantallaAdicional ) {
			lanzarPantallaDatosAdicionales(pHora, pOpcion, lOpcionContacto, pPodTipo, pPodData);
		}
		else {
			lanzarAccion(pHora, pOpcion, null, pPodTipo, pPodData, null, null, null, null, null, null, null, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null);
		}
	}

	/**
	 * Records a call-end row "LF" with the ring and conversation durations, localizacion 1 and no
	 * confirmation, then sends pending data.
	 */
	@Override
	public void insertaAccionLlamadaFin(String pHora, String pTelefono,	int pLlamadaSegundos, boolean pHaContactado, int pConversacionSegundos) {
		try {
			insertaRegistroAccionEntrega(pHora, "LF", null, 0, null, null, true, pHaContactado, false, null, null, null, 0, pTelefono, pLlamadaSegundos, 0, 1, null, null, null, null, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null, null, pConversacionSegundos);
			mApplication.enviarDatos();
		}
		catch (Throwable e) {
			Logs.add(Logs.ERROR, "EntregaActivity.insertaLlamada", null, e);
		}
	}

	/**
	 * Records a call-start row "LI" without durations; nothing is sent until a later action or
	 * call end.
	 */
	@Override
	public void insertaAccionLlamadaInicio(String pHora, String pTelefono) {
		try {
			insertaRegistroAccionEntrega(pHora, "LI", null, 0, null, null, false, false, false, null, null, null, 0, pTelefono, 0, 0, 1, null, null, null, null, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null, null, 0);
		}
		catch (Throwable e) {
			Logs.add(Logs.ERROR, "EntregaActivity.insertaLlamada", null, e);
		}
	}

	/**
	 * Writes the action, sends it, opens one RecogidaActivity per pickup number returned, then
	 * closes with RESULT_OK. Any Throwable is logged and wrapped in an Exception.
	 */
	public void insertaAccionEntrega(String pHora, String pCodigo, String pCodigoDescripcion, int pPodTipo, byte[] pPodData, String pComentario, boolean pHaLlamado, boolean pHaContactado, boolean pHaConcertado, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, int pConfirmar, int pHaResuelto, int pLocalizacion, String pMotivo, String pDireccion, String pPostal, String pPoblacion, boolean pAceptaLocalizacion, String pObservaciones, String pConcertarOpcion) throws Exception {
		try {
			List<String> recogidas = insertaRegistroAccionEntrega(pHora, pCodigo, pCodigoDescripcion, pPodTipo, pPodData, pComentario, pHaLlamado, pHaContactado, pHaConcertado, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, pConfirmar, null, 0, pHaResuelto, pLocalizacion, pMotivo, pDireccion, pPostal, pPoblacion, pAceptaLocalizacion, pObservaciones, pConcertarOpcion, 0);
			mApplication.enviarDatos();
			for (String recogida : recogidas) {
				Intent intent = new Intent(this, RecogidaActivity.class);
				intent.putExtra("numero", recogida);
				startActivity(intent);
			}
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.confirmaEntregas", null, e);
			throw new Exception(e);
		}
	}

	/**
	 * Throws if the list is empty. Otherwise it inserts one action row, then for each listed entry
	 * a reference row tied to that action's _id, and updates the entry according to pConfirmar. It
	 * returns the pickup numbers of entries whose state was changed and closes the database in
	 * finally.
	 */
	public List<String> insertaRegistroAccionEntrega(String pHora, String pCodigo, String pCodigoDescripcion, int pPodTipo, byte[] pPodData, String pComentario, boolean pHaLlamado, boolean pHaContactado, boolean pHaConcertado, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, int pConfirmar, String pTelefono, int pLlamadaSegundos, int pHaResuelto, int pLocalizacion, String pMotivo, String pDireccion, String pPostal, String pPoblacion, boolean pAceptaLocalizacion, String pObservaciones, String pConcertarOpcion, int pConversacionSegundos) throws Throwable {
		SQLiteDatabase lDatabase = null;
		try {
			if (mEntregas.size() == 0) {
				Logs.add(Logs.DEBUG, "BuscarEntregarActivity.insertarAccionEntrega", "entregas.size=0");
				throw new Exception("entregas.size=0");
			}
			else {
				lDatabase = mApplication.getDataset().getWritableDatabase();
				List<String> recogidas = new ArrayList<String>();
				Record lAccionEntregaRecord = new Record();
				lAccionEntregaRecord.put("centro", mApplication.mSesion.usuario.centro);
				lAccionEntregaRecord.put("conductor", mApplication.mSesion.usuario.codigo);
				lAccionEntregaRecord.put("hora", pHora);
				lAccionEntregaRecord.put("estado", pCodigo);
				lAccionEntregaRecord.put("comentario", pComentario);
				// POD type and image are stored only when a POD type was given.
				if (pPodTipo != 0) {
					lAccionEntregaRecord.put("pod_tipo", pPodTipo);
					lAccionEntregaRecord.put("pod", pPodData);
				}
				lAccionEntregaRecord.put("llamado", pHaLlamado);
				lAccionEntregaRecord.put("contactado", pHaContactado);
				lAccionEntregaRecord.put("concertado", pHaConcertado);
				if (Util.isNotEmpty(pFechaConcertada)) {
					lAccionEntregaRecord.put("fecha_concertada", pFechaConcertada);
				}
				if(Util.isNotEmpty(pHorarioConcertadoInicio) && Util.isNotEmpty(pHorarioConcertadoFin)) {
					lAccionEntregaRecord.put("horario_concertado_inicio", pHorarioConcertadoInicio);
					lAccionEntregaRecord.put("horario_concertado_fin", pHorarioConcertadoFin);
				}
				lAccionEntregaRecord.put("resuelto", false);
				// Resolved when pHaResuelto is at least OPT_HA_RESUELTO_SI, or when it is
				// OPT_HA_RESUELTO_CONCERTADO_HOY and no date was agreed.
				if (pHaResuelto >= RouteApplication.OPT_HA_RESUELTO_SI) {
					lAccionEntregaRecord.put("resuelto", true);
				}
				if (pHaResuelto == RouteApplication.OPT_HA_RESUELTO_CONCERTADO_HOY && Util.isEmpty(pFechaConcertada)) {
					lAccionEntregaRecord.put("resuelto", true);
				}
				lAccionEntregaRecord.put("telefono", pTelefono);
				// Durations are stored only for call records.
				if (pHaLlamado) {
					lAccionEntregaRecord.put("llamada_segundos", pLlamadaSegundos);
					lAccionEntregaRecord.put("llamada_conversacion_segundos", pConversacionSegundos);
				}
				lAccionEntregaRecord.put("motivo", pMotivo);
				lAccionEntregaRecord.put("direccion", pDireccion);
				lAccionEntregaRecord.put("postal", pPostal);
				lAccionEntregaRecord.put("poblacion", pPoblacion);
				lAccionEntregaRecord.put("observaciones", pObservaciones);
				// Coordinates are added only when location was accepted, the action asks for it
				// and a last-known fix exists; the provider is stored as "G" for GPS and "N"
				// otherwise.
				if (pAceptaLocalizacion) {
					if (pLocalizacion != 0) {
						Location lLocation = mApplication.getLocationLastKnown();
						if (Util.isNotEmpty(lLocation)) {
							lAccionEntregaRecord.put("latitud", lLocation.getLatitude());
							lAccionEntregaRecord.put("longitud", lLocation.getLongitude());
							lAccionEntregaRecord.put("precision", lLocation.getAccuracy());
							lAccionEntregaRecord.put("localizacion_hora", Fecha.Long2Str(lLocation.getTime()));
							lAccionEntregaRecord.put("localizacion_proveedor", (LocationManager.GPS_PROVIDER.equals(lLocation.getProvider())) ? "G" : "N");
						}
					}
				}
				mApplication.getDataset().getTablaAccionesEntregas().insert(lDatabase, lAccionEntregaRecord);
				// Holds the _id assigned to the action row just inserted; every reference row
				// points to it.
				long lEntregaId = lAccionEntregaRecord.getAsLong("_id");

				for (Record lEntrega : mEntregas ) { 
					Record accionEntregaReferenciaRecord = new Record();
					accionEntregaReferenciaRecord.put("accion_entrega_id", lEntregaId);
					accionEntregaReferenciaRecord.put("red", lEntrega.get("red"));
					accionEntregaReferenciaRecord.put("referencia", lEntrega.get("referencia"));
					accionEntregaReferenciaRecord.put("fecha", lEntrega.get("fecha"));
					mApplication.getDataset().getTablaAccionesEntregasReferencias().insert(lDatabase, accionEntregaReferenciaRecord);
					// A time window agreed without a date replaces the entry's own window, which
					// getFranjaHoraria reads.
					if(pConfirmar == RouteApplication.OPT_CONFIRMAR_NO) {
						if (Util.isEmpty(pFechaConcertada) && Util.isNotEmpty(pHorarioConcertadoInicio) && Util.isNotEmpty(pHorarioConcertadoFin)) {
							lEntrega.put("horario_inicio", pHorarioConcertadoInicio);
							lEntrega.put("horario_fin", pHorarioConcertadoFin);
							mApplication.getDataset().getTablaEntregas().update(lDatabase, lEntrega);
						}
					}
					if (pConfirmar >= RouteApplication.OPT_CONFIRMAR_SI) {
						lEntrega.put("estado", pCodigo);
						lEntrega.put("estado_descripcion", pCodigoDescripcion);
						mApplication.getDataset().getTablaEntregas().update(lDatabase, lEntrega);
						String recogida = EntregasDao.getR_recogida(lEntrega);
						if (null != recogida && Util.isNotEmpty(recogida)) {
							recogidas.add(recogida);
						}
					}
					// With a date, the entry takes the new state; without one, the concertar
					// option is stored, and "direccion" adds a text such as "NUEVA DIRECCION: C/
					// Mayor 1, 28001 MADRID".
					if (pConfirmar == RouteApplication.OPT_CONFIRMAR_NO_CONCERTADO_HOY) {
						if (Util.isNotEmpty(pFechaConcertada)) {
							lEntrega.put("estado", pCodigo);
							lEntrega.put("estado_descripcion", pCodigoDescripcion);
							mApplication.getDataset().getTablaEntregas().update(lDatabase, lEntrega);
							String recogida = EntregasDao.getR_recogida(lEntrega);
							if (null != recogida && Util.isNotEmpty(recogida)) {
								recogidas.add(recogida);
							}
						}
						else {
							lEntrega.put("concertar_opcion", pConcertarOpcion);
							if("direccion".equals(pConcertarOpcion)) {
								String lNuevaDireccion = "NUEVA DIRECCION: " + pDireccion + ", " + pPostal + " " + pPoblacion;
								lEntrega.put("concertar_mensaje", lNuevaDireccion);
							}
							mApplication.getDataset().getTablaEntregas().update(lDatabase, lEntrega);
						}
					}
				}
				return recogidas;
			}
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.insertarAccionEntrega", null, e);
			throw e;
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.entregar_item, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
		boolean lOk;
		if (item.getItemId() == R.id.entregar_item_mnu_borrar) {
			// The menu info id is passed to borrarEntrega, which uses it as a position in the
			// adapter.
			borrarEntrega((int) info.id);
			lOk = true;
		}
		else {
			lOk = super.onContextItemSelected(item);
		}
		return lOk;
	}
	
	/**
	 * Removes the entry from the list and recomputes totals, phones and the action menu.
	 */
	public void borrarEntrega(int pId) {
		try {
			Record lRecord = mEntregarAdapter.getItem(pId);
			mEntregarAdapter.remove(lRecord);
			configuraSegunDatos();
		}
		catch (Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.borrarEntrega", null, e);
		}
	}
	
	/**
	 * When the action requires calling and phone numbers exist, it is refused until at least one
	 * call attempt was made. For the two obligatory modes, every number must also have a
	 * qualifying call, so with two numbers and only one called the incidence is refused. With no
	 * phone numbers the checks are skipped.
	 */
	protected void procesarPreLlamadas(String pHora, Record pOpcion) throws Throwable {
		int lLlamar = pOpcion.getAsInteger("llamar");
		String lDescripcion = pOpcion.getAsString("descripcion");
		if (lLlamar != RouteApplication.OPT_LLAMAR_NONE && mTelefonos.size() != 0) {
			int lIntentos = mApplication.llamadasNumeroIntentos(mTelefonos);
			if ( lIntentos == 0 ) {
				RouteApplication.getAlertDialog(this, lDescripcion, "No puedes indicar esta incidencia si no has contactado con el destinatario previamente", null).show();
			}
			else {
				if (lLlamar == RouteApplication.OPT_LLAMAR_OBLIGATORIO_TODOS || lLlamar == RouteApplication.OPT_LLAMAR_OBLIGATORIO) {
					List<String> lPendientes = mApplication.llamadasPendientes(mTelefonos);
					if( lPendientes.size() > 0 ) {
						RouteApplication.getAlertDialog(this, lDescripcion, "No puedes indicar la incidencia, no has llamado a todos los teléfonos de contacto (intento mínimo " + mApplication.mSesion.mLlamadaMinimo + " s.)", null).show();
						return;
					}
				}
				procesarPreLocalizacion(pHora, pOpcion);
			}
		}
		else {
			procesarPreLocalizacion(pHora, pOpcion);
		}
	}
	
	/**
	 * When the action wants a location and the session enables it, an active location service lets
	 * the action continue with the session's acceptance. If location is off, the action continues
	 * anyway unless location is obligatory, in which case a dialog offers the system settings. In
	 * every other case the action continues with location disabled, so no coordinates are stored.
	 */
	protected void procesarPreLocalizacion(String pHora, Record pOpcion) throws Throwable {
		int lLocalizacion = pOpcion.getAsInteger("localizacion");
		if (lLocalizacion != 0 && mApplication.mSesion.mAccionesLocalizacionActivar) {
			boolean lLocalizacionActiva = mApplication.localizacionCheck();
			if (lLocalizacionActiva) {
				procesarAccion(pHora, pOpcion, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada));
			}
			else {
				if (!mApplication.mSesion.mAccionesLocalizacionObligatorio) {
					procesarAccion(pHora, pOpcion, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada));
				}
				else {
					AlertDialog.Builder lDialog = new AlertDialog.Builder(this);
					lDialog.setTitle("Ubicación");
					lDialog.setMessage("Debes activar los servicios de ubicación para poder indicar esta incidencia");
					lDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent lIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(lIntent, RouteApplication.ACTIVITY_LOCATION_SETTINGS);
						}
					});
					lDialog.setNegativeButton("No aceptar", null);
					lDialog.show();
				}
			}
		}
		else {
			procesarAccion(pHora, pOpcion, false);
		}
	}
	
	/**
	 * Reacts to any call-log change while the screen exists and closes the cursor in finally.
	 */
	class BuscarEntregarCallLogObserver extends ContentObserver {
		private Context mContext;
		public BuscarEntregarCallLogObserver(Handler handler, Context pContext) {
			super(handler);
			mContext = pContext;
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Cursor lCallLogCursor = null;
			try {
				// Only the newest call-log row is examined; it must be outgoing and its number
				// must match the call in progress (mLlamada) or the session extension, otherwise
				// nothing happens.
				lCallLogCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
				if (lCallLogCursor != null && lCallLogCursor.moveToFirst()) {
					int lCallLogTipo= Integer.parseInt(lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.TYPE)));
					if( lCallLogTipo == CallLog.Calls.OUTGOING_TYPE ) {
						String lCallLogNumero = lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.NUMBER));
						int lCallLogDuracion = lCallLogCursor.getInt(lCallLogCursor.getColumnIndex(CallLog.Calls.DURATION));
						if (Util.isNotEmpty(mLlamada)) {
							String lLlamadaTelefono = mLlamada.getAsString("telefono");
							if (lCallLogNumero.equals(lLlamadaTelefono) || lCallLogNumero.equals(mApplication.mSesion.mTelefonoExtension)) {
								Fecha lHora = new Fecha();
								// The logged duration is stored as conversation time before
								// llamadaFin closes the call record. If the current activity is a
								// FichaBaseActivity the contact prompt is shown; otherwise a
								// call-end row is written with contactado false.
								mLlamada.put("llamada_conversacion_segundos", lCallLogDuracion);
								mApplication.llamadaFin(mLlamada, lHora);
								int lLlamadaSegundos = mLlamada.getAsInteger("llamada_segundos");
								if (mApplication.mActivityActual instanceof FichaBaseActivity) {
									haContactado(mContext, lHora.getDateYYYY_MM_SSHH_NN_SS(), lLlamadaTelefono, lLlamadaSegundos, lCallLogDuracion);
								}
								else {
									insertaAccionLlamadaFin(lHora.getDateYYYY_MM_SSHH_NN_SS(), lLlamadaTelefono, lLlamadaSegundos, false, 0);
								}
							}
						}
					} 
				}
			} catch (Throwable e) {
				Logs.add(Logs.ERROR, "FicheBaseActivity.CallLogObserver.onChange", null, e);
			} finally {
				if (lCallLogCursor != null) {
					lCallLogCursor.close();
				}
			}
		}
	}
}

/*
 * Collects one or more deliveries and records a single action against all of them. Deliveries come
 * from an intent reference, from scanner reads (a matching barcode row, or a placeholder delivery
 * created for an unknown read), or from the list screen. Every change to the list goes through
 * configuraSegunDatos, which recomputes totals, phones and flags into fields and reloads the
 * actions spinner from them. Sending runs a chain of checks (call attempts, location, time window,
 * warnings, proof of delivery, extra data screens), some of which open dialogs or other activities
 * and continue in their callbacks or in onActivityResult. The chain ends in
 * insertaRegistroAccionEntrega, which writes the rows, and the screen then finishes. A call-log
 * observer is registered in onCreate and unregistered in onDestroy.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CallLog;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrito.mobile.dao.EntregasDao;
import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.lib.scanner.IBarcodeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BuscarEntregar2Activity extends FichaBaseActivity {
	/**
	 * Bundle key under which onSaveInstanceState stores the delivery list and from which
	 * onRestoreInstanceState reads it back.
	 */
	static final public String SAVE_ENTREGAS = "entregas";

	/**
	 * Intent extras read in onCreate: the reference and network used to look up a first delivery,
	 * and an action record to run straight away.
	 */
	public static final String EXTRA_REFERENCIA = "referencia";
	public static final String EXTRA_RED = "red";
	static final public String EXTRA_ACCION = "accion";
	/**
	 * Has the same text as EXTRA_ACCION, but it is used only in the saved-state bundle, never in
	 * the intent.
	 */
	static final public String SAVE_ACCION = "accion";

	/**
	 * Watches the call log so the end of an outgoing call can be recorded. It is created and
	 * registered in onCreate and must be unregistered in onDestroy so it does not outlive the
	 * activity.
	 */
	protected BuscarEntregarCallLogObserver mBuscarEntregarActivityObserver;

	/**
	 * Action passed in the intent. When it is set, cancelling the POD screen or the
	 * additional-data screen also finishes this screen with RESULT_CANCELED.
	 */
	protected Record mAccion = null;
	/**
	 * Backing list of the actions spinner adapter, which cargaAcciones clears and refills after
	 * every data change.
	 */
	List<Record> mAcciones = new ArrayList<Record>();
	/**
	 * Deliveries the action will apply to. The code adds and removes through mEntregarAdapter and
	 * then reads this list, so it relies on the adapter being built over this same list.
	 */
	ArrayList<Record> mEntregas = new ArrayList<Record>();

	/**
	 * The fields from here to mNoEnPunto are aggregates written only by configuraSegunDatos. They
	 * go stale until it runs again after the list changes.
	 */
	boolean mHayDesconocidos;
	boolean mHayConcertados;
	int mBultosTotal;
	/**
	 * Smallest package count among deliveries that have at least one package. It stays
	 * Integer.MAX_VALUE when no delivery has one.
	 */
	int mBultosMinimo;
	int mEntregasTotal;
	double mCobrarTotal;
	/**
	 * Bitwise OR of every delivery's pod_tipo. Entrega actions AND their own POD type with it.
	 */
	int mPodTipo;
	int mEntregaTipo;
	/**
	 * Bitwise OR of every delivery's ocultar. Actions whose ocultar shares any bit with it are
	 * left out of the spinner.
	 */
	int mOcultar;
	boolean mEsValija;
	/**
	 * Point counters from configuraSegunDatos. A value of mEnPunto above zero makes cargaAcciones
	 * load the point menu.
	 */
	int mEnPunto;
	int mNoEnPunto;

	/**
	 * Fragment that shows the full card when the list holds exactly one delivery.
	 */
	EntregaFichaFragment mFragment;

	ScrollView svEntrega;
	TextView txtTotalBultos;
	TextView txtTotalCobrar;
	TextView txtTotalExpediciones;
	ListView listView;
	ImageButton btnLlamar;
	ImageButton btnEnviar;
	TextView lblBtCheck;
	Spinner spnAcciones;
	AccionesAdapter mAccionesAdapter;
	EntregasAdapter mEntregarAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras;

		// The saved bundle carries Record parcelables, so it is given this class's loader before
		// the superclass reads it.
		if(Util.isNotEmpty(savedInstanceState))
			savedInstanceState.setClassLoader(getClass().getClassLoader());
		super.onCreate(savedInstanceState);
		try {

			// The layout must be set and the views bound before any data load, because the loading
			// methods add to the adapters and write to the views.
			setContentView(R.layout.buscar_entregar2);

			// Establecemos vistas y adaptadores
			establecerVistas();

			// Recuperamos los datos
			extras = getIntent().getExtras();
			// Without extras, only the empty-state configuration runs, which still loads the
			// actions menu.
			if(Util.isNotEmpty(extras)) {
				String lReferencia = extras.getString(EXTRA_REFERENCIA);
				// The network defaults to 0 when the extra is absent.
				int lRed = extras.getInt(EXTRA_RED, 0);
				if(Util.isNotEmpty(lReferencia))
					buscaEntregaPorReferencia(lRed, lReferencia);
				// The action record can be present without a reference. In that case it runs over
				// whatever list the lookup left, and procesaAccion ignores it when the list is
				// empty.
				mAccion = (Record)extras.getParcelable(EXTRA_ACCION);

				// Mostramos los datos
				configuraSegunDatos();

				// Si hay acción la procesamos
				if(Util.isNotEmpty(mAccion) && savedInstanceState == null) {
					Fecha lHora = new Fecha();
					procesaAccion(lHora.getDateYYYY_MM_SSHH_NN_SS(), mAccion);
				}
			} else
				configuraSegunDatos();
		} catch(Throwable e) {
			// Any failure while loading is only logged. The activity stays open and the observer
			// below is still registered.
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.onCreate", null, e);
		} // try

		// The Handler is created on the thread running onCreate, so onChange is delivered on the
		// UI thread. Registration is for the call-log URI and every URI below it.
		mBuscarEntregarActivityObserver = new BuscarEntregarCallLogObserver(new Handler(), BuscarEntregar2Activity.this);
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mBuscarEntregarActivityObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// A failure to unregister is ignored so that destruction always completes.
			getContentResolver().unregisterContentObserver(mBuscarEntregarActivityObserver);
		} catch(Throwable e) {
		}
	}

	@Override
	public void onScannerActivate(boolean pEsManual) {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		try {
			// If the bundle were null, the put below would throw, and the catch would only log it.
			if(Util.isNotEmpty(savedInstance))
				savedInstance.setClassLoader(getClass().getClassLoader());

			// Guardamos las entregas y la accion
			savedInstance.putParcelableArrayList(SAVE_ENTREGAS, mEntregas);
			savedInstance.putParcelable(SAVE_ACCION, mAccion);
		} catch(Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.onSaveInstanceState", null, e);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
		try {

			// Recuperamos los datos guardados
			mEntregas = savedInstance.getParcelableArrayList(SAVE_ENTREGAS);
			mEntregarAdapter.addAll(mEntregas);

			// Ajustamos controles y visualizamos datos
			configuraSegunDatos();

			// Assignamos la accion
			mAccion = (Record)savedInstance.getParcelable(SAVE_ACCION);
		} catch(Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.onRestoreInstanceState", null, e);
		} // try
	}

	/**
	 * Binds views and creates both adapters. onCreate calls it before any lookup, because lookups
	 * add through mEntregarAdapter.
	 */
	protected void establecerVistas() {

		// Recuperamos la vista del fragmento
		mFragment = (EntregaFichaFragment)getSupportFragmentManager().findFragmentById(R.id.entrega_fragment);

		// Establecemos vistas
		btnEnviar = (ImageButton)findViewById(R.id.entregar_btn_enviar);
		btnLlamar = (ImageButton)findViewById(R.id.entregar_btn_llamar);
		lblBtCheck = (TextView)findViewById(R.id.entregar_lbl_bt);
		// Hands the label to the base class, which is responsible for the scanner status text.
		setBtCheckView(lblBtCheck);
		txtTotalCobrar = (TextView)findViewById(R.id.entregar_edit_total_cobrar);
		txtTotalExpediciones = (TextView)findViewById(R.id.entregar_edit_expediciones);
		txtTotalBultos = (TextView)findViewById(R.id.entregar_edit_bultos);
		spnAcciones = (Spinner)findViewById(R.id.entregar_spn_acciones);
		// The spinner adapter wraps mAcciones, which cargaAcciones repopulates.
		mAccionesAdapter = new AccionesAdapter(this, android.R.layout.simple_spinner_item, mAcciones);
		mAccionesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnAcciones.setAdapter(mAccionesAdapter);
		// Selecting an action calls configuraSegunAccion, which does nothing here, so it works
		// only as an override point.
		spnAcciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				configuraSegunAccion();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		listView = (ListView)findViewById(R.id.entregar_lst_items);
		// List items use the route item layout. Long-pressing one opens the delete menu registered
		// below.
		mEntregarAdapter = new EntregasAdapter(this, R.layout.ruta_item, mEntregas);
		listView.setAdapter(mEntregarAdapter);
		svEntrega = (ScrollView)findViewById(R.id.entrega_scv_datos);
		registerForContextMenu(listView);
	} // establecerVistas

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Cargamos el menu
		getMenuInflater().inflate(R.menu.buscar_entregar2, menu);
		return true;
	} // onCreateOptionsMenu

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Scanner menu entries are shown or hidden on each preparation, according to which scanner
		// modes the base class reports as enabled.
		menu.findItem(R.id.buscar_entregar2_mnu_scanner_zxing).setVisible(isScannerZxingEnabled());
		menu.findItem(R.id.buscar_entregar2_mnu_scanner_keyboard).setVisible(isScannerKeyboardEnabled());
		return true;
	} // onPrepareOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection is reported as handled, even ids this method does not recognise.
		super.onOptionsItemSelected(item);

		// Tratamos la opcion del menu pulsada
		int itemId = item.getItemId();
		if(itemId == R.id.buscar_entregar2_mnu_scanner_keyboard) {
			readKeyboard();
		} else if(itemId == R.id.buscar_entregar2_mnu_scanner_zxing) {
			readZxing();
		}
		return true;
	} // onOptionsItemSelected

	@SuppressLint("DefaultLocale")
	@Override
	public void onDataRead(IBarcodeScanner pScanner, String pData) {
		super.onDataRead(pScanner, pData);
		// Reads are trimmed and upper-cased before the regex checks, so a read such as " abc123 "
		// is handled as "ABC123".
		String lLectura = pData.trim().toUpperCase();

		// Incorporamos la lectura
		anyadirLectura(lLectura);
	} // onDataRead



	/**
	 * Adds the delivery behind a scanned read, or creates a placeholder when the read is unknown,
	 * and then refreshes everything. The database is closed in finally, so this also happens when
	 * the lookup throws.
	 */
	protected void anyadirLectura(String pLectura) {

		// Variables
		SQLiteDatabase lDatabase = null;

		// Excepcion
		try {
			lDatabase = mApplication.getDataset().getWritableDatabase();
			// String.matches requires the whole read to match. A read that matches the session
			// barcode pattern is dropped here. Otherwise it is processed only if it matches the
			// read pattern, and any other read is silently ignored.
			if(!pLectura.matches(mApplication.mSesion.mBarcodeRegex)) {
				if(pLectura.matches(mApplication.mSesion.mLecturaRegex)) {
					// A placeholder is created only when no barcode row exists for the read at
					// all.
					if(!buscaPorLectura(lDatabase, pLectura))
						envioDesconocido(lDatabase, pLectura);
					configuraSegunDatos();
				}
			}
		} catch(Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.anyadirLectura", "lectura=" + pLectura, e);
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	} // anyadirLectura

	/**
	 * Resolves a read through the chain barcode row, package, delivery. It returns true as soon as
	 * the barcode row exists, even when the package or delivery is missing, already listed or
	 * excluded. It returns false only when there is no barcode row, which tells anyadirLectura to
	 * create a placeholder.
	 */
	protected Boolean buscaPorLectura(SQLiteDatabase pDatabase, String pLectura) throws Exception {
		Boolean lResultado = false;

		// Buscamos el paquete y el bulto por la lectura
		Record lBarcodeRecord = mApplication.getDataset().getTablaBarcodes().SelectByLectura(pDatabase, pLectura);
		if(Util.isNotEmpty(lBarcodeRecord)) {
			long bultoId = lBarcodeRecord.getAsLong("bulto_id");
			Record bultoRecord = mApplication.getDataset().getTablaBultos().selectById(pDatabase, bultoId);
			if(Util.isNotEmpty(bultoRecord)) {
				long lEntregaId = bultoRecord.getAsLong("entrega_id");

				// Comprobamos si ya esta presente en la lista de entregas
				Boolean lEncontrado = false;
				// A linear scan over the whole list by _id keeps the same delivery from being
				// added twice when several of its packages are scanned.
				for(Record entrega : mEntregas) {
					long _entregaId = entrega.getAsLong("_id");
					if(lEntregaId == _entregaId)
						lEncontrado = true;
				}
				if(!lEncontrado) {
					Record lEntregaRecord = mApplication.getDataset().getTablaEntregas().selectById(pDatabase, lEntregaId);
					if(Util.isNotEmpty(lEntregaRecord)) {
						String lConcertarOpcion = lEntregaRecord.getAsString("concertar_opcion");

						// Deliveries whose concertar_opcion is "pendiente" or "fecha" are never
						// added by scanning. A null option passes, because equals is called on the
						// literal.
						if (!"pendiente".equals(lConcertarOpcion) && !"fecha".equals(lConcertarOpcion)){

							// Marks each package of the delivery as unread, except the scanned
							// one, whose _id equals bultoId. These flags are set only on the
							// records returned by this query.
							List<Record> bultos = mApplication.getDataset().getTablaBultos().SelectByEntregaId(pDatabase, lEntregaId);
							if(Util.isNotEmpty(bultos))
								for(Record bulto : bultos) {
									long _bultoId = bulto.getAsLong("_id");
									bulto.put("leido", false);
									if (bultoId == _bultoId)
										bulto.put("leido", true);
								} // for
							mEntregarAdapter.add(lEntregaRecord);
						}

					}
				}
			}

			// Indicamos que la lectura es conocida
			lResultado = true;
		}
		return lResultado;
	}

	/**
	 * Builds a placeholder delivery for an unknown read. Network -1, reference "NEW" plus the
	 * read, label "DESC " plus the read, one package, nothing to collect and cargado false, so
	 * configuraSegunDatos counts it as unknown. For the read "ABC123" the reference is
	 * "NEWABC123".
	 */
	protected void envioDesconocido(SQLiteDatabase pDatabase, String pLectura) throws Exception {

		// Entrega desconocido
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
		lEntregaRow.put("punto_id",  0);
		lEntregaRow.put("ocultar", 0);

		try {
			// The package and barcode rows are linked through the _id values that insert stores
			// back into the records, so the three inserts must run in this order.
			mApplication.getDataset().getTablaEntregas().insert(pDatabase, lEntregaRow);

			// Bulto desconocido
			Record lBultoRow = new Record();
			lBultoRow.put("entrega_id", lEntregaRow.getAsInteger("_id"));
			lBultoRow.put("bulto", 1);
			lBultoRow.put("puede_entregar", true);
			mApplication.getDataset().getTablaBultos().insert(pDatabase, lBultoRow);

			// Lectura desconocida
			Record lBarcodeRow = new Record();
			lBarcodeRow.put("bulto_id", lBultoRow.getAsInteger("_id"));
			lBarcodeRow.put("lectura", pLectura);
			mApplication.getDataset().getTablaBarcodes().insert(pDatabase, lBarcodeRow);

			// A constraint violation on any insert skips the rest of this block without an error.
			// The in-memory delivery is still tagged and offered to the list below.
			lBultoRow.put("leido", true);
		} catch(SQLiteConstraintException e) {
			// Facilita dobles lecturas
		}

		// Indicamos que hemos creado una tabla temporal de entregas
		lEntregaRow.put("tabla", "E");
		
		// Comprobamos si ya esta presente
		Boolean lEncontrado = false;
		// The duplicate check compares references. Reading "ABC123" again while "NEWABC123" is
		// listed leaves the list unchanged.
		for(Record record : mEntregas) {
			String lReferencia = record.getAsString("referencia");
			if(lReferencia.equals("NEW" + pLectura))
				lEncontrado = true;
		} // for
		if(!lEncontrado)
			mEntregarAdapter.add(lEntregaRow);
	}

	/**
	 * Loads the delivery with this network and reference and appends it to the list. Its packages
	 * are fetched and marked unread on the returned records. A missing delivery adds nothing, and
	 * errors are only logged.
	 */
	protected void buscaEntregaPorReferencia(int pRed, String pReferencia) {

		// Variables
		SQLiteDatabase lDatabase = null;

		// Excepcion
		try {
			lDatabase = mApplication.getDataset().getWritableDatabase();
			Record lEntrega = mApplication.getDataset().getTablaEntregas().SelectByReferencia(lDatabase, pRed, pReferencia);
			if(lEntrega != null) {
				long entregaId = lEntrega.getAsLong("_id");

				// Presentamos todos los bultos para que se identifiquen
				List<Record> bultos = mApplication.getDataset().getTablaBultos().SelectByEntregaId(lDatabase, entregaId);
				for(Record bulto : bultos) {
					bulto.put("leido", false);
				} // for
				mEntregarAdapter.add(lEntrega);
			}
		} catch(Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.buscaEntregaPorReferencia", "referencia=" + pReferencia, e);
		} finally {
			mApplication.getDataset().close(lDatabase);
		}

	} // buscaEntregaPorReferencia

	
	
	
	/**
	 * Recomputes every aggregate in one pass over the list, stores them in fields, enables the
	 * call button, reloads the actions and then chooses between the single card and the list.
	 * Every change to mEntregas must be followed by a call to this method.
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

		// Recuperamos la lista de telefonos
		mTelefonos = new ArrayList<String>();
		
		int lPuntoId = 0;
		int lEnPunto = 0;
		int lNoEnPunto = 0;


		// Entre todas las entregas elegimos la accion por pantalla
		for(Record lEntrega : mEntregas) {

			// Concertadas
			if(lHayConcertados || "fecha".equals(lEntrega.getAsString("concertar_opcion")))
				lHayConcertados = true;
			else
				lHayConcertados = false;

			// Cargadas
			if(lHayDesconocidos || !lEntrega.getAsBoolean("cargado"))
				lHayDesconocidos = true;
			else
				lHayDesconocidos = false;

			// Tipo entrega
			lEntregaTipo |= lEntrega.getAsInteger("tipo_entrega");

			// Ocultar
			lOcultar |= lEntrega.getAsInteger("ocultar");
			
			// EN-Punto
			int _lPuntoId = lEntrega.getAsInteger("punto_id");
			if (_lPuntoId > 0) { 
				if (lPuntoId == 0) {
					lPuntoId = _lPuntoId;
					lEnPunto++;
				}else if (lPuntoId > 0) {
					if (lPuntoId != _lPuntoId) {
						lEnPunto++;
					}
				}
			}else {
				lNoEnPunto++;
			}

			// Validamos si son valija
			if(lValija && lEntrega.getAsBoolean("valija"))
				lValija = true;
			else
				lValija = false;

			// Existe si es al menos 1
			lVacia = false;

			// Recuperamos todos los telefonos desestimando las valijas
			if(!lEntrega.getAsBoolean("valija")) {
				// Only numbers exactly 9 characters long are kept, from both phone fields, with
				// duplicates skipped. Valija deliveries contribute no phones.
				String _telefono = lEntrega.getAsString("destinatario_telefono");
				if(_telefono != null && !_telefono.equals("") && _telefono.length() == 9) {
					if(!mTelefonos.contains(_telefono))
						mTelefonos.add(_telefono);
				}
				_telefono = lEntrega.getAsString("destinatario_telefono2");
				if(_telefono != null && !_telefono.equals("") && _telefono.length() == 9) {
					if(!mTelefonos.contains(_telefono))
						mTelefonos.add(_telefono);
				}
			} // if

			// Totalizamos el numero de bultos
			int lBultos = lEntrega.getAsInteger("bultos");
			lBultosTotal += lBultos;
			if(lBultos < lBultosMinimo && lBultos >= 1)
				lBultosMinimo = lBultos;

			// Contamos las entregas
			lEntregasTotal++;

			// Totalizamos el a cobrar de las entregas
			double lCobrar = lEntrega.getAsDouble("cobrar");
			lCobrarTotal += lCobrar;

			// Totalizamos pod
			int _podTipo = lEntrega.getAsInteger("pod_tipo");
			// POD types are combined as bits, so 1 and 2 give 3.
			lPodTipo |= _podTipo;

		}

		// Guardamos los totales como atributos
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

		// Configuramos segun datos
		configuraControles();
		cargaAcciones();

		// Si solo hay un elemento se muestra su ficha en el scrollview, en caso contrario
		// se muestra el listview
		if(mEntregas.size() == 1) {
			mFragment.cargar(mEntregas.get(0));
			svEntrega.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			svEntrega.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

	} // configuraSegunDatos

	/**
	 * The call button is enabled only when at least one valid phone was collected.
	 */
	protected void configuraControles() {

		// Boton llamar
		btnLlamar.setEnabled(mTelefonos.size() > 0);

	} // configuraControles

	/**
	 * Chooses the menu by priority: valija first, then point when mEnPunto is above zero,
	 * otherwise parcel. Actions hidden by the delivery flags are filtered out, and the totals are
	 * written to the views. Errors are logged and thrown again to the caller.
	 */
	protected void cargaAcciones() throws Throwable {
		try {
			List<Record> lAcciones;
			lAcciones = mApplication.getMenuOpciones(mEsValija ? RouteApplication.MNU_ENTREGAS_VALIJAS : mEnPunto > 0 ? RouteApplication.MNU_ENTREGAS_PUNTO : RouteApplication.MNU_ENTREGAS_PAQUETERIA);
			if(Util.isEmpty(lAcciones)) {
				// The dialog cannot be cancelled, so Cerrar, which finishes the activity, is the
				// only way out of it.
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
			} // if

			// Volcamos las acciones al adapter
			mAccionesAdapter.clear();
			for(Record lAccion : lAcciones) {

				// Comprobamos si la accion se puede mostrar en funcion del tipo de entrega
				Boolean lMostrarAccion = true;
				int lAccionOcultar = lAccion.getAsInteger("ocultar");
				int lAccionBultos1Ocultar = lAccion.getAsInteger("bultos1_ocultar");
				
				// Bitwise test. With mOcultar 2 and an action ocultar of 6, 2 & 6 = 2, so the
				// action is hidden. An action ocultar of 0 is never hidden by this rule.
				if (((mOcultar & lAccionOcultar) != 0)){
					lMostrarAccion = false;
				}
				

				// An action flagged to hide on single packages disappears as soon as any delivery
				// in the set has exactly one package.
				if(lAccionBultos1Ocultar == RouteApplication.OPT_BULTOS1_OCULTAR_SI && mBultosMinimo == 1)
					lMostrarAccion = false;

				// Si corresponde lo insertamos en el adapter
				if(lMostrarAccion)
					mAccionesAdapter.add(lAccion);
			}

			// Mostramos totales
			txtTotalCobrar.setText(Util.FormatNumberTo0((float)mCobrarTotal) + " €");
			txtTotalExpediciones.setText(Integer.toString(mEntregasTotal));
			txtTotalBultos.setText(Integer.toString(mBultosTotal));

		} catch(Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.cargaAcciones", null, e);
			throw e;
		}
	} // cargaAcciones

	protected void configuraSegunAccion() {
	} // configuraSegunAccion

	/**
	 * Opens the list screen with the current deliveries. The deliveries it returns are appended in
	 * onActivityResult under ACTIVITY_ENTREGAS_LISTA.
	 */
	public void onMasClick(View view) {
		Intent intent = new Intent(this, EntregasListaActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("data", mEntregas);
		startActivityForResult(intent, RouteApplication.ACTIVITY_ENTREGAS_LISTA);
	} // onMasClick

	/**
	 * Blocks sending while any delivery is arranged for another date. Otherwise it runs the action
	 * selected in the spinner, using the current time as the action time.
	 */
	public void onEnviarClick(View view) {
		boolean lEnviar = true;

		// Comprobamos si hay entregas para otra fecha
		if(mHayConcertados) {
			RouteApplication.getAlertDialog(this, "Entregas concertadas", "Hay entregas concertadas para otra fecha.", null).show();
			lEnviar = false;
		}

		// Procesamos la accion seleccionada si podemos
		if(lEnviar) {
			try {
				Fecha lHora = new Fecha();
				// With an empty spinner the selected position is not a valid index, so this lookup
				// throws and the error is only logged.
				Record pAccion = mAccionesAdapter.getItem(spnAcciones.getSelectedItemPosition());
				procesaAccion(lHora.getDateYYYY_MM_SSHH_NN_SS(), pAccion);
			} catch(Throwable t) {
				Logs.add(Logs.ERROR, "BuscarEntregarActivity.onEnviarClick", null, t);
			}
		}

	} // onEnviarClick

	/**
	 * Entry point of the send chain. With no deliveries it does nothing. "CL" does nothing either,
	 * "LD" opens the phone dialog, and every other code goes through the call-attempt check first.
	 */
	@Override
	public void procesaAccion(String pHora, Record pOpcion) throws Throwable {

		// Procesa la opcion seleccionada en el menu
		if(mEntregas.size() != 0) {
			String lAccion = pOpcion.getAsString("accion");

			// Si es llamada se llama directamente
			if(lAccion.equals("CL")) {
			} else if(lAccion.equals("LD")) {
				onLlamarClick(null);
			} else {

				// La comprobacion de franja horaria no tiene en cuenta a las acciones de CANCELAR y LLAMAR
				procesarPreLlamadas(pHora, pOpcion);
			}
		}
	} // procesaAccion

	/**
	 * Applies the time-window check before the type-specific flow. With no window on any delivery
	 * the action is always in time. Outside the window a warning appears, and only Aceptar
	 * continues, so dismissing the dialog drops the action.
	 */
	protected void procesarAccion(String pHora, Record pOpcion, boolean pAceptaLocalizacion) throws Throwable {

		Pair<String, String> lFranjaHoraria = getFranjaHoraria();
		Boolean lEnHorario = true;
		Fecha lAhora = new Fecha();
		if(Util.isNotEmpty(lFranjaHoraria))
			lEnHorario = enHorario(lFranjaHoraria, lAhora);
		if(lEnHorario)
			procesarAccionSegunTipo(pHora, pOpcion, pAceptaLocalizacion);
		else {
			final String lMensaje = "Atención! Vas a registrar una acción fuera del Horario establecido";

			final AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
			mensajeDialog.setTitle("Franja Horaria");
			mensajeDialog.setMessage(lMensaje);
			mensajeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						procesarAccionSegunTipo(pHora, pOpcion, pAceptaLocalizacion);
					} catch(Throwable t) {
						Logs.add(Logs.ERROR, "BuscarEntregarActivity.procesarAccionEnHorario", null, t);
					}
				}
			});
			mensajeDialog.show();

		} // if
	}

	/**
	 * Decides how an action continues. An extra data screen is needed when any of motivo,
	 * contacto, direccion, concertar, horario or observaciones is nonzero. Code "00" follows the
	 * delivery path; any other code follows the warning, message, POD, extra data, direct order.
	 */
	protected void procesarAccionSegunTipo(String pHora, Record pOpcion, boolean pAceptaLocalizacion) throws Throwable {

		// Todos los datos CONTACTO, MOTIVO Y CONCERTAR solamente se requieren si hay una opcion marcada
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

		if(lMotivo == 0 && lContacto == 0 && lDireccion == 0 && lConcertar == 0 && lHorario == 0 && lObservaciones == 0)
			lLanzarPantallaAdicional = false;
		else
			lLanzarPantallaAdicional = true;

		// Entrega
		if(lAccion.equals("00")) {

			// Calculamos pod y pod tipo en función de los valores de las entregas
			lPodTipo &= mPodTipo;
			if(lPodTipo == 0)
				lPod = 0;

			// Los desconocidos requieren pod obligatorio
			if(mHayDesconocidos)
				lPod = RouteApplication.OPT_POD_OBLIGATORIO; // pod obligatorio

			// Si hay avisos se piden confirmación
			String lAvisoEntrega = getAvisoEntrega();
			// Delivery warnings come first. After them comes POD, then a contact action, and only
			// then the direct insert.
			if(Util.isNotEmpty(lAvisoEntrega))
				lanzarMensajeEntrega(pHora, pOpcion, lAvisoEntrega, lPod, lPodTipo, pAceptaLocalizacion);
			else if(lPod != 0)
				lanzarPantallaPod(pHora, pOpcion, lPod, lPodTipo);
			else {

				// Verificamos si hay acciones de contacto, en tal caso se procesa como
				// si se hubiera seleccionado esa opción
				Record lOpcionContacto = mApplication.getAccionContacto(pOpcion, 0);
				if(Util.isNotEmpty(lOpcionContacto))
					lContacto = lOpcionContacto.getAsInteger("contacto");

				// Si hay contacto se piden los datos adicionales
				if(lContacto != 0)
					lanzarPantallaDatosAdicionales(pHora, pOpcion, lOpcionContacto, 0, null);
				else {
					lAvisarMensaje = null;
					lAccionMensaje = null;
					lanzarAccion(pHora, pOpcion, lAvisarMensaje, 0, null, lAccionMensaje, null, null, null, null, null, null, pAceptaLocalizacion, null);
				}
			}
		} else {
			// Warnings are shown only when the action's avisar setting is OPT_AVISAR_SI_NO and it
			// has a warning text. Otherwise an action message, POD, the extra data screen or the
			// direct insert follow in that order.
			if(lAvisar == RouteApplication.OPT_AVISAR_SI_NO && Util.isNotEmpty(lAvisarMensaje))
				lanzarMensajeAviso(pHora, pOpcion, lAvisarMensaje, lPod, lPodTipo, lAccionMensaje, lLanzarPantallaAdicional, pAceptaLocalizacion);
			else if(Util.isNotEmpty(lAccionMensaje))
				lanzarAccionMensaje(pOpcion, pHora, lAccionMensaje, lPod, lPodTipo, lLanzarPantallaAdicional, pAceptaLocalizacion);
			else if(lPod != 0)
				lanzarPantallaPod(pHora, pOpcion, lPod, lPodTipo);
			else if(lLanzarPantallaAdicional)
				lanzarPantallaDatosAdicionales(pHora, pOpcion, null, 0, null);
			else
				lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, null, null, null, null, pAceptaLocalizacion, null);
		}

	} // procesaAccionSegunTipo

	/**
	 * Yes/no warning that cannot be cancelled. SI continues with the same order as the caller
	 * minus the warning itself. NO ends the screen with RESULT_CANCELED. Errors in the SI path are
	 * only printed.
	 */
	protected void lanzarMensajeAviso(final String pHora, final Record pOpcion, String lMensaje, final int pPod,
			final int pPodTipo, final String pAccionMensaje, final boolean pLanzarPantallaAdicional, final boolean pAceptaLocalizacion) {

		AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
		mensajeDialog.setTitle("Aviso");
		mensajeDialog.setMessage(lMensaje);
		mensajeDialog.setCancelable(false);
		mensajeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SI", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					if(Util.isNotEmpty(pAccionMensaje))
						lanzarAccionMensaje(pOpcion, pHora, pAccionMensaje, pPod, pPodTipo, pLanzarPantallaAdicional, pAceptaLocalizacion);
					else if(pPod != 0)
						lanzarPantallaPod(pHora, pOpcion, pPod, pPodTipo);
					else if(pLanzarPantallaAdicional)
						lanzarPantallaDatosAdicionales(pHora, pOpcion, null, 0, null);
					else
						lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, null, null, null, null, pAceptaLocalizacion, null);

				} catch(Throwable t) {
					t.printStackTrace();
				}

			}
		});
		mensajeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		mensajeDialog.show();
	} // lanzarMensajeAviso

	/**
	 * Refuses to store anything when the device clock is earlier than the last server contact
	 * minus the allowed difference. With a tolerance of 300 seconds, any time more than five
	 * minutes before that contact is rejected with a dialog, and nothing is written.
	 */
	protected void lanzarAccion(String pHora, Record pOpcion, String pComentario, int pPodTipo, byte[] pPodData, String pFechaConcertada,
			String pHorarioConcertadoInicio, String pHorarioConcertadoFin, String pMotivo, String pDireccion, String pPostal, String pPoblacion,
			boolean pAceptaLocalizacion, String pObservaciones) throws Throwable {

		try {
			long lAHora = new Fecha().getMillis();
			long lUltimoPing = new Fecha(mApplication.mSesion.mUltimoPing).getMillis();
			if(lAHora < (lUltimoPing - (mApplication.mSesion.mDiferenciaHoraMaximoSegundos * 1000))) {
				String lMensaje = "La fecha y hora del terminal es anterior a la última conexión con el servidor, " + mApplication.mSesion.mUltimoPing;
				RouteApplication.getAlertDialog(this, "Entrega", lMensaje, null).show();
			} else {

				// Insertamos la accion
				lanzarAccionYCerrar(pHora, pOpcion, pComentario, pPodTipo, pPodData, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin,
						pMotivo, pDireccion, pPostal, pPoblacion, pAceptaLocalizacion, pObservaciones);
			}
		} catch(Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.lanzarAccion", null, e);
			throw e;
		}
	} // lanzarAccion

	/**
	 * Reads the action's flags from its record (the resolution setting comes from ha_resuelto2 and
	 * the confirmation setting from confirmar2) and passes them with the collected data to the
	 * insert.
	 */
	protected void lanzarAccionYCerrar(String pHora, Record pOpcion, String pComentario, int pPodTipo, byte[] pPodData, String pFechaConcertada,
			String pHorarioConcertadoInicio, String pHorarioConcertadoFin, String pMotivo, String pDireccion, String pPostal, String pPoblacion,
			boolean pAceptaLocalizacion, String pObservaciones) throws Throwable {

		String lAccion = pOpcion.getAsString("accion");
		String lAccionDescripcion = pOpcion.getAsString("accion_descripcion");
		boolean lHaLlamado = pOpcion.getAsBoolean("ha_llamado");
		boolean lHaContactado = pOpcion.getAsBoolean("ha_contactado");
		boolean lHaConcertado = pOpcion.getAsBoolean("ha_concertado");
		int lHaResuelto = pOpcion.getAsInteger("ha_resuelto2");
		int lConfirmar = pOpcion.getAsInteger("confirmar2");
		int lLocalizacion = pOpcion.getAsInteger("localizacion");
		String pConcertarOpcion = pOpcion.getAsString("concertar_opcion");

		insertaAccionYCierra(pHora, lAccion, lAccionDescripcion, pPodTipo, pPodData, pComentario, lHaLlamado, lHaContactado, lHaConcertado,
				pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, lConfirmar, lHaResuelto, lLocalizacion, pMotivo, pDireccion, pPostal,
				pPoblacion, pAceptaLocalizacion, pObservaciones, pConcertarOpcion);

	} // lanzarAccionYCerrar

	/**
	 * Shows the action's message, and on acknowledgement continues with POD, the extra data screen
	 * or the direct insert. Errors there are only logged.
	 */
	protected void lanzarAccionMensaje(final Record pOpcion, final String pHora, final String pMensaje, final int pPod, final int pPodTipo,
			final boolean pLanzarPantallaAdicional, final boolean pAceptaLocalizacion) {

		RouteApplication.getAlertDialog(this, "Entrega", pMensaje, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					if(pPod != 0)
						lanzarPantallaPod(pHora, pOpcion, pPod, pPodTipo);
					else if(pLanzarPantallaAdicional)
						lanzarPantallaDatosAdicionales(pHora, pOpcion, null, 0, null);
					else
						lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, null, null, null, null, pAceptaLocalizacion, null);

				} catch(Throwable t) {
					Logs.add(Logs.ERROR, "BuscarEntregarActivity.lanzarAccionConMensaje", null, t);
				}

			}
		}).show();
	} // lanzarAccionMensaje

	/**
	 * Shows the combined delivery warnings. Entregar continues with POD, otherwise with the
	 * contact action's data screen, otherwise with the direct insert. No Entregar ends the screen
	 * with RESULT_CANCELED.
	 */
	protected void lanzarMensajeEntrega(final String pHora, final Record pOpcion, String lMensaje, final int pPod, final int pPodTipo,
			final boolean pAceptaLocalizacion) {

		final AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
		mensajeDialog.setTitle("Entregar");
		mensajeDialog.setMessage(lMensaje);
		mensajeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Entregar", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					if(pPod != 0)
						lanzarPantallaPod(pHora, pOpcion, pPod, pPodTipo);
					else {
						Record lOpcionContacto = mApplication.getAccionContacto(pOpcion, 0);
						int lContacto = 0;
						if(Util.isNotEmpty(lOpcionContacto))
							lContacto = lOpcionContacto.getAsInteger("contacto");
						if(lContacto != 0)
							lanzarPantallaDatosAdicionales(pHora, pOpcion, lOpcionContacto, 0, null);
						else
							lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, null, null, null, null, pAceptaLocalizacion, null);
					}
				} catch(Throwable t) {
					Logs.add(Logs.ERROR, "BuscarEntregarActivity.lanzarMensajeEntrega", null, t);
				}

			}
		});
		mensajeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No Entregar", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		mensajeDialog.show();

	} // lanzarMensajeEntrega

	/**
	 * Opens the additional-data screen with the time, the action, any POD already captured and the
	 * contact action. Its result comes back in onActivityResult under ACTIVITY_DATOS_ADICIONALES,
	 * which then calls lanzarAccion.
	 */
	protected void lanzarPantallaDatosAdicionales(String pHora, Record pOpcion, Record pOpcionContacto, int pPodTipo, byte[] pPodData) throws Throwable {

		// Preparamos los datos para la pantalla de datos adicionales
		Intent lIntent = new Intent(this, DatosAdicionalesActivity.class);
		lIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		lIntent.putExtra("hora", pHora);
		lIntent.putExtra("accion", (Parcelable)pOpcion);
		lIntent.putExtra("pod_tipo", pPodTipo);
		lIntent.putExtra("pod_data", pPodData);
		lIntent.putExtra("accion_contacto", (Parcelable)pOpcionContacto);
		startActivityForResult(lIntent, RouteApplication.ACTIVITY_DATOS_ADICIONALES);

	} // lanzarPantallaDatosAdicionales

	/**
	 * Widest window across deliveries that have both a start and an end. For 09:00-13:00 and
	 * 10:00-15:00 the result is 09:00-15:00. It returns null when no delivery has both. The plain
	 * string comparison orders times correctly only when all of them share the same fixed width.
	 */
	protected Pair<String, String> getFranjaHoraria() {
		Pair<String, String> lHorario = null;

		for(Record lEntrega : mEntregas) {
			String lInicio = lEntrega.getAsString("horario_inicio");
			String lFin = lEntrega.getAsString("horario_fin");
			if(Util.isNotEmpty(lInicio) && Util.isNotEmpty(lFin)) {
				if(Util.isEmpty(lHorario))
					lHorario = new Pair<String, String>(lInicio, lFin);
				else {
					if(lInicio.compareTo(lHorario.first) < 0)
						lHorario = new Pair<String, String>(lInicio, lHorario.second);
					if(lFin.compareTo(lHorario.second) > 0)
						lHorario = new Pair<String, String>(lHorario.first, lFin);
				} // if
			} // if
		} // for
		return lHorario;
	} // getFranjaHoraria

	/**
	 * Both bounds are inclusive: with the window 09:00-15:00, 15:00 is in time and 15:01 is not.
	 */
	protected boolean enHorario(Pair<String, String> pHorario, Fecha pHora) {
		boolean lOk;
		String lHoraString = pHora.getTimeHH_NN();
		if(pHorario.first.compareTo(lHoraString) <= 0 && pHorario.second.compareTo(lHoraString) >= 0)
			lOk = true;
		else
			lOk = false;
		return lOk;
	} // enHorario

	/**
	 * Builds one block per delivery that has a recipient message, a message or remarks: the label
	 * followed by each present text trimmed and upper-cased. It returns an empty string when none
	 * has any, which the caller treats as no warning.
	 */
	protected String getAvisoEntrega() {
		String lAviso = "";

		// Recuperamos los avisos
		for(Record lEntrega : mEntregas) {
			String lEtiqueta = lEntrega.getAsString("etiqueta");
			String lObservaciones = Util.toString(lEntrega.getAsByteArray("observaciones"));
			String lMensaje = Util.toString(lEntrega.getAsByteArray("mensaje"));
			String lConcertarMensaje = lEntrega.getAsString("concertar_mensaje");
			if(Util.isNotEmpty(lObservaciones) || Util.isNotEmpty(lMensaje) || Util.isNotEmpty(lConcertarMensaje)) {
				String lLinea = lEtiqueta + "\r\n\r\n";
				if(Util.isNotEmpty(lConcertarMensaje))
					lLinea += "MENSAJE DESTINATARIO: " + lConcertarMensaje.trim().toUpperCase(Locale.getDefault()) + "\r\n\r\n";
				if(Util.isNotEmpty(lMensaje))
					lLinea += "MENSAJE: " + lMensaje.trim().toUpperCase(Locale.getDefault()) + "\r\n\r\n";
				if(Util.isNotEmpty(lObservaciones))
					lLinea += "OBSERVACIONES: " + lObservaciones.trim().toUpperCase(Locale.getDefault()) + "\r\n";
				lAviso += lLinea;
			} // if
		} // for

		return lAviso;
	} // getAvisoEntrega

	/**
	 * Runs the insert and, on success, ends the screen with RESULT_OK. A thrown Exception is only
	 * printed, and the screen stays open.
	 */
	protected void insertaAccionYCierra(String pHora, String pAccion, String pAccionDescripcion, int pPodTipo, byte[] pPodData, String pComentario,
			boolean pHaLlamado, boolean pHaContactado, boolean pHaConcertado, String pFechaConcertada, String pHorarioConcertadoInicio,
			String pHorarioConcertadoFin, int pConfirmar, int pHaResuelto, int pLocalizacion, String pMotivo, String pDireccion, String pPostal,
			String pPoblacion, boolean pAceptaLocalizacion, String pObservaciones, String pConcertarOpcion) {

		try {

			// Insertamos la accion de entrega
			insertaAccionEntrega(pHora, pAccion, pAccionDescripcion, pPodTipo, pPodData, pComentario, pHaLlamado, pHaContactado, pHaConcertado,
					pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, pConfirmar, pHaResuelto, pLocalizacion, pMotivo, pDireccion,
					pPostal, pPoblacion, pAceptaLocalizacion, pObservaciones, pConcertarOpcion);

			// Cerramos la pantalla
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();

		} catch(Exception e) {
			e.printStackTrace();
		}

	} // insertaAccionYCierra

	/**
	 * When the POD type includes photo or on-screen signature, it opens the POD screen with the
	 * mandatory flag. Otherwise it offers a choice among the signature, stamp and mailbox bits
	 * that are present. A type holding the signature and stamp bits shows two options, and the
	 * chosen value continues with no POD data.
	 */
	protected void lanzarPantallaPod(String pHora, Record pOpcion, int pPod, int pPodTipo) {

		if((pPodTipo & (RouteApplication.OPT_POD_TIPO_FOTO | RouteApplication.OPT_POD_TIPO_FIRMA_PANTALLA)) != 0) {
			Intent lIntent = new Intent(this, PodActivity.class);
			lIntent.putExtra("hora", pHora);
			lIntent.putExtra("accion", (Parcelable)pOpcion);
			lIntent.putExtra("pod_tipo", pPodTipo);
			lIntent.putExtra("pod_obligatorio", pPod == RouteApplication.OPT_POD_OBLIGATORIO);
			startActivityForResult(lIntent, RouteApplication.ACTIVITY_POD);

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Indica el tipo de POD");

            List<PodItem> lOpciones = new ArrayList<PodItem>();
            if((pPodTipo & RouteApplication.OPT_POD_TIPO_FIRMA) != 0)
            	lOpciones.add(new PodItem(RouteApplication.OPT_POD_TIPO_FIRMA, "Firma"));
            if((pPodTipo & RouteApplication.OPT_POD_TIPO_SELLO) != 0)
            	lOpciones.add(new PodItem(RouteApplication.OPT_POD_TIPO_SELLO, "Sello"));
            if((pPodTipo & RouteApplication.OPT_POD_TIPO_BUZON) != 0)
            	lOpciones.add(new PodItem(RouteApplication.OPT_POD_TIPO_BUZON, "Buzón"));
            ArrayAdapter<PodItem> modeAdapter = new ArrayAdapter<PodItem>(this, android.R.layout.select_dialog_item, lOpciones);
            builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	try {
                		PodItem lPair = lOpciones.get(which);
                		int lPodTipo = lPair.getValue();
	                	procesaPostPod(pHora, pOpcion, lPodTipo, null);
                	} catch(Throwable e) {
                		e.printStackTrace();
                	}
                }
            });
            builder.create().show();
		}
	} // lanzarPantallaPod

	/**
	 * Opens the same phone chooser that the LD action code opens.
	 */
	public void onLlamarClick(View pView) {
		llamar();
	} // onLlamarClick

	@Override
	protected void haContactadoSi(Context context, String pHora, String pTelefono) throws Throwable {
		// Both contact outcomes show a menu from the base class, picked by whether the recipient
		// was reached.
		haContactadoMenu(context, RouteApplication.MNU_ENTREGA_SI_CONTACTADO);
	}

	@Override
	protected void haContactadoNo(Context context, String pHora, String pTelefono) throws Throwable {
		haContactadoMenu(context, RouteApplication.MNU_ENTREGA_NO_CONTACTADO);
	}

	/**
	 * Resumes the send chain after child screens return. POD and additional-data results carry the
	 * time and the action back, so no state from before the launch is needed here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Respuesta de
		switch(requestCode) {

			// POD
			case RouteApplication.ACTIVITY_POD:
				if(resultCode == android.app.Activity.RESULT_OK) {
					try {

						// Recuperamos los datos
						String lHora = data.getStringExtra("hora");
						int lPodTipo = data.getIntExtra("pod_tipo", 0);
						byte[] lPodData = data.getByteArrayExtra("pod_data");
						Record lOpcion = (Record)data.getParcelableExtra("accion");

						// Procesamos el resto de datos
						procesaPostPod(lHora, lOpcion, lPodTipo, lPodData);
					} catch(Throwable t) {
						t.printStackTrace();
					}
				} else if(resultCode == android.app.Activity.RESULT_CANCELED) {
					// A cancellation closes this screen only when it was opened with an action.
					// Otherwise the user stays and can pick another action.
					if(Util.isNotEmpty(mAccion)) {
						Intent intent = new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				}
			break;

			// Datos adicionales
			case RouteApplication.ACTIVITY_DATOS_ADICIONALES:
				if(resultCode == android.app.Activity.RESULT_OK) {
					try {

						// Recuperamos los datos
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
						Record lOpcion = (Record)data.getParcelableExtra("accion");

						// DNI
						if(Util.isNotEmpty(lDni))
							lContacto = (lContacto + " " + lDni).trim();

						// Lanzamos la accion
						lanzarAccion(lHora, lOpcion, lContacto, lPodTipo, lPodData, lFechaConcertada, lHorarioConcertadoInicio, lHorarioConcertadoFin,
								lMotivo, lDireccion, lPostal, lPoblacion, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), lObservaciones);
					} catch(Throwable t) {
						t.printStackTrace();
					}
				} else if(resultCode == android.app.Activity.RESULT_CANCELED) {
					if(Util.isNotEmpty(mAccion)) {
						Intent intent = new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				}
			break;

			// Ubicación
			case RouteApplication.ACTIVITY_LOCATION_SETTINGS:
				// Only logs whether location is now enabled. The pending action is not resumed
				// here, so it has to be sent again.
				boolean lLocalizacionActiva = mApplication.localizacionCheck();
				if(lLocalizacionActiva)
					Logs.add(Logs.DEBUG, "BuscarEntregarActivity.onActivityResult", "ubicacion activada");
				else
					Logs.add(Logs.DEBUG, "BuscarEntregarActivity.onActivityResult", "ubicacion no activada");
			break;

			// Añadir entregas
			case RouteApplication.ACTIVITY_ENTREGAS_LISTA:
				// -1 is the value of RESULT_OK. Returned deliveries are appended without checking
				// for duplicates, and then everything is recomputed.
				if(resultCode == -1) {
					try {

						// Obtencion de datos devueltos
						ArrayList<Record> lEntregas = data.getParcelableArrayListExtra("data");
						for(Record lEntrega : lEntregas) {
							mEntregarAdapter.add(lEntrega);
						}
						configuraSegunDatos();
					} catch(Throwable t) {
						Logs.add(Logs.ERROR, "BuscarEntregar2Activity.onActivityResult", null, t);
					}
				}
			break;
		}
	} // onActivityResult

	/**
	 * Continues after POD is captured. Using the contact action for the captured POD type, it
	 * opens the extra data screen when motivo, contacto, direccion, concertar or observaciones is
	 * nonzero, and otherwise inserts directly with the POD data.
	 */
	public void procesaPostPod(String pHora, Record pOpcion, int pPodTipo, byte[] pPodData) throws Throwable {
		int lMotivo = pOpcion.getAsInteger("motivo");
		int lContacto = pOpcion.getAsInteger("contacto");
		int lDireccion = pOpcion.getAsInteger("direccion");
		int lConcertar = pOpcion.getAsInteger("concertar");
		int lObservaciones = pOpcion.getAsInteger("observaciones");

		// Verificamos si es acción de contacto
		Record lOpcionContacto = mApplication.getAccionContacto(pOpcion, pPodTipo);
		if(Util.isNotEmpty(lOpcionContacto))
			lContacto = lOpcionContacto.getAsInteger("contacto");

		boolean lLanzarPantallaAdicional;
		if(lMotivo == 0 && lContacto == 0 && lDireccion == 0 && lConcertar == 0 && lObservaciones == 0)
			lLanzarPantallaAdicional = false;
		else
			lLanzarPantallaAdicional = true;
		if(lLanzarPantallaAdicional)
			lanzarPantallaDatosAdicionales(pHora, pOpcion, lOpcionContacto, pPodTipo, pPodData);
		else
			lanzarAccion(pHora, pOpcion, null, pPodTipo, pPodData, null, null, null, null, null, null, null, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null);
	} // procesaPostPod

	/**
	 * Stores the end of a call as an "LF" action over all listed deliveries and starts the upload.
	 * It does not close the screen. With an empty list the insert throws, and the error is only
	 * logged.
	 */
	@Override
	public void insertaAccionLlamadaFin(String pHora, String pTelefono, int pLlamadaSegundos, boolean pHaContactado, int pConversacionSegundos) {

		try {
			insertaRegistroAccionEntrega(pHora, "LF", null, 0, null, null, true, pHaContactado, false, null, null, null, 0, pTelefono, pLlamadaSegundos, 0, 1,
					null, null, null, null, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null, null, pConversacionSegundos);

			mApplication.enviarDatos();
		} catch(Throwable t) {
			Logs.add(Logs.ERROR, "EntregaActivity.insertaLlamada", null, t);
		} // try

	} // insertaAccionLlamadaFin

	/**
	 * Stores the start of a call as an "LI" action. No upload is triggered here.
	 */
	@Override
	public void insertaAccionLlamadaInicio(String pHora, String pTelefono) {
		try {

			// Insertamos la llamada
			insertaRegistroAccionEntrega(pHora, "LI", null, 0, null, null, false, false, false, null, null, null, 0, pTelefono, 0, 0, 1,
					null, null, null, null, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null, null, 0);

		} catch(Throwable t) {
			Logs.add(Logs.ERROR, "EntregaActivity.insertaLlamada", null, t);
		} // try

	} // insertaAccionLlamadaInicio

	/**
	 * Inserts the action, triggers the upload, opens a RecogidaActivity for each collection number
	 * returned, then ends with RESULT_OK. Failures are logged and thrown again wrapped in an
	 * Exception.
	 */
	public void insertaAccionEntrega(String pHora, String pCodigo, String pCodigoDescripcion, int pPodTipo, byte[] pPodData, String pComentario,
			boolean pHaLlamado, boolean pHaContactado, boolean pHaConcertado, String pFechaConcertada, String pHorarioConcertadoInicio,
			String pHorarioConcertadoFin, int pConfirmar, int pHaResuelto, int pLocalizacion, String pMotivo, String pDireccion, String pPostal,
			String pPoblacion, boolean pAceptaLocalizacion, String pObservaciones, String pConcertarOpcion) throws Exception {

		try {

			// Insertamos la accion y en caso de que haya confirmación cerramos la entrega
			List<String> recogidas = insertaRegistroAccionEntrega(pHora, pCodigo, pCodigoDescripcion, pPodTipo, pPodData, pComentario, pHaLlamado,
					pHaContactado, pHaConcertado, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, pConfirmar, null, 0,
					pHaResuelto, pLocalizacion, pMotivo, pDireccion, pPostal, pPoblacion, pAceptaLocalizacion, pObservaciones, pConcertarOpcion, 0);

			// Inicializamos sincronizacion para enviar lo acaba de ser insertado
			mApplication.enviarDatos();

			// Por cada recogida lanzamos la pantalla de recogida
			for(String recogida : recogidas) {
				Intent intent = new Intent(this, RecogidaActivity.class);
				intent.putExtra("numero", recogida);
				startActivity(intent);
			}

			// Cerramos la pantalla
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch(Throwable t) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.confirmaEntregas", null, t);
			throw new Exception(t);
		} // try

	} // insertaAccionEntrega
	
	/**
	 * Writes one action row and one reference row per listed delivery, then updates each delivery
	 * according to the confirmation setting. It returns the collection numbers found on confirmed
	 * deliveries. It throws when the list is empty. The database is closed in finally, which also
	 * covers the return path.
	 */
	public List<String> insertaRegistroAccionEntrega(String pHora, String pCodigo, String pCodigoDescripcion, int pPodTipo, byte[] pPodData, String pComentario, boolean pHaLlamado, boolean pHaContactado, boolean pHaConcertado, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, int pConfirmar, String pTelefono, int pLlamadaSegundos, int pHaResuelto, int pLocalizacion, String pMotivo, String pDireccion, String pPostal, String pPoblacion, boolean pAceptaLocalizacion, String pObservaciones, String pConcertarOpcion, int pConversacionSegundos) throws Throwable {
		SQLiteDatabase lDatabase = null;

		// Excepcion
		try {

			// Recuperamos las entregas que comprende esta acción para crear los registro relacionados en
			// base de datos
			if(mEntregas.size() == 0) {
				Logs.add(Logs.DEBUG, "BuscarEntregarActivity.insertarAccionEntrega", "entregas.size=0");
				throw new Exception("entregas.size=0");
			}

			// Abrimos la base de datos
			lDatabase = mApplication.getDataset().getWritableDatabase();

			// Recogidas
			List<String> recogidas = new ArrayList<String>();
			
			// Insertamos la acción de entrega
			Record accionEntrega = new Record();
			accionEntrega.put("centro", mApplication.mSesion.usuario.centro);
			accionEntrega.put("conductor", mApplication.mSesion.usuario.codigo);
			accionEntrega.put("hora", pHora);
			accionEntrega.put("estado", pCodigo);
			accionEntrega.put("comentario", pComentario);
			// POD columns are written only when a POD type was captured.
			if(pPodTipo != 0) {
				accionEntrega.put("pod_tipo", pPodTipo);
				accionEntrega.put("pod", pPodData);
			}
			accionEntrega.put("llamado", pHaLlamado);
			accionEntrega.put("contactado", pHaContactado);
			accionEntrega.put("concertado", pHaConcertado);
			if(Util.isNotEmpty(pFechaConcertada))
				accionEntrega.put("fecha_concertada", pFechaConcertada);
			// An arranged window is stored only when both its start and its end are given.
			if(Util.isNotEmpty(pHorarioConcertadoInicio) && Util.isNotEmpty(pHorarioConcertadoFin)) {
				accionEntrega.put("horario_concertado_inicio", pHorarioConcertadoInicio);
				accionEntrega.put("horario_concertado_fin", pHorarioConcertadoFin);
			}
			
			// Resuelto por defecto es false (no cerrado)
			// 0=Una vez concertado, todas las acciones siguientes no cierran la entrega
			// 1=La entrega estará cerrada mientras no sea concertada
			// 2=Todas las incidencias cierran la entrega
			accionEntrega.put("resuelto", false);
			// The two conditions are checked one after the other, and either one can set the flag
			// to true.
			if(pHaResuelto >= RouteApplication.OPT_HA_RESUELTO_SI)
				accionEntrega.put("resuelto", true);
			if(pHaResuelto == RouteApplication.OPT_HA_RESUELTO_CONCERTADO_HOY && Util.isEmpty(pFechaConcertada))
				accionEntrega.put("resuelto", true);
			
			// Datos de la llamada
			accionEntrega.put("telefono", pTelefono);
			// Call durations are stored only for actions marked as called.
			if(pHaLlamado) {
				accionEntrega.put("llamada_segundos", pLlamadaSegundos);
				accionEntrega.put("llamada_conversacion_segundos", pConversacionSegundos);
			}
			accionEntrega.put("motivo", pMotivo);
			accionEntrega.put("direccion", pDireccion);
			accionEntrega.put("postal", pPostal);
			accionEntrega.put("poblacion", pPoblacion);
			accionEntrega.put("observaciones", pObservaciones);
			// Coordinates are added only when location was accepted and the action requests it,
			// and only if a last-known fix exists. The provider "gps" is stored as "G", and any
			// other as "N".
			if(pAceptaLocalizacion && pLocalizacion != 0) {
				Location lLocation = mApplication.getLocationLastKnown();
				if(Util.isNotEmpty(lLocation)) {
					accionEntrega.put("latitud", lLocation.getLatitude());
					accionEntrega.put("longitud", lLocation.getLongitude());
					accionEntrega.put("precision", lLocation.getAccuracy());
					accionEntrega.put("localizacion_hora", Fecha.Long2Str(lLocation.getTime()));
					accionEntrega.put("localizacion_proveedor", "gps".equals(lLocation.getProvider()) ? "G" : "N");
				}
			}

			// Añadimos la acccion de envio de datos
			mApplication.getDataset().getTablaAccionesEntregas().insert(lDatabase, accionEntrega);
			// Holds the _id that insert stored on the action row, which the reference rows link
			// to.
			long lEntregaId = accionEntrega.getAsLong("_id");

			// Añadimos las referencias
			for(Record lEntrega : mEntregas) {
					
				// Añadimos la relacion
				Record accionEntregaReferencia = new Record();
				accionEntregaReferencia.put("accion_entrega_id", lEntregaId);
				accionEntregaReferencia.put("red", lEntrega.get("red"));
				accionEntregaReferencia.put("referencia", lEntrega.get("referencia"));
				accionEntregaReferencia.put("fecha", lEntrega.get("fecha"));

				// Guardamos el registro
				mApplication.getDataset().getTablaAccionesEntregasReferencias().insert(lDatabase, accionEntregaReferencia);

				// Confirmación de las acciones
				if(pConfirmar == RouteApplication.OPT_CONFIRMAR_NO && Util.isEmpty(pFechaConcertada) && Util.isNotEmpty(pHorarioConcertadoInicio) && Util.isNotEmpty(pHorarioConcertadoFin)) { 
					// Actualizamos los datos de la entrega para la operacion si procede
					lEntrega.put("horario_inicio", pHorarioConcertadoInicio);
					lEntrega.put("horario_fin", pHorarioConcertadoFin);
					mApplication.getDataset().getTablaEntregas().update(lDatabase, lEntrega);
				} // if

				// Si la entrega tiene recogida dejamos un registro para generar los datos de salida de recogida
				if(pConfirmar >= RouteApplication.OPT_CONFIRMAR_SI) {
					
					// Cargamos el nuevo estado
					lEntrega.put("estado", pCodigo);
					lEntrega.put("estado_descripcion", pCodigoDescripcion);
					
					// Actualizamos los datos de la entrega para la operacion si procede
					mApplication.getDataset().getTablaEntregas().update(lDatabase, lEntrega);
					
					// Recogidas
					String recogida = EntregasDao.getR_recogida(lEntrega);
					if(Util.isNotEmpty(recogida))
						recogidas.add(recogida);
					
				} // if
				// Arranged-for-today confirmation: with a date it behaves like a confirmed action.
				// Without one, it stores the arranged option on the delivery.
				if(pConfirmar == RouteApplication.OPT_CONFIRMAR_NO_CONCERTADO_HOY) {
					
					// Si lleva fecha de concertación se actualiza el estado
					if(Util.isNotEmpty(pFechaConcertada)) {
						
						// Cargamos el nuevo estado
						lEntrega.put("estado", pCodigo);
						lEntrega.put("estado_descripcion", pCodigoDescripcion);
						
						// Actualizamos los datos de la entrega para la operacion si procede
						mApplication.getDataset().getTablaEntregas().update(lDatabase, lEntrega);
						
						// Recogidas
						String recogida = EntregasDao.getR_recogida(lEntrega);
						if(Util.isNotEmpty(recogida))
							recogidas.add(recogida);
						
					} else {
						
						// Actualizamos los datos de la entrega para la operacion si procede
						lEntrega.put("concertar_opcion", pConcertarOpcion);

						// Cargamos la dirección en concertar mensaje
						if("direccion".equals(pConcertarOpcion)) {
							// For the parts D, P and T the message is "NUEVA DIRECCION: D, P T".
							String lNuevaDireccion = "NUEVA DIRECCION: " + pDireccion + ", " + pPostal + " " + pPoblacion;
							lEntrega.put("concertar_mensaje", lNuevaDireccion);
						} // if

						// Actualizamos los datos de la entrega para la operacion si procede
						mApplication.getDataset().getTablaEntregas().update(lDatabase, lEntrega);
						
					} // if
					
				} // if
			} // foreach
			return recogidas;
		} catch(Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.insertarAccionEntrega", null, e);
			throw e;
		} finally {
			mApplication.getDataset().close(lDatabase);
		} // try
	} // insertaRegistroAccionEntrega

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Inflated for long presses on list items, which registerForContextMenu enabled in
		// establecerVistas.
		getMenuInflater().inflate(R.menu.entregar_item, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if(item.getItemId() == R.id.entregar_item_mnu_borrar) {
			// The item id is used as a position into the adapter, so this relies on the adapter's
			// ids being positions.
			borrarEntrega((int)info.id);
			return true;
		}

		return super.onContextItemSelected(item);
	} // onContextItemSelected

	/**
	 * Removes the delivery at the given position and recomputes totals, phones and actions.
	 * Errors, such as a position out of range, are only logged.
	 */
	public void borrarEntrega(int pId) {
		try {
			Record lRecord = mEntregarAdapter.getItem(pId);
			mEntregarAdapter.remove(lRecord);
			configuraSegunDatos();
		} catch(Throwable e) {
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.borrarEntrega", null, e);
		} // try
	} // borrarEntrega

	/**
	 * Checks call attempts before an action. The check is skipped when the action requires no call
	 * or there are no phones. Otherwise at least one attempt is required, and the mandatory levels
	 * also require every phone to have been called, using the session's minimum duration for the
	 * message.
	 */
	protected void procesarPreLlamadas(String pHora, Record pOpcion) throws Throwable {

		// Preparamos la comprobación de números de intentos de llamada
		int lLlamar = pOpcion.getAsInteger("llamar");
		String lDescripcion = pOpcion.getAsString("descripcion");
		if(lLlamar == RouteApplication.OPT_LLAMAR_NONE || mTelefonos.size() == 0)
			procesarPreLocalizacion(pHora, pOpcion);
		else {
			int lIntentos = mApplication.llamadasNumeroIntentos(mTelefonos);
			if(lIntentos == 0)
				RouteApplication.getAlertDialog(this, lDescripcion, "No puedes indicar esta incidencia si no has contactado con el destinatario previamente", null).show();
			else {
				if(lLlamar == RouteApplication.OPT_LLAMAR_OBLIGATORIO_TODOS || lLlamar == RouteApplication.OPT_LLAMAR_OBLIGATORIO) {

					// Recuperamos los teléfonos pendientes de realizar la llamada
					List<String> lPendientes = mApplication.llamadasPendientes(mTelefonos);
					if(lPendientes.size() > 0) {
						RouteApplication.getAlertDialog(this, lDescripcion,
								"No puedes indicar la incidencia, no has llamado a todos los teléfonos de contacto (intento mínimo "
										+ mApplication.mSesion.mLlamadaMinimo + " s.)", null).show();
						return;
					} // if
				} // if
				procesarPreLocalizacion(pHora, pOpcion);
			}
		}
	} // procesarPreLlamadas

	/**
	 * Checks location before an action. It proceeds when the action does not need location, when
	 * location is active, or when location is not mandatory. If location is mandatory and off, it
	 * offers the settings screen, and the action is not resumed on return.
	 */
	protected void procesarPreLocalizacion(String pHora, Record pOpcion) throws Throwable {
		int lLocalizacion = pOpcion.getAsInteger("localizacion");
		if(lLocalizacion != 0 && mApplication.mSesion.mAccionesLocalizacionActivar) {
			boolean lLocalizacionActiva = mApplication.localizacionCheck();
			if(lLocalizacionActiva) {
				procesarAccion(pHora, pOpcion, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada));
			} else {

				// Si la ubicación está desactivada y no es obligatoria el proceso continua, si lo es se muestra el cuadro de dialogo
				if(!mApplication.mSesion.mAccionesLocalizacionObligatorio)
					procesarAccion(pHora, pOpcion, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada));
				else {

					// Mostramos un messagebox instando a activar la localización
					AlertDialog.Builder lDialog = new AlertDialog.Builder(this);
					lDialog.setTitle("Ubicación");
					lDialog.setMessage("Debes activar los servicios de ubicación para poder indicar esta incidencia");
					lDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent lIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(lIntent, RouteApplication.ACTIVITY_LOCATION_SETTINGS);
						} // onClick
					}); // setPositiveButton(*)
					lDialog.setNegativeButton("No aceptar", null);
					lDialog.show();
				}
			}
		} else
			procesarAccion(pHora, pOpcion, false);
	} // procesarPreLocalizacion

	/**
	 * Opens the phone chooser, titled with the number of attempts and the time of the last one. It
	 * is blocked when deliveries are arranged for another date, and it does nothing when there are
	 * no phones.
	 */
	@Override
	protected void llamar() {
		AlertDialog.Builder builder;
		
		// Comprobamos si hay entregas para otra fecha
		if(mHayConcertados) 
			RouteApplication.getAlertDialog(this, "Entregas concertadas", "No puedes llamar al destinatario, hay entregas concertadas para otra fecha", null).show(); 
		else {
		
			// Existen teléfonos para llamar en la entrega
			if(mTelefonos.size() != 0) { 
				builder = new AlertDialog.Builder(this);
	
				// Preparamos el teléfono de contacto
				int lIntentos = mApplication.llamadasNumeroIntentos(mTelefonos);
				String lLlamadaMensaje = "Teléfonos de contacto";
				if(lIntentos > 0) {
					// Characters 11 to 15 of the last-attempt timestamp are shown as the time.
					String lUltimaLlamadaHora = mApplication.llamadasUltimoIntento(mTelefonos).substring(11, 16);
					if(lIntentos == 1)
						lLlamadaMensaje += "\n(1 intento, " + lUltimaLlamadaHora + ")";
					else
						lLlamadaMensaje += "\n(" + lIntentos + " intentos, último " + lUltimaLlamadaHora + ")";
				} // if
				builder.setTitle(lLlamadaMensaje);
				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, mTelefonos);
				builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen index maps straight into mTelefonos, which the chooser
						// adapter displays.
						String lTelefono = mTelefonos.get(which);
						llamarTelefono(lTelefono);
						dialog.dismiss();
					}
				}).create().show();
	
			} // if
		}
	} // llamar

	@Override
	protected int getId() {
		return RouteApplication.ACTIVITY_BUSCAR_ENTREGAR;
	}

	/**
	 * Inner class, so it uses the activity's content resolver, mApplication and mLlamada. It
	 * records an outgoing call only when the newest log entry matches the number of the call in
	 * progress.
	 */
	class BuscarEntregarCallLogObserver extends ContentObserver {
		private Context mContext;

		public BuscarEntregarCallLogObserver(Handler handler, Context pContext) {
			super(handler);
			mContext = pContext;
		} // BuscarEntregarCallLogObserver

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Cursor lCallLogCursor = null;
			try {
				// Sorted newest first, so the first row is the latest call.
				lCallLogCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");

				// Solo interesa el tiempo de conversación que es el del último registro del log de llamadas
				if(lCallLogCursor != null && lCallLogCursor.moveToFirst()) {
					// The type column is read as text and parsed. Incoming and missed calls are
					// ignored.
					int lCallLogTipo = Integer.parseInt(lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.TYPE)));
					if(lCallLogTipo == CallLog.Calls.OUTGOING_TYPE) {
						String lCallLogNumero = lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.NUMBER));
						int lCallLogDuracion = lCallLogCursor.getInt(lCallLogCursor.getColumnIndex(CallLog.Calls.DURATION));

						// Si se dispone del número devuelto por el cursor lo comparamos con el de la llamada en curso
						if(Util.isNotEmpty(mLlamada)) {
							String lLlamadaTelefono = mLlamada.getAsString("telefono");
							// Plain string equality, so the dialled number must appear exactly as
							// it was stored for the call.
							if(lCallLogNumero.equals(lLlamadaTelefono)) {
								Fecha lHora = new Fecha();

								// Llamado el teléfono calculamos la duración y su estado
								mLlamada.put("llamada_conversacion_segundos", lCallLogDuracion);
								mApplication.llamadaFin(mLlamada, lHora);
								int lLlamadaSegundos = mLlamada.getAsInteger("llamada_segundos");

								// Si la activity actual no es una FichaBaseActivity guardamos directamente la información
								// y disparamos la sincronización que la envía a central
								if(mApplication.mActivityActual instanceof FichaBaseActivity)
									haContactado(mContext, lHora.getDateYYYY_MM_SSHH_NN_SS(), lLlamadaTelefono, lLlamadaSegundos, lCallLogDuracion);
								else
									insertaAccionLlamadaFin(lHora.getDateYYYY_MM_SSHH_NN_SS(), lLlamadaTelefono, lLlamadaSegundos, false, 0);
							}
						} // if
					} // if
				}
			} catch(Throwable t) {
				Logs.add(Logs.ERROR, "FicheBaseActivity.CallLogObserver.onChange", null, t);
			} finally {
				// The cursor is closed in finally on every path, including a failed parse.
				if(lCallLogCursor != null)
					lCallLogCursor.close();
			} // try
		}
	} // BuscarEntregarCallLogObserver


} // BuscarEntregar2Activity

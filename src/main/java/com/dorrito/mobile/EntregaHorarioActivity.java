/*
 * Lets a driver pick the time slot for a delivery, found by its reference and network code, or
 * close the delivery as a holiday or as out of schedule. onCreate, or onRestoreInstanceState after
 * recreation, wires the views and collects the phone numbers. It then fills the slot spinner
 * through cargarHoras and runs the chain chequeo_horario_maximo, chequeo_partida_incompleta and
 * chequeo_comparar_horario. Each step in that chain may record an "HR" action and finish, or hand
 * over to the next step. Every outcome is saved by insertaAccion, which writes an action row, its
 * reference row and the updated delivery, then calls enviarDatos. A call log observer closes
 * outgoing calls made from this screen, and the slot bounds, chosen label and panel flag are kept
 * in fields saved to the instance bundle.
 */
package com.dorrito.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields such as mEntrega, mFragment, mTelefonos and mLlamada are not declared here and are
 * inherited.
 */
public class EntregaHorarioActivity extends EntregaBaseActivity {

	/**
	 * Intent extras read in onCreate: the delivery reference as a string and the network code as
	 * an int, which defaults to 0 when absent.
	 */
	public final static String EXTRA_REFERENCIA = "referencia";
	public final static String EXTRA_RED = "extra";

	/**
	 * Bundle keys for the fields of the same meaning; onSaveInstanceState writes all of them and
	 * onRestoreInstanceState reads them back.
	 */
	public final static String SAVE_ENTREGA = "entrega";
	public final static String SAVE_HORARIO_INDEX = "horario_index";
	public final static String SAVE_HORARIO_MOSTRAR = "horario_mostrar";
	public final static String SAVE_HORARIO_MIN = "horario_min";
	public final static String SAVE_HORARIO_MAX = "horario_max";
	public final static String SAVE_HORA = "hora";

	/**
	 * Registered on the call log in onCreate and unregistered in onDestroy.
	 */
	protected EntregaHorarioActivityCallLogObserver mEntregaHorarioActivityObserver;

	/**
	 * Backing list of spnHorario; cargarHoras replaces it with a new list holding a "NULL"
	 * placeholder first, the hour slots, and a "21" holiday entry last.
	 */
	List<HorarioItem> mHorarios = new ArrayList<HorarioItem>();
	/**
	 * Holds the label (toString) of the selected item rather than its position, so the choice can
	 * be found again after the list is rebuilt.
	 */
	String mHorarioIndex;
	/**
	 * Set once the slot panel has been revealed; chequeo_comparar_horario reads it to decide which
	 * panel to show again.
	 */
	boolean mHorarioMostrar = false;

	/**
	 * Slot bounds in whole hours, passed to cargarHoras; mHora is the current hour as rounded by
	 * getHoraBase.
	 */
	int mHorarioMin;
	int mHorarioMax;
	int mHora;

	LinearLayout lytCumplir;
	Button btnCumplirSi;
	Button btnCumplirNo;
	Button btnCumplirFestivo;
	RelativeLayout lytHorario;
	Spinner spnHorario;
	ImageButton btnEnviar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.entrega_horario);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mFragment = (EntregaFichaFragment) getSupportFragmentManager().findFragmentById(R.id.entrega_horario_fragment);

		// Loads only on first creation; on recreation the state comes from the bundle in
		// onRestoreInstanceState.
		if (savedInstanceState == null) {
			Bundle lParams = getIntent().getExtras();

			// Missing extras, or a reference with no matching delivery, close the screen at once.
			if (Util.isNotEmpty(lParams)) {
				String lReferencia = lParams.getString(EXTRA_REFERENCIA);
				int lRed = lParams.getInt(EXTRA_RED, 0);

				SQLiteDatabase lDatabase = null;
				try {
					lDatabase = mApplication.getDataset().getWritableDatabase();

					mEntrega = mApplication.getDataset().getTablaEntregas().SelectByReferencia(lDatabase, lRed, lReferencia);

					if (Util.isNotEmpty(mEntrega)) {
						mFragment.cargar(mEntrega);

						establecerVistas(mApplication.getParams_2().getOpcionesDebug());
						configuraSegunDatos();

						// FIND: horario

						mHora = getHoraBase();

						// Example: a session minimum of 8 and a rounded hour of 11 make 11 the
						// first slot start, so hours already gone are not offered.
						mHorarioMin = Math.max(mApplication.mSesion.mHorarioMinimo, mHora);
						mHorarioMax = mApplication.mSesion.mHorarioMaximo;

						cargarHoras(mApplication.getParams_2().getOpcionesDebug(), mApplication.mSesion.mHorarioIntervalo, mHorarioMin, mHorarioMax);

						// Must run after establecerVistas, because the check chain touches
						// lytHorario and lytCumplir.
						chequeo_horario_maximo(mApplication.getParams_2().getOpcionesDebug());
					}
					else {
						finish();
					}
				}
				finally {
					// The database is closed in finally, also on the path that calls finish().
					mApplication.getDataset().close(lDatabase);
				}
			}
			else {
				finish();
			}
		}

		// llamadas moviles

		mEntregaHorarioActivityObserver = new EntregaHorarioActivityCallLogObserver(new Handler(), this);
		// Passing true also notifies for changes under URIs below the call log URI.
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mEntregaHorarioActivityObserver);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		try {
			getContentResolver().unregisterContentObserver(mEntregaHorarioActivityObserver);
		}
		catch (Throwable e) {
		}
	}

	/** Hora actual redondeada a la hora mas cercana */
	protected int getHoraBase() {

		// Rounds to the nearest hour: 14:29 gives 14 and 14:30 gives 15; from 23:30 on the result
		// is 24.
		Fecha lAhora = new Fecha();
		int lHora = lAhora.getHour();
		if (lAhora.getMinute() >= 30)
			lHora++;

		return lHora;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {

		super.onSaveInstanceState(savedInstance);

		try {
			// The delivery record itself travels in the bundle as a Parcelable, so recreation does
			// not read the database again.
			savedInstance.putParcelable(SAVE_ENTREGA, mEntrega);
			savedInstance.putString(SAVE_HORARIO_INDEX, mHorarioIndex);
			savedInstance.putBoolean(SAVE_HORARIO_MOSTRAR, mHorarioMostrar);
			savedInstance.putInt(SAVE_HORARIO_MIN, mHorarioMin);
			savedInstance.putInt(SAVE_HORARIO_MAX, mHorarioMax);
			savedInstance.putInt(SAVE_HORA, mHora);
		}
		catch (Throwable e) {
			Logs.add(Logs.ERROR, "EntregaHorarioActivity.onSaveInstanceState", null, e);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {

		super.onRestoreInstanceState(savedInstance);

		try {
			mHorarioIndex = savedInstance.getString(SAVE_HORARIO_INDEX);
			mEntrega = savedInstance.getParcelable(SAVE_ENTREGA);
			mHorarioMostrar = savedInstance.getBoolean(SAVE_HORARIO_MOSTRAR);
			mHorarioMin = savedInstance.getInt(SAVE_HORARIO_MIN);
			mHorarioMax = savedInstance.getInt(SAVE_HORARIO_MAX);
			mHora = savedInstance.getInt(SAVE_HORA);

			// TODO: comprobar que no puede ser reentregada entonces cargamos

			mFragment.cargar(mEntrega);
			// Repeats the onCreate setup on the restored delivery, including the check chain, so
			// its dialogs can appear again after recreation.
			establecerVistas(mApplication.getParams_2().getOpcionesDebug());
			configuraSegunDatos();

			cargarHoras(mApplication.getParams_2().getOpcionesDebug(), mApplication.mSesion.mHorarioIntervalo, mHorarioMin, mHorarioMax);

			chequeo_horario_maximo(mApplication.getParams_2().getOpcionesDebug());
		}
		catch (Throwable e) {
			Logs.add(Logs.ERROR, "EntregaHorarioActivity.onRestoreInstanceState", null, e);
			// Any failure while restoring shows an error dialog that closes the screen.
			RouteApplication.mostrarErrorDialogYCerrar(this, "Se ha producido un error al restaurar la pantalla");
		}

	}

	/**
	 * Binds the views and their listeners; pDebug is captured by the listeners, so the flag given
	 * here stays in force for as long as they exist.
	 */
	public void establecerVistas(final boolean pDebug) {

		lytCumplir = (LinearLayout) findViewById(R.id.entrega_horario_lyt_cumplir);
		btnCumplirSi = (Button) findViewById(R.id.entrega_horario_btn_cumplir_si);
		btnCumplirSi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Can fulfil" answer: the hours are reloaded from the later of mHora and
				// mHorarioMin, the decision panel slides out and the slot panel slides in.
				mHorarioMin = Math.max(mHora, mHorarioMin);
				cargarHoras(pDebug, mApplication.mSesion.mHorarioIntervalo, mHorarioMin, mHorarioMax);

				Animation lBottomDown = AnimationUtils.loadAnimation(EntregaHorarioActivity.this, R.animator.bottom_down);
				lytCumplir.startAnimation(lBottomDown);
				lytCumplir.setVisibility(View.GONE);

				Animation lBottomUp = AnimationUtils.loadAnimation(EntregaHorarioActivity.this, R.animator.bottom_up);
				lytHorario.startAnimation(lBottomUp);
				lytHorario.setVisibility(View.VISIBLE);

				mHorarioMostrar = true;
			}
		});
		btnCumplirNo = (Button) findViewById(R.id.entrega_horario_btn_cumplir_no);
		btnCumplirNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Fecha lAhora = new Fecha();
				int lHora = lAhora.getHour();

				// Goes straight to the slots when outside calling hours (a check that debug skips)
				// or when there is no valid phone; with call hours 9 to 21, at 21:05 hour 21 is
				// not below 21, so no call is made.
				if ((!pDebug && (lHora < mApplication.mSesion.mHorarioLlamadaMinimo || lHora >= mApplication.mSesion.mHorarioLlamadaMaximo)) || !Util.isNotEmpty(mTelefonos)) {
					mostrarHorarios(pDebug, false);
				}
				else {
					llamar();
				}
			}
		});
		btnCumplirFestivo = (Button) findViewById(R.id.entrega_horario_btn_cumplir_festivo);
		btnCumplirFestivo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation first; the "NO" button only closes the dialog.
				AlertDialog lAlertDialog = new AlertDialog.Builder(EntregaHorarioActivity.this).create();
				lAlertDialog.setTitle("Festivo");
				lAlertDialog.setCancelable(true);
				lAlertDialog.setMessage("¿Es festivo en la población destino?");
				lAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Fecha lFecha = new Fecha();

						// Records state "21" with pCierra true, so the delivery's estado becomes
						// "21" and its description "Festivo", and then the screen finishes.
						insertaAccionYCierra(lFecha.getDateYYYY_MM_SSHH_NN_SS(), "21", "Festivo", true, null, false, null, null, false);
					}
				});
				lAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// no
					}
				});
				lAlertDialog.show();
			}
		});

		lytHorario = (RelativeLayout) findViewById(R.id.entrega_horario_lyt_horario);
		spnHorario = (Spinner) findViewById(R.id.entrega_horario_spn_horario_inicio);
		// This adapter wraps the list as it is now; cargarHoras later sets a new adapter over a
		// new list.
		HorarioAdapter lSpinnerAdapter = new HorarioAdapter(this, R.layout.spinner_item_horario, mHorarios);
		spnHorario.setAdapter(lSpinnerAdapter);
		spnHorario.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the label so that cargarHoras and the saved bundle can restore this
				// choice.
				mHorarioIndex = mHorarios.get(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnEnviar = (ImageButton) findViewById(R.id.entregar_horario_btn_enviar);
		btnEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// TODO: los asincronos tienen que catchear

				try {
					// Exceptions from enviar are logged here and the screen stays open.
					enviar();
				}
				catch (Throwable e) {
					Logs.add(Logs.ERROR, "EntregaHorarioFragment.onEnviarClick", null, e);
				}
			}
		});

	}

	/** mostrar los horario */
	protected void mostrarHorarios(boolean pDemo, boolean pHorarioComparar) {

		// TODO: si no cumplen el horario terminaremos indicando fuera de horario

		mHorarioMin = mHora;
		// Drops any earlier bounds: the lower bound becomes the rounded current hour and the upper
		// bound the session maximum before the list is reloaded.
		mHorarioMax = mApplication.mSesion.mHorarioMaximo;
		cargarHoras(pDemo, mApplication.mSesion.mHorarioIntervalo, mHorarioMin, mHorarioMax);

		Animation lBottomDown = AnimationUtils.loadAnimation(EntregaHorarioActivity.this, R.animator.bottom_down);
		lytCumplir.startAnimation(lBottomDown);
		lytCumplir.setVisibility(View.GONE);

		Animation lBottomUp = AnimationUtils.loadAnimation(EntregaHorarioActivity.this, R.animator.bottom_up);
		lytHorario.startAnimation(lBottomUp);
		lytHorario.setVisibility(View.VISIBLE);

		mHorarioMostrar = true;
	}

	protected void configuraSegunDatos() {

		// Rebuilt on each call; from the two phone columns only values exactly 9 characters long
		// are kept, so btnCumplirNo may find the list empty.
		mTelefonos = new ArrayList<String>();

		if (Util.isNotEmpty(mEntrega)) {
			String lTelefono = mEntrega.getAsString("destinatario_telefono");
			if (Util.isNotEmpty(lTelefono)) {
				if (lTelefono.length() == 9)
					mTelefonos.add(lTelefono);
			}
			lTelefono = mEntrega.getAsString("destinatario_telefono2");
			if (Util.isNotEmpty(lTelefono)) {
				if (lTelefono.length() == 9)
					mTelefonos.add(lTelefono);
			}
		}
	}

	/**
	 * First step of the check chain; it hides both panels, so nothing is visible until a later
	 * step shows one.
	 */
	protected void chequeo_horario_maximo(boolean pDemo) {

		// FIND: horario = chequeo_horario_maximo

		mHora = getHoraBase();

		lytHorario.setVisibility(View.GONE);
		lytCumplir.setVisibility(View.GONE);

		// Example: with session maximum 20 and interval 2, from rounded hour 18 (17:30 on) no full
		// slot fits, so "HR" with option "MX" is recorded and the screen closes; debug skips this.
		if (!pDemo && mHora >= mApplication.mSesion.mHorarioMaximo - mApplication.mSesion.mHorarioIntervalo) {
			AlertDialog.Builder lDialog = new AlertDialog.Builder(EntregaHorarioActivity.this);
			lDialog.setTitle("Franja horaria");
			lDialog.setMessage("Ya ha pasado la hora máxima para indicar la franja de horaria de paso.");
			lDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					Fecha lFecha = new Fecha();
					insertaAccionYCierra(lFecha.getDateYYYY_MM_SSHH_NN_SS(), "HR", null, false, "MX", false, null, null, false);
				}
			});
			lDialog.show();
		}
		else {
			chequeo_partida_incompleta(pDemo);
		}
	}

	// FIND: horario = chequeo_partida_incompleta
	protected void chequeo_partida_incompleta(boolean pDemo) {

		// When horario_indicar is 1 and debug is off, the driver must confirm that all packages
		// are loaded; "No" records "HR" with option "PI" and closes, and "Si" continues the chain.
		int lHorarioIndicar = mEntrega.getAsInteger("horario_indicar");
		if (!pDemo && lHorarioIndicar == 1) {
			AlertDialog.Builder lDialog = new AlertDialog.Builder(EntregaHorarioActivity.this);
			lDialog.setTitle("Franja horaria");
			lDialog.setMessage("¿Estás seguro que llevas todos los bultos?");
			lDialog.setCancelable(false);
			lDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chequeo_comparar_horario(pDemo);
				}
			});
			lDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Fecha lFecha = new Fecha();
					insertaAccionYCierra(lFecha.getDateYYYY_MM_SSHH_NN_SS(), "HR", null, false, "PI", false, null, null, false);
				}
			});
			lDialog.show();
		}
		else {
			chequeo_comparar_horario(pDemo);
		}
	}

	public void chequeo_comparar_horario(boolean pDemo) {

		// The current time taken here is compared against horario_concertado_max below.
		Fecha lAhora = new Fecha();

		mHora = getHoraBase();

		// chequeamos si hay horario concertado

		String lHorarioConcertado = mEntrega.getAsString("horario_concertado");
		boolean lHorarioConcertadoComparar = mEntrega.getAsBoolean("horario_concertado_comparar");
		// The agreed-schedule checks run only when the compare flag is set and horario_concertado
		// is not empty; otherwise the slot panel is shown with the current bounds.
		if (lHorarioConcertadoComparar && Util.isNotEmpty(lHorarioConcertado)) {

			// chequeamos si hay horario concertado y hay que cumplirlo

			String lHorarioConcertadoMax = mEntrega.getAsString("horario_concertado_max");
			try {

				// If parsing or the steps below fail, the catch logs the error and leaves both
				// panels hidden.
				Fecha lHorarioConcertadoMaxFecha = new Fecha(lHorarioConcertadoMax);
				if (!pDemo && lAhora.getMillis() > lHorarioConcertadoMaxFecha.getMillis()) {

					AlertDialog.Builder lDialog = new AlertDialog.Builder(EntregaHorarioActivity.this);
					lDialog.setTitle("Franja horaria");
					lDialog.setMessage("Ya ha pasado el tiempo para cumplir la solicitud del destinatario.");
					lDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Fecha lFecha = new Fecha();
							insertaAccionYCierra(lFecha.getDateYYYY_MM_SSHH_NN_SS(), "HR", null, false, "MX", false, null, null, false);
						}
					});
					lDialog.show();
				}
				else {

					// procesar las dos oopciones de horario

					String lHorarioConcertadoHma1 = mEntrega.getAsString("horario_concertado_hma1");
					String lHorarioConcertadoHma2 = mEntrega.getAsString("horario_concertado_hma2");
					String lHorarioConcertadoHta1 = mEntrega.getAsString("horario_concertado_hta1");
					String lHorarioConcertadoHta2 = mEntrega.getAsString("horario_concertado_hta2");

					// Hours are taken from the first two characters of "HH:MM" text, and the
					// morning start is preferred over the afternoon start, while the afternoon end
					// is preferred over the morning end; for example "09:00" and "18:00" give
					// bounds 9 and 18.
					mHorarioMin = Util.isNotEmpty(lHorarioConcertadoHma1) ? Integer.parseInt(lHorarioConcertadoHma1.substring(0, 2)) : Integer.parseInt(lHorarioConcertadoHta1.substring(0, 2));
					mHorarioMax = Util.isNotEmpty(lHorarioConcertadoHta2) ? Integer.parseInt(lHorarioConcertadoHta2.substring(0, 2)) : Integer.parseInt(lHorarioConcertadoHma2.substring(0, 2));

					// Example: with bounds 9 to 18 and interval 2, a rounded hour of 17 is above
					// 16, so no slot fits and "HR" with option "MX" is recorded.
					if (!pDemo && mHora > mHorarioMax - mApplication.mSesion.mHorarioIntervalo) {

						AlertDialog.Builder lDialog = new AlertDialog.Builder(EntregaHorarioActivity.this);
						lDialog.setTitle("Franja horaria");
						lDialog.setMessage("No puedes cumplir el horario solicitado por el destinatario");
						lDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								Fecha lFecha = new Fecha();
								insertaAccionYCierra(lFecha.getDateYYYY_MM_SSHH_NN_SS(), "HR", null, false, "MX", false, null, null, false);
							}
						});
						lDialog.show();
					}
					else {
						// Shows the slot panel again if it was already revealed, otherwise the
						// decision buttons; those buttons then reload hours with the bounds just
						// set.
						if (mHorarioMostrar) {

							lytHorario.setVisibility(View.VISIBLE);
						}
						else {
							lytCumplir.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			catch (Throwable e) {
				Logs.add(Logs.ERROR, "EntregaHorarioActivity.aviso", null, e);
			}
		}
		else {
			// FIND: horario = mostrarHorario
			lytHorario.setVisibility(View.VISIBLE);
			cargarHoras(pDemo, mApplication.mSesion.mHorarioIntervalo, mHorarioMin, mHorarioMax);
		}
	}

	/**
	 * Envia el horario indicado
	 */
	public void enviar()
		throws Throwable {

		final Fecha lHora = new Fecha();

		try {
			// The spinner position indexes the current mHorarios, because the adapter was built
			// over that same list.
			String lHorario = mHorarios.get(spnHorario.getSelectedItemPosition()).first;

			// The "NULL" placeholder means no slot was chosen: an alert is shown and nothing is
			// saved.
			if ("NULL".equals(lHorario)) {

				String lMensaje = "Debes indicar una franja horaria de paso";
				RouteApplication.getAlertDialog(this, "Franja Horaria", lMensaje, null).show();
			}
			else {

				if ("21".equals(lHorario)) {

					// The holiday entry closes the delivery like the Festivo button, but with
					// option "IC".
					insertaAccionYCierra(lHora.getDateYYYY_MM_SSHH_NN_SS(), "21", "Festivo", true, "IC", false, null, null, false);
					return;
				}

				// TODO: es necesario chequear la hora del terminal ?

				long lHoraTimestamp = lHora.getMillis();
				long lUltimoPing = new Fecha(mApplication.mSesion.mUltimoPing).getMillis();

				// The device clock may lag the last server ping by at most the configured seconds;
				// with 300, a clock more than five minutes behind blocks sending.
				if (lHoraTimestamp < lUltimoPing - (mApplication.mSesion.mDiferenciaHoraMaximoSegundos * 1000)) {

					String lMensaje = "La fecha y hora del terminal es anterior a la última conexión con el servidor, " + mApplication.mSesion.mUltimoPing;
					RouteApplication.getAlertDialog(this, "Entrega", lMensaje, null).show();
				}
				else {

					// The first two characters of each label are read as the hour; slots built by
					// cargarHoras always have minute 0.
					String lHorarioInicio = HorarioItem.getHorarioInicioLabel(lHorario);
					String lHorarioFin = HorarioItem.getHorarioFinLabel(lHorario);

					double lInicio = Integer.parseInt(lHorarioInicio.substring(0, 2));
					double lFin = Integer.parseInt(lHorarioFin.substring(0, 2));

					// chequear si el horario indicador esta siendo =< horario acordado por el cliente =
					// para insertar concertado y no concertado

					boolean lEnHorario = false;

					// horarios indicadores

					String lHorarioConcertadoHma1 = mEntrega.getAsString("horario_concertado_hma1");
					String lHorarioConcertadoHma2 = mEntrega.getAsString("horario_concertado_hma2");
					String lHorarioConcertadoHta1 = mEntrega.getAsString("horario_concertado_hta1");
					String lHorarioConcertadoHta2 = mEntrega.getAsString("horario_concertado_hta2");

					if (Util.isNotEmpty(lHorarioConcertadoHma1) && Util.isNotEmpty(lHorarioConcertadoHma2)) {
						// Window edges become fractional hours, so "09:30" gives 9 + 30/60 = 9.5;
						// a slot fits when it starts at or after the window start and ends at or
						// before its end.
						double lHma1 = Integer.parseInt(lHorarioConcertadoHma1.substring(0, 2)) + (Integer.parseInt(lHorarioConcertadoHma1.substring(3, 5)) / 60.0);
						double lHma2 = Integer.parseInt(lHorarioConcertadoHma2.substring(0, 2)) + (Integer.parseInt(lHorarioConcertadoHma2.substring(3, 5)) / 60.0);
						// lEnHorario can only turn true here, so it ends true when the slot fits
						// either the morning or the afternoon window; for example slot 10-12 fits
						// a morning window of 09:00-13:00.
						if (!lEnHorario && !(lInicio >= lHma1 && lFin <= lHma2)) {
							lEnHorario = false;
						}
						else {
							lEnHorario = true;
						}
					}
					if (Util.isNotEmpty(lHorarioConcertadoHta1) && Util.isNotEmpty(lHorarioConcertadoHta2)) {
						double lHta1 = Integer.parseInt(lHorarioConcertadoHta1.substring(0, 2)) + (Integer.parseInt(lHorarioConcertadoHta1.substring(3, 5)) / 60.0);
						double lHta2 = Integer.parseInt(lHorarioConcertadoHta2.substring(0, 2)) + (Integer.parseInt(lHorarioConcertadoHta2.substring(3, 5)) / 60.0);
						if (!lEnHorario && !(lInicio >= lHta1 && lFin <= lHta2)) {
							lEnHorario = false;
						}
						else {
							lEnHorario = true;
						}
					}

					boolean pHorarioConcertadoComparar = mEntrega.getAsBoolean("horario_concertado_comparar");

					// The slot is rejected only when it fits no window, comparison is required and
					// at least one window start exists; when there are no windows at all, it is
					// accepted.
					if (!lEnHorario && pHorarioConcertadoComparar && (Util.isNotEmpty(lHorarioConcertadoHma1) || Util.isNotEmpty(lHorarioConcertadoHta1))) {
						String lMensaje = "Has indicado un horario fuera del indicado por el destinatario";
						RouteApplication.getAlertDialog(this, "Franja horaria", lMensaje, null).show();
					}
					else {
						// Accepted slot: "HR" with option "IC", marked as given and agreed, so the
						// delivery's horario_inicio and horario_fin are updated.
						insertaAccionYCierra(lHora.getDateYYYY_MM_SSHH_NN_SS(), "HR", null, false, "IC", true, lHorarioInicio, lHorarioFin, true);
					}
				}
			}
		}
		catch (Exception e) {
			Logs.add(Logs.ERROR, "EntregaHorarioFragment.enviar", null, e);
			throw e;
		}
	}

	public void insertaAccionYCierra(String pHora, String pCodigo, String pCodigoDescripcion, boolean pCierra, String pHorarioOpcion, boolean pHorarioIndicado, String pHorarioInicio,
			String pHorarioFin, boolean pConcertado) {

		try {
			// Errors are only logged; RESULT_OK and finish() happen either way, and location is
			// passed as 0.
			insertaAccion(pHora, pCodigo, pCodigoDescripcion, pCierra, pHorarioOpcion, pHorarioIndicado, pHorarioInicio, pHorarioFin, pConcertado, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada),
					0);
		}
		catch (Throwable e) {
			Logs.add(Logs.ERROR, "EntregaHorarioActivity.insertaAccionYCierra", null, e);
		}

		Intent lIintent = new Intent();
		setResult(Activity.RESULT_OK, lIintent);

		finish();
	}

	public void cargarHoras(boolean pDemo, int pIntervalo, int pMinimo, int pMaximo) {

		// This builds a new list and adapter, so spinner positions always index the current
		// mHorarios; the earlier selection is reapplied by matching its label.
		mHorarios = new ArrayList<HorarioItem>();

		// The placeholder comes first, so position 0 stands for no choice.
		mHorarios.add(HorarioItem.getInstance("NULL"));
		if (pDemo) {

			// Debug starts at the session minimum instead of pMinimo, so earlier hours can be
			// chosen.
			for (int i = Math.min(mApplication.mSesion.mHorarioMinimo, (pMaximo - pIntervalo)); i <= (pMaximo - pIntervalo); i++) {
				mHorarios.add(HorarioItem.getInstance(i, 0, i + pIntervalo, 0));
			}
		}
		else {

			// Slots move in one-hour steps and last pIntervalo hours, so they overlap; min 10, max
			// 20 and interval 2 give 10-12, 11-13 up to 18-20, nine slots. If pMinimo is above
			// pMaximo - pIntervalo, the loop starts at that value, so one slot still appears.
			for (int i = Math.min(pMinimo, (pMaximo - pIntervalo)); i <= (pMaximo - pIntervalo); i++) {
				mHorarios.add(HorarioItem.getInstance(i, 0, i + pIntervalo, 0));
			}
		}

		mHorarios.add(HorarioItem.getInstance("21"));

		HorarioAdapter lSpinnerAdapter = new HorarioAdapter(this, R.layout.spinner_item_horario, mHorarios);
		spnHorario.setAdapter(lSpinnerAdapter);
		// Selects the item whose label equals mHorarioIndex; when the index is null or no label
		// matches, the spinner keeps its default first item.
		for (int i = 0; i < lSpinnerAdapter.getCount(); i++) {
			if (lSpinnerAdapter.getItem(i).toString().equals(mHorarioIndex))
				spnHorario.setSelection(i);
		}

	}

	public void insertaAccion(String pHora, String pCodigo, String pCodigoDescripcion, boolean pCierra, String pHorarioOpcion, boolean pHorarioIndicado, String pHorarioInicio, String pHorarioFin,
			boolean pConcertado, boolean pAceptaLocalizacion, int pLocalizacion)
		throws Throwable {

		SQLiteDatabase lDatabase = null;

		try {

			lDatabase = mApplication.getDataset().getWritableDatabase();

			Record lAccionEntregaRecord = new Record();
			lAccionEntregaRecord.put("centro", mApplication.mSesion.usuario.centro);
			lAccionEntregaRecord.put("conductor", mApplication.mSesion.usuario.codigo);
			lAccionEntregaRecord.put("hora", pHora);
			lAccionEntregaRecord.put("estado", pCodigo);
			lAccionEntregaRecord.put("horario_inicio", pHorarioInicio);
			lAccionEntregaRecord.put("horario_fin", pHorarioFin);
			lAccionEntregaRecord.put("concertado", pConcertado);
			lAccionEntregaRecord.put("horario_opcion", pHorarioOpcion);

			// Coordinates are added only when both location arguments allow it and a last known
			// location exists.
			if (pAceptaLocalizacion && pLocalizacion != 0) {
				Location lLocation = mApplication.getLocationLastKnown();
				if (Util.isNotEmpty(lLocation)) {
					lAccionEntregaRecord.put("latitud", lLocation.getLatitude());
					lAccionEntregaRecord.put("longitud", lLocation.getLongitude());
					lAccionEntregaRecord.put("precision", lLocation.getAccuracy());
					lAccionEntregaRecord.put("localizacion_hora", Fecha.Long2Str(lLocation.getTime()));
					// The provider "gps" is stored as "G" and any other provider as "N".
					lAccionEntregaRecord.put("localizacion_proveedor", "gps".equals(lLocation.getProvider()) ? "G" : "N");
				}
			}

			mApplication.getDataset().getTablaAccionesEntregas().insert(lDatabase, lAccionEntregaRecord);

			// The id is read back from the same record after the insert, so that the reference row
			// links to the new action.
			long lEntregaId = lAccionEntregaRecord.getAsLong("_id");

			// insertamos la referencia de la entrega

			Record lAccionEntregaReferenciaRecord = new Record();
			lAccionEntregaReferenciaRecord.put("accion_entrega_id", lEntregaId);
			lAccionEntregaReferenciaRecord.put("referencia", mEntrega.get("referencia"));
			lAccionEntregaReferenciaRecord.put("fecha", mEntrega.get("fecha"));
			lAccionEntregaReferenciaRecord.put("red", 0);

			mApplication.getDataset().getTablaAccionesEntregasReferencias().insert(lDatabase, lAccionEntregaReferenciaRecord);

			// actualizamos la entrega

			if (pCierra) {
				// A closing action sets the delivery's estado and description; otherwise the slot
				// range is set only when pHorarioIndicado is true.
				mEntrega.put("estado", pCodigo);
				mEntrega.put("estado_descripcion", pCodigoDescripcion);
			}
			else {
				if (pHorarioIndicado) {
					mEntrega.put("horario_inicio", pHorarioInicio);
					mEntrega.put("horario_fin", pHorarioFin);
				}
			}

			// horario_indicar is cleared and the option stored on every path, both closing and
			// not.
			mEntrega.put("horario_indicar", 0);
			mEntrega.put("horario_opcion", pHorarioOpcion);

			mApplication.getDataset().getTablaEntregas().update(lDatabase, mEntrega);

			// Runs only after the delivery update has succeeded; any failure is logged, rethrown,
			// and the database is still closed in finally.
			mApplication.enviarDatos();
		}
		catch (Throwable e) {
			Logs.add(Logs.ERROR, "EntregaActivity.insertaAccion", null, e);
			throw e;
		}
		finally {
			mApplication.getDataset().close(lDatabase);
		}
	}

	@Override
	protected void onActivityResultEntrega(int pRequestCode, int pResultCode, Intent data)
		throws Throwable {

		// Only RESULT_OK changes the delivery; any other result code leaves it as it was.
		if (pResultCode == Activity.RESULT_OK) {

			// borramos el indicar

			SQLiteDatabase lDatabase = null;
			try {

				lDatabase = mApplication.getDataset().getWritableDatabase();
				mEntrega.put("horario_indicar", 0);
				// Option "NC" is stored and the screen finishes after the update.
				mEntrega.put("horario_opcion", "NC");

				mApplication.getDataset().getTablaEntregas().update(lDatabase, mEntrega);

				finish();
			}
			catch (Throwable e) {
				Logs.add(Logs.ERROR, "EntregaActivity.insertaAccion", null, e);
				throw e;
			}
			finally {
				mApplication.getDataset().close(lDatabase);
			}
		}
	}

	@Override
	protected void procesaAccionCancelar() {
		// Cancelling brings back the slot panel, starting from the rounded current hour.
		mostrarHorarios(mApplication.getParams_2().getOpcionesDebug(), false);
	}

	/**
	 * Ha llamado el contacto
	 */
	@Override
	protected void haContactadoSi(Context pActivity, String pHora, String pTelefono)
		throws Throwable {
		// Both contact outcomes are routed to the same menu handler, each with its own menu id.
		haContactadoMenu(pActivity, RouteApplication.MNU_HORARIO_SI_CONTACTADO);
	}

	/**
	 * No ha llamada el contacto
	 */
	@Override
	protected void haContactadoNo(Context pActivity, String pHora, String pTelefono)
		throws Throwable {
		haContactadoMenu(pActivity, RouteApplication.MNU_HORARIO_NO_CONTACTADO);
	}

	@Override
	protected int getId() {

		return RouteApplication.ACTIVITY_ENTREGA_HORARIO;
	}

	/** Observa el registro de llamadas para detectar el fin de una llamada saliente */
	class EntregaHorarioActivityCallLogObserver
		extends ContentObserver {

		/**
		 * Context passed on to haContactado when a call ends.
		 */
		private Context mContext;

		public EntregaHorarioActivityCallLogObserver(Handler handler, Context pContext) {
			super(handler);
			mContext = pContext;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Cursor lCallLogCursor = null;
			try {

				// Sorting by date descending makes the first row the newest entry; only that row
				// is examined.
				lCallLogCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
				if (lCallLogCursor != null && lCallLogCursor.moveToFirst()) {

					// The type column is read as text and parsed, so a non-numeric value ends in
					// the catch below.
					int lCallLogTipo = Integer.parseInt(lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.TYPE)));

					if (CallLog.Calls.OUTGOING_TYPE == lCallLogTipo) {

						String lCallLogNumero = lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.NUMBER));
						int lCallLogDuracion = lCallLogCursor.getInt(lCallLogCursor.getColumnIndex(CallLog.Calls.DURATION));

						// Another call screen in front (the deliver screen opened from here)
						// closes the call itself.
						if (Util.isNotEmpty(mLlamada) && !(mApplication.mActivityActual instanceof FichaBaseActivity && mApplication.mActivityActual != EntregaHorarioActivity.this)) {

							String lLlamadaTelefono = mLlamada.getAsString("telefono");
							// The call is matched when the logged number equals the call's own
							// phone or the session extension.
							if (lCallLogNumero.equals(lLlamadaTelefono) || lCallLogNumero.equals(mApplication.mSesion.mTelefonoExtension)) {

								// fin de llamada

								Fecha lHora = new Fecha();

								// The talk time from the call log is stored in the call record
								// before llamadaFin is called.
								mLlamada.put("llamada_conversacion_segundos", lCallLogDuracion);

								mApplication.llamadaFin(mLlamada, lHora);

								int lLlamadaSegundos = mLlamada.getAsInteger("llamada_segundos");

								// With a FichaBaseActivity in front, the end goes through
								// haContactado; otherwise the call end is recorded directly.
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
			}
			catch (Throwable e) {
				Logs.add(Logs.ERROR, "FicheBaseActivity.CallLogObserver.onChange", null, e);
			}
			finally {
				// The cursor is closed in every case, including after an exception.
				if (lCallLogCursor != null)
					lCallLogCursor.close();
			}
		}
	}

	/**
	 * Draws HorarioItem labels using spinner_item_horario for the closed spinner and
	 * spinner_dropdown_item for the open list.
	 */
	public class HorarioAdapter
		extends ArrayAdapter<HorarioItem> {

		public HorarioAdapter(Context context, int textViewResourceId, List<HorarioItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, R.layout.spinner_dropdown_item, R.id.spinner_dropdown_item_label);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, R.layout.spinner_item_horario, R.id.spinner_item_horario_label);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent, int pResourceLayoutId, int pResourceTextViewId) {
			View v = convertView;
			TextView lblDescripcion;
			// A new row is inflated only when there is none to reuse; its TextView is kept in the
			// tag so that reused rows skip findViewById.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(pResourceLayoutId, null);
				lblDescripcion = (TextView) v.findViewById(pResourceTextViewId);
				v.setTag(lblDescripcion);
			}
			else {
				lblDescripcion = (TextView) v.getTag();
			}
			String dato = getItem(position).toString();
			// A null label leaves the text that a reused row already shows.
			if (dato != null) {
				lblDescripcion.setText(dato);
			}
			return v;
		}

	}

}

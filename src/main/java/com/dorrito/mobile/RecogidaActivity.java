/*
 * Shows one collection record, found by the network and number passed in the launching intent, and
 * records what the driver did with it. The action spinner is filled from an application menu, and
 * a bitmask filter hides some entries. The send button takes the chosen action through a chain of
 * checks and screens: time window, earlier phone calls, location services, optional notice
 * dialogs, a POD step and an additional-data screen. The two screens return through
 * onActivityResult. The chain ends by inserting a row into the actions table, optionally updating
 * the record's state, requesting a data send and finishing with RESULT_OK. A call-log observer
 * stores the end of outgoing calls made to the record's phone. Most steps share mRecogida and the
 * inherited mTelefonos and mLlamada.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CallLog;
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
import java.util.Locale;

public class RecogidaActivity  extends FichaBaseActivity
{
	/**
	 * Bundle key for the current record, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	public static final String SAVE_RECOGIDA = "recogida";
	/**
	 * Intent extra read in onCreate; when it is absent, getInt falls back to network 0.
	 */
	public static final String	EXTRA_RED			= "red";
	/**
	 * Intent extra read in onCreate; the database lookup only runs when this extra is present.
	 */
	public static final String	EXTRA_NUMERO	= "numero";
	
	/**
	 * Bitmask copied from the record's "ocultar" field. An action is left out of the spinner when
	 * its own "ocultar" mask shares any bit with this one. Example: 5 AND 4 = 4 hides the action,
	 * while 5 AND 2 = 0 keeps it.
	 */
	int				mOcultar;
	/**
	 * True when there is no record or when its "valija" flag is set. It selects which menu feeds
	 * the spinner and decides whether the sender phone is offered for calls.
	 */
	boolean			mEsValija;

	/**
	 * Fragment from the layout that shows the record; it is reloaded every time
	 * configuraSegunDatos runs.
	 */
	RecogidaFichaFragment	mFragment;

	/**
	 * Backing list handed to mAccionesAdapter. ArrayAdapter keeps the given list as its data, so
	 * clear() and add() on the adapter change this list too.
	 */
	List<Record>	mAcciones	= new ArrayList<Record>();
	/**
	 * Current record, null until a lookup or a restore sets it. Handlers such as onMapsClick,
	 * procesarAccion and enHorario read it directly, so they expect it to be set.
	 */
	Record			mRecogida;

	ImageButton		btnLlamar;
	ImageButton		btnMaps;
	ImageButton		btnEnviar;

	Spinner			spnAcciones;
	AccionesAdapter	mAccionesAdapter;
	
	/**
	 * Watches the system call log; it is registered at the end of onCreate and unregistered in
	 * onDestroy.
	 */
	protected RecogidaCallLogObserver mRecogidaActivityObserver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setting the class loader lets the Record saved under SAVE_RECOGIDA, a Parcelable from
		// this app, be unparceled when the bundle is read.
		if(Util.isNotEmpty(savedInstanceState))
			savedInstanceState.setClassLoader(getClass().getClassLoader());
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recogida);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The fragment is declared in the layout, so it can only be found after setContentView.
		mFragment = (RecogidaFichaFragment) getSupportFragmentManager().findFragmentById(R.id.recogida_fragment);
		
		// The views and the adapter are wired before any record is loaded, because
		// configuraSegunDatos uses mAccionesAdapter and btnLlamar.
		establecerVistas();

		Bundle lParams = getIntent().getExtras();
		// Without extras nothing is looked up here and mRecogida stays null, unless
		// onRestoreInstanceState sets it later.
		if (Util.isNotEmpty(lParams))
		{
			String lNumero = lParams.getString(EXTRA_NUMERO);
			int lRed = lParams.getInt(EXTRA_RED, 0);
			if (lNumero != null)
			{
				mRecogida = buscaRecogidaPorNumero(lRed, lNumero);
			}
			// Reached when the number extra is missing or the lookup returned nothing. finish()
			// only schedules the close, so onCreate still goes on to register the observer below.
			if (Util.isEmpty(mRecogida))
			{
				String lCadena = "NO SE HA ENCONTRADO LA RECOGIDA: " + lRed + " " + lNumero;
				Logs.add(Logs.ERROR, "RecogidasActivity", lCadena);
				// Cerrar la actividad
				finish();
			}
			else
			{
				configuraSegunDatos();				
			}
		}
		
		// The Handler is created on the main thread, so onChange runs there. Passing true also
		// reports changes made under child URIs of the call log.
		mRecogidaActivityObserver = new RecogidaCallLogObserver(new Handler(), this );
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mRecogidaActivityObserver);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Any error from unregistering is ignored so that teardown always completes.
		try
		{
			getContentResolver().unregisterContentObserver(mRecogidaActivityObserver);
		}
		catch (Throwable e)
		{
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstance)
	{
		super.onSaveInstanceState(savedInstance);
		try
		{
			// A failure is only logged; the state already saved by the super call stays in the
			// bundle.
			savedInstance.putParcelable(SAVE_RECOGIDA, mRecogida);
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RecogidaActivity.onSaveInstanceState", null, e);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstance)
	{
		super.onRestoreInstanceState(savedInstance);
		try
		{
			// The restored record replaces whatever onCreate loaded, and the spinner, the buttons
			// and the fragment are all rebuilt from it.
			mRecogida = savedInstance.getParcelable(SAVE_RECOGIDA);
			configuraSegunDatos();
			mFragment.cargaDatos(mRecogida);
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RecogidaActivity.onRestoreInstanceState", null, e);
		}
	}	

	protected void establecerVistas()
	{
		btnLlamar = (ImageButton) findViewById(R.id.recogida_btn_llamar);
		btnMaps = (ImageButton) findViewById(R.id.recogida_btn_maps);
		btnEnviar = (ImageButton) findViewById(R.id.recogida_btn_enviar);

		spnAcciones = (Spinner) findViewById(R.id.recogida_spn_acciones);
		// The adapter wraps mAcciones directly and uses its own layouts for the closed and the
		// drop-down views.
		mAccionesAdapter = new AccionesAdapter(this, R.layout.spinner_item, mAcciones);
		mAccionesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnAcciones.setAdapter(mAccionesAdapter);
		// Every selection change calls configuraSegunAccion, which does nothing in this class and
		// is open for subclasses to override.
		spnAcciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				configuraSegunAccion();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	/**
	 * Hook run on each spinner selection; it is empty here.
	 */
	protected void configuraSegunAccion()
	{
	}

	protected void configuraSegunDatos()
	{
		// Defaults used when there is no record: treated as valija, nothing hidden, and no phone
		// to call.
		boolean lValija = true;
		int lOcultar = 0;

		// The list is rebuilt on every call, so a phone from an earlier record is not kept. Only
		// non-valija records with a non-empty remitente_telefono add a number.
		mTelefonos = new ArrayList<String>();
		if (mRecogida != null)
		{
			lValija = mRecogida.getAsBoolean("valija");
			if(!lValija)
			{
				String lTelefono = mRecogida.getAsString("remitente_telefono");
				if (Util.isNotEmpty(lTelefono))
				{
					mTelefonos.add(lTelefono);
				}
			}
			lOcultar = mRecogida.getAsInteger("ocultar");
		}

		mEsValija = lValija;
		mOcultar = lOcultar;
		// Errors while loading actions are printed and ignored, so the buttons and the fragment
		// still get updated afterwards.
		try
		{
			cargaAcciones();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		configuraControles();
		
		mFragment.cargaDatos(mRecogida);
	}

	protected void configuraControles()
	{
		// The call button is enabled only when at least one phone was collected above.
		btnLlamar.setEnabled(mTelefonos.size()>0);
	}

	/**
	 * Fills the spinner with the menu that matches mEsValija, dropping every action whose
	 * "ocultar" bits overlap mOcultar. Errors are logged here and rethrown to the caller.
	 */
	protected void cargaAcciones() throws Throwable
	{
		try
		{
			List<Record> lAcciones = mApplication.getMenuOpciones(mEsValija?RouteApplication.MNU_RECOGIDAS_VALIJAS:RouteApplication.MNU_RECOGIDAS_PAQUETERIA);
			// An empty menu shows a non-cancelable dialog whose only button closes the activity.
			// show() does not block, so the code below still runs.
			if (Util.isEmpty(lAcciones))
			{
				// Mostrar diálogo de error ...
				AlertDialog.Builder lDialog = new AlertDialog.Builder(this);
				lDialog.setCancelable(false);
				lDialog.setTitle("ERROR");
				lDialog.setMessage("La lista de acciones está vacía. Cargala en la opción REFRESCAR ACCIONES en el menú de la pantalla principal");
				lDialog.setPositiveButton("Cerrar", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						finish();
					}
				});
				lDialog.create().show();
			}
			// The adapter is cleared first, so reloading after a restore does not duplicate
			// entries.
			mAccionesAdapter.clear();
			for (Record lAccion : lAcciones)
			{
				boolean lMostrarAccion = true;
				
				int lAccionOcultar = lAccion.getAsInteger("ocultar");
				// Bitwise AND of the record mask and the action mask; any common bit hides the
				// action.
				if((mOcultar & lAccionOcultar) != 0)
				{
					lMostrarAccion = false;
				}
				
				if (lMostrarAccion)
				{
					mAccionesAdapter.add(lAccion);
				}
			}
		}
		catch (Throwable e)
		{
			// Logged here, then rethrown to configuraSegunDatos, which prints it and carries on.
			Logs.add(Logs.ERROR, "RecogidaActivity.cargaAcciones", null, e);
			throw e;
		}
	}
	
	/**
	 * Runs the selected action, and does nothing when no record is loaded. A record with no
	 * estado_descripcion goes straight on. One that already has a state first asks for
	 * confirmation and shows that state in upper case.
	 */
	public void onEnviarClick(View view) throws Throwable
	{
		try
		{
			if (!Util.isEmpty(mRecogida))
			{
				String lEstado = mRecogida.getAsString("estado_descripcion");
				if (Util.isEmpty(lEstado))
				{
					// The timestamp for the action is taken at the moment of the click.
					Record lOpcion = mAccionesAdapter.getItem(spnAcciones.getSelectedItemPosition());
					Fecha lHora = new Fecha();
					procesaAccion(lHora.getDateYYYY_MM_SSHH_NN_SS(), lOpcion);
				}
				else
				{
					AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
					mensajeDialog.setMessage("La recogida aparece como " + lEstado.toUpperCase(Locale.getDefault()) + "¿Continuar?");
					
					mensajeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// On confirmation the selection is read again and the timestamp is
								// taken when "Si" is pressed, not when send was clicked. Errors
								// are only logged, because a listener cannot throw them.
								Record lOpcion = mAccionesAdapter.getItem(spnAcciones.getSelectedItemPosition());
								Fecha lHora = new Fecha();
								procesaAccion(lHora.getDateYYYY_MM_SSHH_NN_SS(), lOpcion);
							}
							catch (Throwable e)
							{
								Logs.add(Logs.ERROR, "RecogidaActivity.onEnviarClick", null, e);
							}
						}
					});
					// "No" only closes the dialog; nothing is stored.
					mensajeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					mensajeDialog.show();
					
				}
			}
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RecogidaActivity.onEnviarClick", null, e);
			throw e;
		}
	}

	/**
	 * First gate of the chain. The action goes on to the call checks when its horario_restringir
	 * equals OPT_HORARIO_RESTRINGIR_NONE or when enHorario accepts the current time. Otherwise the
	 * action's own horario_restringir_mensaje is shown and processing stops.
	 */
	public void procesarEnHorario(String pHora, Record pOpcion) throws Throwable
	{
		boolean lEnHorario = enHorario(mApplication.mSesion.mRecogidasRestringirIntervaloMinimo);
		int lHorarioRestringir = pOpcion.getAsInteger("horario_restringir");
		String lHorarioRestringirMensaje = pOpcion.getAsString("horario_restringir_mensaje");
		if ((lHorarioRestringir == RouteApplication.OPT_HORARIO_RESTRINGIR_NONE) || lEnHorario)
		{
			procesarPreLlamadas(pHora, pOpcion);
		}
		else
		{
			RouteApplication.getAlertDialog(RecogidaActivity.this, "Horario de Recogida", lHorarioRestringirMensaje, null).show();
		}		
	}
	
	/**
	 * Chooses the next step for the action from its flags. Action "00" starts from the record's
	 * notice; other actions start from the optional avisar question. After that come the POD step,
	 * the additional-data screen or a direct store.
	 */
	protected void procesarAccion(String pHora, Record pOpcion, boolean pAceptaLocalizacion) throws Throwable
	{
		String lAviso = mRecogida.getAsString("mensaje");
		Double lCobrar = mRecogida.getAsDouble("cobrar");
		// An amount to collect is appended to the record's notice. Example: mensaje "Frágil" with
		// cobrar 12.5 gives "Frágil\r\nCOBRAR: 12.50 Eur."; String.format uses the default locale,
		// so the separator can be a comma.
		if (Util.isNotEmpty(lCobrar))
			lAviso = new StringBuilder((Util.isNotEmpty(lAviso)?(lAviso+"\r\n"):"")).append("COBRAR: ").append(String.format("%.2f", lCobrar)).append(" Eur.").toString();

		String lAccion = pOpcion.getAsString("accion");
		int lPod = pOpcion.getAsInteger("pod");
		int lPodTipo = pOpcion.getAsInteger("pod_tipo");

		int lConcertar = pOpcion.getAsInteger("concertar");
		int lContacto = pOpcion.getAsInteger("contacto");
		int lMotivo = pOpcion.getAsInteger("motivo");
		int lDireccion = pOpcion.getAsInteger("direccion");
		int lObservaciones = pOpcion.getAsInteger("observaciones");
		int lAvisar = pOpcion.getAsInteger("avisar");
		int lBultos = pOpcion.getAsInteger("bultos");
		String lAvisarMensaje = pOpcion.getAsString("avisar_mensaje");
		// Any non-zero value among these six action fields means the additional-data screen must
		// be opened before storing.
		boolean lLanzarPantallaAdicional = (lMotivo != 0) || (lContacto != 0) || (lDireccion != 0) || (lConcertar != 0) || (lObservaciones != 0) || (lBultos != 0);
		
		// For action "00" a non-empty notice wins first, then a required POD. Only after that is a
		// contact record looked up for the additional-data screen.
		if (lAccion.equals("00"))
		{
			if (Util.isNotEmpty(lAviso))
				lanzarMensajeRecogida(pHora, pOpcion, lAviso, lPod, lPodTipo, pAceptaLocalizacion);
			else if (lPod != 0)
				lanzarPantallaPod(pHora, pOpcion, lPod, lPodTipo);
			else
			{
				// The contact record is looked up with POD type 0, because no POD was taken on
				// this path, and it is passed on to the additional-data screen.
				Record lOpcionContacto = mApplication.getAccionContacto(pOpcion, 0);
				if (Util.isNotEmpty(lOpcionContacto))
				{
					lContacto = lOpcionContacto.getAsInteger("contacto");
				}
				if (lLanzarPantallaAdicional)
					lanzarPantallaDatosAdicionales(pHora, pOpcion, lOpcionContacto, 0, null);
				else
					lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, pAceptaLocalizacion, null, null);
			}
		}
		else
		{
			// Primero se lanza la pregunta si debe avisar
			if (lAvisar == RouteApplication.OPT_AVISAR_SI_NO && Util.isNotEmpty(lAvisarMensaje))
			{
				lanzarMensajeAviso(pHora, pOpcion, lAvisarMensaje, lPod, lPodTipo, lLanzarPantallaAdicional, pAceptaLocalizacion);
			}
			else
			if (lPod != 0)
			{
				lanzarPantallaPod(pHora, pOpcion, lPod, lPodTipo);
			}
			else if (lLanzarPantallaAdicional)
			{
				lanzarPantallaDatosAdicionales(pHora, pOpcion, null, 0, null);
			}
			else
			{
				lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, pAceptaLocalizacion, null, null);
			}
		}
	}

	/**
	 * Non-cancelable yes/no dialog with the action's avisar message. "SI" continues with the POD
	 * step, the additional-data screen or a direct store, in that order. "NO" finishes with
	 * RESULT_CANCELED without storing anything.
	 */
	protected void lanzarMensajeAviso(final String pHora, final Record pOpcion, String lMensaje, final int pPod, final int pPodTipo, final boolean pLanzarPantallaAdicional, final boolean pAceptaLocalizacion)
	{
		AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
		mensajeDialog.setTitle("Aviso");
		mensajeDialog.setMessage(lMensaje);
		mensajeDialog.setCancelable(false);
		mensajeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SI", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					if (pPod != 0)
						lanzarPantallaPod(pHora, pOpcion, pPod, pPodTipo);
					else if (pLanzarPantallaAdicional)
						lanzarPantallaDatosAdicionales(pHora, pOpcion, null, 0, null);
					else
						lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, pAceptaLocalizacion, null, null);
				}
				catch (Throwable e)
				{
					// Errors from the continuation are printed and dropped, because the listener
					// cannot throw.
					e.printStackTrace();
				}
			}
		});
		mensajeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
			}
		});
		mensajeDialog.show();
	}

	/**
	 * Takes the record's network and number and the action's code, description, flags, confirmar2,
	 * ha_resuelto2 and localizacion values. These are passed with the collected inputs to
	 * insertaAccionYCierra, which stores the row and closes the screen.
	 */
	protected void lanzarAccionYCerrar(String pHora, Record pOpcion, String pComentario, int pPodTipo, byte[] pPodData, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, boolean pAceptaLocalizacion, String pObservaciones, String pBultos)
			throws Throwable
	{
		int lRed = mRecogida.getAsInteger("red");
		String lNumero = mRecogida.getAsString("numero");
		String lAccion = pOpcion.getAsString("accion");
		String lAccionDescripcion = pOpcion.getAsString("accion_descripcion");
		boolean lHaLlamado = pOpcion.getAsBoolean("ha_llamado");
		boolean lHaContactado = pOpcion.getAsBoolean("ha_contactado");
		boolean lHaConcertado = pOpcion.getAsBoolean("ha_concertado");
		int lHaResuelto = pOpcion.getAsInteger("ha_resuelto2");
		int lConfirmar = pOpcion.getAsInteger("confirmar2");
		int lLocalizacion = pOpcion.getAsInteger("localizacion");
		insertaAccionYCierra(pHora, lRed, lNumero, lAccion, lAccionDescripcion, pComentario, pPodTipo, pPodData, lHaLlamado, lHaContactado, lHaConcertado, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin,lConfirmar, lHaResuelto, lLocalizacion, pAceptaLocalizacion, pObservaciones, pBultos);		
	}

	/**
	 * Last check before storing: the device clock must not lag behind the last server contact by
	 * more than the allowed margin. Example: last ping at 10:00:00 with a 300 s margin rejects
	 * device times before 09:55:00. After the check, the action's own message is shown first if it
	 * has one.
	 */
	protected void lanzarAccion(String pHora, Record pOpcion, String pComentario, int pPodTipo, byte[] pPodData, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, boolean pAceptaLocalizacion, String pObservaciones, String pBultos) throws Throwable
	{
		String lMensaje;

		try
		{
			long lAHora = new Fecha().getMillis();
			long lUltimoPing = new Fecha(mApplication.mSesion.mUltimoPing).getMillis();
			if (lAHora < (lUltimoPing - (mApplication.mSesion.mDiferenciaHoraMaximoSegundos * 1000)))
			{
				lMensaje = "La fecha y hora del terminal es anterior a la última conexión con el servidor, " + mApplication.mSesion.mUltimoPing;
				RouteApplication.getAlertDialog(RecogidaActivity.this, "Entrega", lMensaje, null).show();
			}
			else
			{			
				lMensaje = pOpcion.getAsString("mensaje");			
				// When the action carries a message, storing waits for the OK listener of that
				// dialog; otherwise the row is stored and the screen closed at once.
				if (Util.isNotEmpty(lMensaje))
					lanzarAccionConMensaje(pHora, pOpcion, lMensaje, pComentario, pPodTipo, pPodData, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, pAceptaLocalizacion, pObservaciones, pBultos);
				else
					lanzarAccionYCerrar(pHora, pOpcion, pComentario, pPodTipo, pPodData, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, pAceptaLocalizacion, pObservaciones, pBultos);
			}
		}
		catch (Throwable e)
		{
			// Exceptions pass through unchanged to the caller.
			throw e;
		}
	}

	/**
	 * Shows the record's notice, including any amount to collect. "Recoger" continues with the POD
	 * step or the contact check. "No Recoger" finishes with RESULT_CANCELED and stores nothing.
	 */
	protected void lanzarMensajeRecogida(final String pHora, final Record pOpcion, String lMensaje, final int pPod, final int pPodTipo, final boolean pAceptaLocalizacion)
	{
		AlertDialog mensajeDialog = new AlertDialog.Builder(this).create();
		mensajeDialog.setTitle("Recoger");
		mensajeDialog.setMessage(lMensaje);
		mensajeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Recoger", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Starts at 0, so with no contact record the action is stored directly. On this
				// path only the contact record's "contacto" value decides whether the
				// additional-data screen opens.
				int lContacto = 0;
				try
				{
					if (pPod != 0)
						lanzarPantallaPod(pHora, pOpcion, pPod, pPodTipo);
					else
					{
						Record lOpcionContacto = mApplication.getAccionContacto(pOpcion, 0);
						if (Util.isNotEmpty(lOpcionContacto))
							lContacto = lOpcionContacto.getAsInteger("contacto");

						if (lContacto != 0)
							lanzarPantallaDatosAdicionales(pHora, pOpcion, lOpcionContacto, 0, null);
						else
							lanzarAccion(pHora, pOpcion, null, 0, null, null, null, null, pAceptaLocalizacion, null, null);
					}
				}
				catch (Throwable e)
				{
					// Errors are logged and the dialog simply closes.
					Logs.add(Logs.ERROR, "RecogidaActivity.lanzarMensajeRecogida", null, e);
				}
			}
		});
		mensajeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No Recoger", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
			}
		});
		mensajeDialog.show();
	}

	/**
	 * Shows the action's message and stores the action only from the OK listener. Errors raised
	 * while storing are discarded inside that listener.
	 */
	protected void lanzarAccionConMensaje(final String pHora, final Record pOpcion, String pMensaje, final String pComentario, final int pPodTipo, final byte[] pPodData, final String pFechaConcertada, final String pHorarioConcertadoInicio, final String pHorarioConcertadoFin,
			final boolean pAceptaLocalizacion, final String pObservaciones, final String pBultos)
	{
		DialogInterface.OnClickListener lOnOkClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					lanzarAccionYCerrar(pHora, pOpcion, pComentario, pPodTipo, pPodData, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin, pAceptaLocalizacion, pObservaciones, pBultos);
				}
				catch (Throwable e)
				{
				}
			}
		};
		
		RouteApplication.getAlertDialog(this, "Recogida", pMensaje, lOnOkClickListener).show();
	}

	/**
	 * RESULT_OK and finish() happen only after the insert succeeded. On an exception it is
	 * rethrown and the activity stays open.
	 */
	protected void insertaAccionYCierra(String pHora, int pRed, String pNumero, String pAccion, String pAccionDescripcion, String pComentario, int pPodTipo, byte[] pPodData,
			boolean pHaLlamado, boolean pHaContactado, boolean pHaConcertado, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, int pConfirmar, int pHaResuelto, int pLocalizacion
			, boolean pAceptaLocalizacion, String pObservaciones, String pBultos) throws Throwable
	{
		try
		{
			// Phone null and call length 0, so rows stored through this path never carry the call
			// fields.
			insertaRegistroAccionRecogida(pHora, pRed, pNumero, pAccion, pAccionDescripcion, pComentario, pPodTipo, pPodData,
					pHaLlamado, pHaContactado, pHaConcertado, pFechaConcertada, pHorarioConcertadoInicio, pHorarioConcertadoFin,
					null, 0, pConfirmar, pHaResuelto, pLocalizacion, pAceptaLocalizacion, pObservaciones, pBultos);
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
		catch (Throwable e)
		{
			throw e;
		}		
	}

	/**
	 * Builds one row for the actions table from the session user and the arguments and inserts it.
	 * When pConfirmar asks for it, the record's state is updated too. Then a data send is
	 * requested. The database handle is always closed in finally, also when the insert fails.
	 */
	protected void insertaRegistroAccionRecogida(String pHora, int pRed,
			String pNumero, String pCodigo, String pCodigoDescripcion,
			String pComentario, int pPodTipo, byte[] pPodData,
			boolean pHaLlamado, boolean pHaContactado, boolean pHaConcertado,
			String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, 
			String pTelefono, int pLlamadaSegundos, int pConfirmar, int pHaResuelto, int pLocalizacion, 
			boolean pAceptaLocalizacion, String pObservaciones, String pBultos) throws Throwable
	{
		SQLiteDatabase lDatabase = null;
		try
		{
			lDatabase = mApplication.getDataset().getWritableDatabase();

			Record lRegistro = new Record();
			lRegistro.put("centro", mApplication.mSesion.usuario.centro);
			lRegistro.put("conductor", mApplication.mSesion.usuario.codigo);
			lRegistro.put("red", pRed);
			lRegistro.put("numero", pNumero);
			lRegistro.put("hora", pHora);
			lRegistro.put("estado", pCodigo);
			lRegistro.put("comentario", pComentario);
			// POD type and image bytes are stored only when a POD type was chosen.
			if (pPodTipo != 0)
			{
				lRegistro.put("pod_tipo", pPodTipo);
				lRegistro.put("pod", pPodData);
			}
			lRegistro.put("llamado", pHaLlamado);
			// Phone and call length are written only for calls with a positive length. A
			// call-start row, which passes 0 seconds, carries only the "llamado" flag.
			if(pHaLlamado && pLlamadaSegundos>0)
			{
				lRegistro.put("telefono", pTelefono);
				lRegistro.put("llamada_segundos", pLlamadaSegundos);
			}
			lRegistro.put("contactado", pHaContactado);
			lRegistro.put("concertado", pHaConcertado);
			// The agreed date and time range are stored only when the action marks the collection
			// as agreed.
			if (pHaConcertado)
			{
				lRegistro.put("fecha_concertada", pFechaConcertada);
				lRegistro.put("horario_concertado_inicio", pHorarioConcertadoInicio);
				lRegistro.put("horario_concertado_fin", pHorarioConcertadoFin);
			}
			// Stored as a boolean: true only when ha_resuelto2 equals OPT_HA_RESUELTO_SI.
			lRegistro.put("resuelto", pHaResuelto==RouteApplication.OPT_HA_RESUELTO_SI);
			lRegistro.put("observaciones", pObservaciones);
			// Coordinates are added only when the caller accepted location and the action asks for
			// it. If there is no last-known location, the fields are left out instead of failing.
			if(pAceptaLocalizacion && (pLocalizacion!=0))
			{
				Location lLocation = mApplication.getLocationLastKnown();
				if (Util.isNotEmpty(lLocation))
				{
					lRegistro.put("latitud", lLocation.getLatitude());
					lRegistro.put("longitud", lLocation.getLongitude());
					lRegistro.put("precision", lLocation.getAccuracy());
					lRegistro.put("localizacion_hora", Fecha.Long2Str(lLocation.getTime()));
				}
			}
			if (Util.isNotEmpty(pBultos))
			{
				lRegistro.put("bultos", pBultos);
			}
			// Insertamos el registro
			mApplication.getDataset().getTablaAccionesRecogidas().insert(lDatabase, lRegistro);

			// The record's state is changed in memory and in its table only when the action's
			// confirmar2 equals OPT_CONFIRMAR_SI. That fills estado_descripcion, so a later send
			// on the same record asks for confirmation.
			if (pConfirmar == RouteApplication.OPT_CONFIRMAR_SI)
			{
				mRecogida.put("estado", pCodigo);
				mRecogida.put("estado_descripcion", pCodigoDescripcion);
				mApplication.getDataset().getTablaRecogidas().update(lDatabase, mRecogida);
			}
			// Enviar!
			mApplication.enviarDatos();
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RecogidaActivity.insertaAccion", null, e);
			throw e;
		}
		finally
		{
			// Runs after success and after failure; lDatabase is still null if getWritableDatabase
			// threw.
			mApplication.getDataset().close(lDatabase);
		}
	}

	/**
	 * Returns the record for the network and number, or null when the lookup fails or finds
	 * nothing. The thrown exception only routes a miss into the same error log as other failures.
	 */
	protected Record buscaRecogidaPorNumero(int pRed, String pNumero)
	{
		Record lRecogida = null;
		SQLiteDatabase lDatabase = null;
		try
		{
			lDatabase = mApplication.getDataset().getWritableDatabase();
			lRecogida = mApplication.getDataset().getTablaRecogidas().SelectByNumero(lDatabase, pRed, pNumero);
			if(Util.isEmpty(lRecogida))
				throw new Exception("no hay recogida numero=" + pNumero);
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RecogidaActivity.buscaRecogidaPorNumero", null, e);
		}
		finally
		{
			mApplication.getDataset().close(lDatabase);
		}
		return lRecogida;		
	}

	public void onLlamarClick(View view)
	{
		llamar();
	}

	protected void lanzarPantallaPod(final String pHora, final Record pOpcion, final int pPod, final int pPodTipo)
	{
		// POD mode 2 shows an inline chooser with one entry per bit set in pPodTipo. Example: both
		// the signature and the stamp bits give two entries. Picking one calls postPod with that
		// single bit and no image data.
		if (pPod == 2)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Indica el tipo de POD");
			final List<PodItem> lOpciones = new ArrayList<PodItem>();
			if ((pPodTipo & RouteApplication.OPT_POD_TIPO_FIRMA) != 0)
				lOpciones.add(new PodItem(RouteApplication.OPT_POD_TIPO_FIRMA, "Firma"));
			if ((pPodTipo & RouteApplication.OPT_POD_TIPO_SELLO) != 0)
				lOpciones.add(new PodItem(RouteApplication.OPT_POD_TIPO_SELLO, "Sello"));

			// ArrayAdapter labels each row with the item's toString().
			ArrayAdapter<PodItem> modeAdapter = new ArrayAdapter<PodItem>(this, android.R.layout.select_dialog_item, lOpciones);
			builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						PodItem lPair = lOpciones.get(which);
						int lPodTipo = lPair.getValue();
						postPod(pHora, pOpcion, lPodTipo, null);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// Other POD modes open PodActivity. It is marked mandatory only for
			// OPT_POD_OBLIGATORIO, and its result comes back under ACTIVITY_POD in
			// onActivityResult.
			Intent lIntent = new Intent(this, PodActivity.class);
			lIntent.putExtra("hora", pHora);
			lIntent.putExtra("accion", (Parcelable) pOpcion);
			lIntent.putExtra("pod_obligatorio", (pPod == RouteApplication.OPT_POD_OBLIGATORIO));
			lIntent.putExtra("pod_tipo", pPodTipo);
			startActivityForResult(lIntent, RouteApplication.ACTIVITY_POD);
		}
	}

	/**
	 * Resumes the action chain after the POD and additional-data screens, reading the same extra
	 * keys that were written when they were launched. Results other than RESULT_OK are ignored,
	 * which leaves the action unstored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Resultado de la pantalla Pod
			case RouteApplication.ACTIVITY_POD:
				if (resultCode == RESULT_OK)
				{
					try
					{
						String lHora = data.getStringExtra("hora");
						Record lOpcion = data.getParcelableExtra("accion");
						int lPodTipo = data.getIntExtra("pod_tipo", 0);
						byte[] lPodData = data.getByteArrayExtra("pod_data");
						postPod(lHora, lOpcion, lPodTipo, lPodData);
					}
					catch (Throwable e)
					{
						Logs.add(Logs.ERROR, "RecogidaActivity.onActivityResult", "Error al procesar el resultado de la pantalla Pod", e);
					}
				}
				break;
			// Resultado de la pantalla DatosAdicionales
			case RouteApplication.ACTIVITY_DATOS_ADICIONALES:
				if (resultCode == RESULT_OK)
				{
					try
					{
						String lHora = data.getStringExtra("hora");
						String lContacto = data.getStringExtra("contacto");
						String lDni = data.getStringExtra("dni");
						Record lOpcion = data.getParcelableExtra("accion");
						String lFechaConcertada = data.getStringExtra("fecha_concertada");
						String lHorarioConcertadoInicio = data.getStringExtra("horario_concertado_inicio");
						String lHorarioConcertadoFin = data.getStringExtra("horario_concertado_fin");
						String lObservaciones = data.getStringExtra("observaciones");
						String lBultos = data.getStringExtra("bultos");
						int lPodTipo = data.getIntExtra("pod_tipo", 0);
						byte[] lPodData = data.getByteArrayExtra("pod_data");
						
						// A DNI is appended to the contact text and outer spaces are trimmed.
						// Example: contacto "" with dni "X1" gives "X1".
						if (Util.isNotEmpty(lDni))
						{
							lContacto = (lContacto + " " + lDni).trim();
						}
						// The location acceptance flag is read from the session at this point,
						// because it is not carried through the extras.
						lanzarAccion(lHora, lOpcion, lContacto, lPodTipo, lPodData, lFechaConcertada, lHorarioConcertadoInicio, lHorarioConcertadoFin, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), lObservaciones, lBultos);
					}
					catch (Throwable e)
					{
						Logs.add(Logs.ERROR, "RecogidaActivity.onActivityResult", "Error al procesar el resultado de la pantalla DatosAdicionales", e);
					}
				}
				break;
			// Vuelta de los ajustes de ubicación
			case RouteApplication.ACTIVITY_LOCATION_SETTINGS:
			{
				// Coming back from the location settings only logs whether location is now on;
				// nothing resumes the pending action here, so it is started again from the send
				// button.
				boolean lLocalizacionActiva = mApplication.localizacionCheck();
				if (lLocalizacionActiva)
					Logs.add(Logs.DEBUG, "BuscarEntregarActivity.onActivityResult", "ubicacion activada");
				else
					Logs.add(Logs.DEBUG, "BuscarEntregarActivity.onActivityResult", "ubicacion no activada");
				break;
			}
		}
	}

	/**
	 * Continues after a POD was taken. A contact record chosen for that POD type can replace the
	 * action's "contacto" value, and then the additional-data screen or a direct store follows.
	 */
	public void postPod(String pHora, Record lOpcion, int lPodTipo, byte[] lPodData) throws Throwable
	{
		int lMotivo = lOpcion.getAsInteger("motivo");
		int lContacto = lOpcion.getAsInteger("contacto");
		int lDireccion = lOpcion.getAsInteger("direccion");
		int lConcertar = lOpcion.getAsInteger("concertar");
		int lObservaciones = lOpcion.getAsInteger("observaciones");
		int lBultos = lOpcion.getAsInteger("bultos");

		Record lOpcionContacto = mApplication.getAccionContacto(lOpcion, lPodTipo);
		if (Util.isNotEmpty(lOpcionContacto))
			lContacto = lOpcionContacto.getAsInteger("contacto");

		boolean lLanzarPantallaAdicional = (lMotivo != 0) || (lContacto != 0) || (lDireccion != 0) || (lConcertar != 0) || (lObservaciones != 0) || (lBultos != 0);
		if (lLanzarPantallaAdicional)
			lanzarPantallaDatosAdicionales(pHora, lOpcion, lOpcionContacto, lPodTipo, lPodData);
		else
			lanzarAccion(pHora, lOpcion, null, lPodTipo, lPodData, null, null, null, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null, null);
	}

	@Override
	protected void haContactadoSi(Context context, String pHora, String pTelefono) throws Throwable
	{
		// Both call outcomes go to haContactadoMenu, each with its own menu for a reached or an
		// unreached contact.
		haContactadoMenu(context, RouteApplication.MNU_RECOGIDA_SI_CONTACTADO);
	}
	
	@Override
	protected void haContactadoNo(Context context, String pHora, String pTelefono) throws Throwable
	{
		haContactadoMenu(context, RouteApplication.MNU_RECOGIDA_NO_CONTACTADO);
	}

	/**
	 * Stores a call-start row with code "LI". Location is requested (localizacion 1) and kept only
	 * if the session accepted it. Errors are logged and not passed on.
	 */
	@Override
	public void insertaAccionLlamadaInicio(String pHora, String pTelefono)
	{
		try
		{
			int lRed = mRecogida.getAsInteger("red");
			String lNumero = mRecogida.getAsString("numero");
			insertaRegistroAccionRecogida(pHora, lRed, lNumero, "LI", null, null, 0, null, true, false, false, null, null, null, pTelefono, 0, 0, 0, 1, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null, null);
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "EntregaActivity.insertaLlamada", null, e);
		}

	}
	
	/**
	 * The hour, the action, the POD data and the contact record travel as extras and come back in
	 * the result read by onActivityResult.
	 */
	protected void lanzarPantallaDatosAdicionales(String pHora, Record pOpcion, Record pOpcionContacto, int pPodTipo, byte[] pPodData) throws Throwable
	{
		Intent lIntent = new Intent(this, DatosAdicionalesActivity.class);
		lIntent.putExtra("hora", pHora);
		lIntent.putExtra("accion", (Parcelable) pOpcion);
		lIntent.putExtra("pod_tipo", pPodTipo);
		lIntent.putExtra("pod_data", pPodData);
		lIntent.putExtra("accion_contacto", (Parcelable) pOpcionContacto);
		startActivityForResult(lIntent, RouteApplication.ACTIVITY_DATOS_ADICIONALES);
	}
	
	/**
	 * Expects "HH:MM" text and returns the length in hours. Example: "09:00" to "13:30" gives 13.5
	 * - 9.0 = 4.5; an end earlier than the start gives a negative value.
	 */
	protected double horarioIntervalo(String pHorarioInicio, String pHorarioFin)
	{
		double lHoraInicio = Integer.parseInt(pHorarioInicio.substring(0, 2)) + (Double.parseDouble(pHorarioInicio.substring(3, 5)) / 60.0);  
		double lHoraFin = Integer.parseInt(pHorarioFin.substring(0, 2)) + (Double.parseDouble(pHorarioFin.substring(3, 5)) / 60.0);  
		return lHoraFin - lHoraInicio;
	}

	/**
	 * With a minimum of 0 or less every time is accepted. A window counts only when both ends are
	 * present and it lasts at least the minimum, in hours. With no qualifying window the result
	 * stays true. Otherwise the current time must fall inside the morning or the afternoon window.
	 */
	protected boolean enHorario(int pIntervaloMinimo)
	{
		boolean lOk = true;
		if (pIntervaloMinimo > 0)
		{
			String lHorario = new Fecha().getTimeHH_NN();

			String lHorarioDesdeM = mRecogida.getAsString("hora_desde_m");
			String lHorarioHastaM = mRecogida.getAsString("hora_hasta_m");
			boolean lHorarioM = Util.isNotEmpty(lHorarioDesdeM) && Util.isNotEmpty(lHorarioHastaM);
			if (lHorarioM)
				lHorarioM = (horarioIntervalo(lHorarioDesdeM, lHorarioHastaM) >= pIntervaloMinimo);
			if (lHorarioM)
			{
				// Plain string comparison, so the current time and the window ends need the same
				// zero-padded format.
				lOk = ((lHorario.compareTo(lHorarioDesdeM) >= 0) && (lHorario.compareTo(lHorarioHastaM) <= 0));
			}

			String lHorarioDesdeT = mRecogida.getAsString("hora_desde_t");
			String lHorarioHastaT = mRecogida.getAsString("hora_hasta_t");
			boolean lHorarioT = Util.isNotEmpty(lHorarioDesdeT) && Util.isNotEmpty(lHorarioHastaT);
			if (lHorarioT)
				lHorarioT = (horarioIntervalo(lHorarioDesdeT, lHorarioHastaT) >= pIntervaloMinimo);
			if (lHorarioT)
			{
				// The afternoon window is checked only if the morning check failed. Example:
				// minimum 2, morning 09:00-10:00 ignored, afternoon 15:00-19:00 and now 12:00
				// gives false.
				if (!lOk)
					lOk = ((lHorario.compareTo(lHorarioDesdeT) >= 0) && (lHorario.compareTo(lHorarioHastaT) <= 0));
				else
					lOk = true;
			}
		}
		return lOk;
	}
	
	/**
	 * Second gate. With no call requirement or no phones it goes straight to the location check.
	 * Otherwise at least one earlier call attempt is required. In the two mandatory modes any
	 * phone still returned by llamadasPendientes also blocks the action.
	 */
	protected void procesarPreLlamadas(final String pHora, final Record pOpcion) throws Throwable
	{
		int lLlamar = pOpcion.getAsInteger("llamar");
		String lDescripcion = pOpcion.getAsString("descripcion");

		if ((lLlamar == RouteApplication.OPT_LLAMAR_NONE) || (mTelefonos.size() == 0))
			// No se debe llamar a ningún teléfono para pasar
			procesarPreLocalizacion(pHora, pOpcion);
		else
		{
			// Hay que llamar a algún teléfono para pasar
			int lIntentos = mApplication.llamadasNumeroIntentos(mTelefonos);
			if (lIntentos == 0)
				// Nunca se ha llamado, no se puede indicar la incidencia
				RouteApplication.getAlertDialog(RecogidaActivity.this, lDescripcion, "No puedes indicar esta incidencia si no has contactado con el remitente previamente", null).show();
			else
			{
				if ((lLlamar == RouteApplication.OPT_LLAMAR_OBLIGATORIO_TODOS) || (lLlamar == RouteApplication.OPT_LLAMAR_OBLIGATORIO))
				{
					// Todos los teléfonos
					List<String> lPendientes = mApplication.llamadasPendientes(mTelefonos);
					if (lPendientes.size() > 0)
					{
						RouteApplication.getAlertDialog(RecogidaActivity.this, lDescripcion, "No puedes indicar la incidencia, no has llamado a todos los teléfonos de contacto (intento mínimo " + mApplication.mSesion.mLlamadaMinimo + " s.)", null).show();
						return;
					}
				}
				procesarPreLocalizacion(pHora, pOpcion);				
			}
		}
	}

	/**
	 * Third gate, applied only when the action wants location and the session enables the check.
	 * If location is on, or off but not mandatory, the action goes ahead with the session's
	 * acceptance flag. If it is off and mandatory, a dialog offers the system location settings.
	 */
	protected void procesarPreLocalizacion(String pHora, final Record pOpcion) throws Throwable
	{
		int lLocalizacion = pOpcion.getAsInteger("localizacion");
		if ((lLocalizacion != 0) && (mApplication.mSesion.mAccionesLocalizacionActivar))
		{
			boolean lLocalizacionActiva = mApplication.localizacionCheck();
		    if(lLocalizacionActiva)
		    {
		    	procesarAccion(pHora, pOpcion, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada));
		    }
		    else
		    {
		    	if(!mApplication.mSesion.mAccionesLocalizacionObligatorio)
		    	{
		    		procesarAccion(pHora, pOpcion, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada));
		    	}
		    	else
		    	{
					AlertDialog.Builder lDialog = new AlertDialog.Builder(this);
					lDialog.setTitle("Ubicación");
					lDialog.setMessage("Debes activar los servicios de ubicación para poder indicar esta incidencia");
					lDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent lIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(lIntent, RouteApplication.ACTIVITY_LOCATION_SETTINGS );
						}
					});
					lDialog.setNegativeButton("No aceptar", null);
					lDialog.show();
		    	}
		    }
		}
		else
			procesarAccion(pHora, pOpcion, false); 
	}
	
	/**
	 * Opens a map app through a geo URI. Non-zero stored coordinates are used directly, with the
	 * address as the label. Otherwise an address query is built, e.g. "geo:0,0?q=<remitente>,
	 * <domicilio>, <postal> <poblacion>, ES". The sender name is left out for private-type
	 * collections.
	 */
	public void onMapsClick(View view)
	{
		String lGeo;
		String lDomicilio = mRecogida.getAsString("remitente_domicilio");
		
		Double lLatitud = mRecogida.getAsDouble("latitud");
		Double lLongitud = mRecogida.getAsDouble("longitud");
		if((lLatitud != 0.0) && (lLongitud != 0.0))
		{
			// Si tenemos la latitud y longitud en la recogida, la mostramos 
			// geo:lat,lng?z=20&q=lat,lng(Label
			lGeo = "geo:0,0?q=" + lLatitud.toString() + "," + lLongitud.toString() + "(" + lDomicilio + ")";
		}
		else
		{
			// No tenemos la latitud y longitud en la recogida,
			// la generamos la búsqueda a partir de los datos
			int lTipoRecogida = mRecogida.getAsInteger("tipo_recogida");
			// Bit test on tipo_recogida; any overlap with OPT_ES_TIPO_RECOGIDA_PARTICULAR marks a
			// private sender.
			boolean esTipoParticular = ( lTipoRecogida & RouteApplication.OPT_ES_TIPO_RECOGIDA_PARTICULAR ) != 0;

			String lRemitente = mRecogida.getAsString("remitente");
			String lPostal = mRecogida.getAsString("remitente_postal");
			String lPoblacion = mRecogida.getAsString("remitente_poblacion");
			String lPais = "ES";
			lGeo = "geo:0,0?q=" + (esTipoParticular?"":(lRemitente + ", ")) + lDomicilio + ", " + lPostal + " " + lPoblacion + ", " + lPais;
		}
		Uri uri = Uri.parse(lGeo);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	/**
	 * Lets the driver pick which contact phone to call. The title adds the attempt count and the
	 * time of the last attempt. With an empty phone list nothing is shown.
	 */
	@Override
	protected void llamar()
	{
		if (mTelefonos.size() != 0)
		{
			// Indicar el telefono contra el que se llama
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			int lIntentos = mApplication.llamadasNumeroIntentos(mTelefonos);
			String lLlamadaMensaje = "Teléfonos de contacto";
			if (lIntentos > 0)
			{
				// Characters 11 to 15 of the last attempt's timestamp are kept; for text laid out
				// as yyyy-MM-dd HH:mm:ss that is the HH:mm part.
				String lUltimaLlamadaHora = mApplication.llamadasUltimoIntento(mTelefonos).substring(11,16);
				if (lIntentos == 1)
					lLlamadaMensaje += "\n(1 intento, " + lUltimaLlamadaHora + ")";
				else
					lLlamadaMensaje += "\n(" + lIntentos + " intentos, último " + lUltimaLlamadaHora + ")";
			}
			builder.setTitle(lLlamadaMensaje);
			
			ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, mTelefonos);
			builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String lTelefono = mTelefonos.get(which);
					// The actual dialling and call tracking happen in the inherited
					// llamarTelefono.
					llamarTelefono(lTelefono);
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	/**
	 * Stores a call-end row with code "LF", including the call length and whether contact was
	 * made. Location is requested as for the call-start row. Errors are logged and not passed on.
	 */
	@Override
	public void insertaAccionLlamadaFin(String pHora, String pTelefono, int pLlamadaSegundos, boolean pHaContactado, int pConversacionSegundos)
	{
		try
		{
			int lRed = mRecogida.getAsInteger("red");
			String lNumero = mRecogida.getAsString("numero");
			insertaRegistroAccionRecogida(pHora, lRed, lNumero, "LF", null, null, 0, null, true, pHaContactado, false, null, null, null, pTelefono, pLlamadaSegundos, 0, 0, 1, Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), null, null);
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "EntregaActivity.insertaLlamada", null, e);
		}		
	}
	
	/**
	 * Dispatches on the action code: "CL" does nothing, "LD" opens the phone chooser, and any
	 * other code enters the time, call and location checks. Errors are printed and not passed on.
	 */
	@Override
	protected void procesaAccion(String pHora, Record pOpcion)
	{
		String lAccion = pOpcion.getAsString("accion");
		if (!lAccion.equals("CL"))
		{
			if (lAccion.equals("LD"))
			{
				// Lanzar el dialogo de seleccion del Telefono
				onLlamarClick(null);
			}
			else
			{
				// acciones que pueden tener horarios restringidos
				try
				{
					procesarEnHorario(pHora, pOpcion);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Spinner adapter over action records that shows each record's "descripcion" in both the
	 * closed and the drop-down views.
	 */
	public class AccionesAdapter extends ArrayAdapter<Record> implements SpinnerAdapter
	{
		public AccionesAdapter(Context context, int textViewResourceId, List<Record> objects)
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent, R.layout.spinner_dropdown_item, R.id.spinner_dropdown_item_label);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent, R.layout.spinner_item, R.id.spinner_item_label);
		}
		
		/**
		 * A new view is inflated only when none is given for reuse. Its label is kept in the
		 * view's tag, so a reused view skips findViewById. A null item leaves the label's previous
		 * text.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent, int pResourceLayoutId, int pResourceTextViewId)
		{
			View v = convertView;
			TextView lblDescripcion;
			
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(pResourceLayoutId, null);
				lblDescripcion = (TextView) v.findViewById(pResourceTextViewId);
				v.setTag(lblDescripcion);
			}
			else
			{
				lblDescripcion = (TextView) v.getTag();
			}
			Record dato = getItem(position);
			if (dato != null)
			{
				lblDescripcion.setText(dato.getAsString("descripcion"));
			}
			return v;
		}
		
	}
	
	@Override
	protected int getId()
	{
		// Identifies this screen to the shared code with RouteApplication.ACTIVITY_RECOGIDA.
		return RouteApplication.ACTIVITY_RECOGIDA;
	}

	/**
	 * On each call-log change, reads the newest entry and handles it only if it is an outgoing
	 * call to the pending call's phone or to the session extension. It then stores the
	 * conversation length and closes the call through llamadaFin. The outcome is asked for when
	 * the current activity is a FichaBaseActivity; otherwise an "LF" row without contact is
	 * stored.
	 */
	class RecogidaCallLogObserver extends ContentObserver
	{
		private Context mContext;
		
        public RecogidaCallLogObserver(Handler handler, Context pContext)
        {
            super(handler);
            mContext = pContext;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);

            Cursor lCallLogCursor = null;
            try
            {
	     	   	// Sorting by date descending puts the most recent call first, so moveToFirst
	     	   	// reaches it.
	     	   	lCallLogCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
	            if((lCallLogCursor != null) && (lCallLogCursor.moveToFirst()))
	            {
	           		// The call type is read as text and parsed to compare it with OUTGOING_TYPE.
	           		int lCallLogTipo = Integer.parseInt(lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.TYPE)));
	           		if(lCallLogTipo == CallLog.Calls.OUTGOING_TYPE)
	           		{
	           			String lCallLogNumero = lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.NUMBER));
	           			int lCallLogDuracion = lCallLogCursor.getInt(lCallLogCursor.getColumnIndex(CallLog.Calls.DURATION));
	           			// With no pending call in mLlamada the change is ignored.
	           			if (Util.isNotEmpty(mLlamada))
	           			{
	           				String lLlamadaTelefono = mLlamada.getAsString("telefono");
	           				if (lCallLogNumero.equals(lLlamadaTelefono) || lCallLogNumero.equals(mApplication.mSesion.mTelefonoExtension))
	           				{
	           					Fecha lHora = new Fecha();
		           				mLlamada.put("llamada_conversacion_segundos", lCallLogDuracion);
	           					mApplication.llamadaFin(mLlamada, lHora);
	           					// The call length is read after llamadaFin has run on the same
	           					// record.
	           					int lLlamadaSegundos = mLlamada.getAsInteger("llamada_segundos");
	           					if (mApplication.mActivityActual instanceof FichaBaseActivity)
	           						haContactado(mContext, lHora.getDateYYYY_MM_SSHH_NN_SS(), lLlamadaTelefono, lLlamadaSegundos, lCallLogDuracion);
	           					else
	           						insertaAccionLlamadaFin(lHora.getDateYYYY_MM_SSHH_NN_SS(), lLlamadaTelefono, lLlamadaSegundos, false, 0);
	           				}
	           			}
		           	}
	            }
            }
            catch (Throwable e)
            {
				Logs.add(Logs.ERROR, "FicheBaseActivity.CallLogObserver.onChange", null, e);
            }
            finally
            {
            	// The cursor is closed in every case, also after an error.
            	if (lCallLogCursor != null)
            		lCallLogCursor.close();
            }
        }
    }
 }

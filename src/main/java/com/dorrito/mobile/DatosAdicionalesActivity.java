/*
 * Collects the extra data that an action needs before it is completed (scheduled date or time
 * slot, contact, ID number, reason, new address, notes and parcel count) and returns it to the
 * calling activity as result extras. Integer levels read from the action Record, optionally
 * overridden by a second contact Record, decide which sections are shown and which are required.
 * onCreate reads the extras, establecerVistas binds views and fills the time-slot spinner, then
 * configuraSegunDatos hides or marks each section. A five-character postal code starts a
 * background lookup whose result fills the town and a hidden centre field on the UI thread.
 * aceptar validates the sections in a fixed order and finishes with RESULT_OK only when every
 * check passes, while Back asks for confirmation and finishes with RESULT_CANCELED.
 */
package com.dorrito.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrito.mobile.lib.AutocompleteUtil;
import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.ws.IRouteService;
import com.dorrito.mobile.ws.RouteService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Screen driven by the integer levels in mAccion: 0 hides a section, and a value at or above the
 * matching RouteApplication OPT_*_OBLIGATORIO constant makes it required and adds " (*)" to its
 * label.
 */
public class DatosAdicionalesActivity extends RouteActionBarActivity {

	/**************************************** CONSTANTES ****************************************/
	
	/** Extras */
	public static final String EXTRA_ACCION = "accion";
	/**
	 * The same keys are read from the launching intent in onCreate and written to the result
	 * intent in aceptar; the action, hour and POD values are returned exactly as they were
	 * received.
	 */
	public static final String EXTRA_ACCION_CONTACTO = "accion_contacto";
	public static final String EXTRA_CONTACTO = "contacto";
	public static final String EXTRA_DNI = "dni";
	public static final String EXTRA_MOTIVO = "motivo";
	public static final String EXTRA_DIRECCION = "direccion";
	public static final String EXTRA_POSTAL = "postal";
	public static final String EXTRA_POBLACION = "poblacion";
	public static final String EXTRA_OBSERVACIONES = "observaciones";
	public static final String EXTRA_BULTOS = "bultos";
	public static final String EXTRA_FECHA_CONCERTADA = "fecha_concertada";
	public static final String EXTRA_HORARIO_CONCERTADO_INICIO = "horario_concertado_inicio";
	public static final String EXTRA_HORARIO_CONCERTADO_FIN = "horario_concertado_fin";
	public static final String EXTRA_HORA = "hora";
	public static final String EXTRA_POD_TIPO = "pod_tipo";
	public static final String EXTRA_POD_DATA = "pod_data";
	
	/** Persistencia de variables */
	protected static final String SAVE_FECHA_CONCERTADA = "fecha_concertada";
	/**
	 * Keys for the saved-instance bundle; they hold the values that live only in fields, not in
	 * views, such as the date and time window chosen in the scheduling dialog and the values
	 * passed through.
	 */
	protected static final String SAVE_HORARIO_CONCERTADO_INICIO = "horario_concertado_inicio";
	protected static final String SAVE_HORARIO_CONCERTADO_FIN = "horario_concertado_fin";
	protected static final String SAVE_ACCION = "accion";
	protected static final String SAVE_ACCION_CONTACTO = "accion_contacto";
	protected static final String SAVE_HORA = "hora";
	protected static final String SAVE_POD_TIPO = "pod_tipo";
	protected static final String SAVE_POD_DATA = "pod_data";

	/**************************************** PROPIEDADES ****************************************/
	
	/** Parte generica */
	protected Record mAccion;
	/**
	 * When present, this Record replaces the contact level and label from mAccion and supplies the
	 * ID-number level and label; configuraControles and aceptar apply the same override, so what
	 * is validated matches what is shown.
	 */
	protected Record mAccionContacto;
	protected String mDireccion;
	protected String mPoblacion;
	protected String mPostal;
	/**
	 * Last five-character postal code for which a lookup was started; it stops focus loss from
	 * repeating a lookup the text watcher already began, and it is reset to empty whenever the
	 * text is not a new five-character code.
	 */
	protected String mPostalOld = "";
	/**
	 * Set only when the scheduling dialog accepts a date; aceptar rejects the form while it is
	 * empty and scheduling applies.
	 */
	protected String mFechaConcertada;
	protected String mHorarioConcertadoInicio;
	protected String mHorarioConcertadoFin;
	protected String mHora;
	protected int mPodTipo;
	/**
	 * Passed through untouched from the launching intent to the result intent, and kept across
	 * recreation by onSaveInstanceState.
	 */
	protected byte[] mPodData;

	/** Componentes */
	LinearLayout lytSwitchFechaConcertada;
	/**
	 * Only one of these two is bound, chosen by esApi10; the other stays null, so every access has
	 * to test the same condition, as aceptar does.
	 */
	Switch chkFecha14;
	CheckBox chkFecha10;
	LinearLayout lytFechaConcertada;
	TextView lblFechaConcertada;
	TextView lblFechaConcertadaValor;
	LinearLayout lytHorario;
	TextView lblHorario;
	Spinner spnHorario;
	LinearLayout lytContacto;
	TextView lblContacto;
	AutoCompleteTextView txtContacto;
	/**
	 * History list returned when the autocomplete is loaded in configuraControles and handed back
	 * to AutocompleteUtil when a valid value is saved in aceptar.
	 */
	protected List<String> mListaContactos;
	LinearLayout lytDni;
	TextView lblDni;
	AutoCompleteTextView txtDni;
	protected List<String> mListaDni;
	LinearLayout lytMotivo;
	TextView lblMotivo;
	EditText txtMotivo;
	LinearLayout lytDireccion;
	TextView lblDireccion;
	EditText txtDireccion;
	TextView lblPoblacion;
	EditText txtPostal;
	EditText txtCentro;
	EditText txtPoblacion;
	TextView lblCentro;
	LinearLayout lytObservaciones;
	TextView lblObservaciones;
	EditText txtObservaciones;
	LinearLayout lytBultos;
	TextView lblBultos;
	EditText txtBultos;
	
	/** Horas */
	List<HorarioItem> mHorarios = new ArrayList<HorarioItem>();
	/**
	 * mHoraMin is the rounded current hour, and mHorarioMin and mHorarioMax bound the slots that
	 * cargarHoras builds into mHorarios, whose order must match the spinner positions used in
	 * aceptar.
	 */
	private int mHoraMin;
	private int mHorarioMin;
	private int mHorarioMax;
	
	/**
	 * Layout and extras are set up before establecerVistas, and views are bound before
	 * configuraSegunDatos reads them; any failure is logged and reported in an alert, and the
	 * screen stays open in whatever state it reached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.datos_adicionales);

			Bundle params = getIntent().getExtras();
			// Fields keep their defaults (null, or 0 for mPodTipo) when the intent carries no
			// extras.
			if (Util.isNotEmpty(params)) {
				mHora = params.getString(EXTRA_HORA);
				// mAccion is dereferenced by configuraControles and aceptar; without it the
				// configuration step throws and the catch below shows the error alert.
				mAccion = params.getParcelable(EXTRA_ACCION);
				mAccionContacto = params.getParcelable(EXTRA_ACCION_CONTACTO);
				mDireccion = params.getString(EXTRA_DIRECCION);
				mPostal = params.getString(EXTRA_POSTAL);
				mPoblacion = params.getString(EXTRA_POBLACION);
				// Bundle.getInt returns 0 when the key is absent.
				mPodTipo = params.getInt(EXTRA_POD_TIPO);
				mPodData = params.getByteArray(EXTRA_POD_DATA);
			}
			
			// Binds every view and fills the time-slot spinner; must run first because
			// configuraSegunDatos changes the views bound here.
			establecerVistas();
			
			configuraSegunDatos();
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "DatosAdicionalesActivity.onCreate", null, e);
			RouteApplication.getAlertDialog(this, "ERROR", "Se ha producido un error al crear la pantalla", null).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds the accept item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.datos_adicionales, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The accept item runs the whole validation; the screen finishes only if it passes, and
		// the superclass still receives the item either way.
		if (item.getItemId() == R.id.datos_adicionales_mnu_aceptar) {
			aceptar();
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		// Form text is not written here; only the values kept in fields are saved.
		super.onSaveInstanceState(savedInstance);
		
		savedInstance.putParcelable(SAVE_ACCION, mAccion);
		savedInstance.putParcelable(SAVE_ACCION_CONTACTO, mAccionContacto);
		savedInstance.putString(SAVE_FECHA_CONCERTADA, mFechaConcertada);
		savedInstance.putString(SAVE_HORARIO_CONCERTADO_INICIO, mHorarioConcertadoInicio);
		savedInstance.putString(SAVE_HORARIO_CONCERTADO_FIN, mHorarioConcertadoFin);
		savedInstance.putInt(SAVE_POD_TIPO, mPodTipo);
		savedInstance.putByteArray(SAVE_POD_DATA, mPodData);
		savedInstance.putString(SAVE_HORA, mHora);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		// Runs after onCreate on recreation, so configuraSegunDatos is called a second time on
		// views it has already configured; the label code in configuraControles is written to
		// tolerate that.
		super.onRestoreInstanceState(savedInstance);

		try {
			mAccion = savedInstance.getParcelable(SAVE_ACCION);
			mAccionContacto = savedInstance.getParcelable(SAVE_ACCION_CONTACTO);
			mFechaConcertada = savedInstance.getString(SAVE_FECHA_CONCERTADA);
			mHorarioConcertadoInicio = savedInstance.getString(SAVE_HORARIO_CONCERTADO_INICIO);
			mHorarioConcertadoFin = savedInstance.getString(SAVE_HORARIO_CONCERTADO_FIN);
			// Explicit default 0 matches the default that onCreate gets from getInt.
			mPodTipo = savedInstance.getInt(SAVE_POD_TIPO, 0);
			mPodData = savedInstance.getByteArray(SAVE_POD_DATA);
			mHora = savedInstance.getString(SAVE_HORA);
			
			// Reapplies visibility and labels using the restored Records, which may differ from
			// the intent extras.
			configuraSegunDatos();
		} catch (Throwable e) {
			Logs.add(Logs.ERROR,"DatosAdicionalesActivity.onRestoreInstanceState", null, e);
		}
	}
	
	/**
	 * establecerVistas Busca los componentes disponibles en la vista
	 */
	@SuppressLint("NewApi")
	protected void establecerVistas() {
		lytSwitchFechaConcertada = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_switch_fecha_concertada);
		// Older devices use a CheckBox and newer ones a Switch under the same id; both listeners
		// only show or hide the date row, and they can refer to lytFechaConcertada, bound a few
		// lines later, because they fire only when the user toggles.
		if (mApplication.esApi10()) {
			chkFecha10 = (CheckBox) findViewById(R.id.datos_adicionales_chk_fecha);
			chkFecha10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					lytFechaConcertada.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			chkFecha14 = (Switch) findViewById(R.id.datos_adicionales_chk_fecha);
			chkFecha14.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					lytFechaConcertada.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
		}
		lytFechaConcertada = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_fecha_concertada);
		lblFechaConcertada = (TextView) findViewById(R.id.datos_adicionales_lbl_fecha_concertada);
		lblFechaConcertadaValor = (TextView) findViewById(R.id.datos_adicionales_lbl_fecha_concertada2);
		// Tapping the date row opens the scheduling dialog, which writes mFechaConcertada and the
		// time window when it accepts.
		lytFechaConcertada.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				lanzarPantallaConcertar(mAccion);
			}
		});
		
		lytHorario = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_horario);
		lblHorario = (TextView) findViewById(R.id.datos_adicionales_lbl_horario);
		spnHorario = (Spinner) findViewById(R.id.datos_adicionales_spn_horario);
		// The first slot never starts before the rounded current hour; for example at 10:45 the
		// base is 11, and with a session minimum of 9 the slots start at 11.
		mHoraMin = getHoraBase();
		mHorarioMin = Math.max(mApplication.mSesion.mHorarioMinimo, mHoraMin);
		mHorarioMax = mApplication.mSesion.mHorarioMaximo;
		cargarHoras(mApplication.mSesion.mHorarioIntervalo, mHorarioMin, mHorarioMax);
		
		lytContacto = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_contacto);
		lblContacto = (TextView) findViewById(R.id.datos_adicionales_lbl_contacto);
		txtContacto = (AutoCompleteTextView) findViewById(R.id.datos_adicionales_txt_contacto);
		
		lytDni = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_dni);
		lblDni = (TextView) findViewById(R.id.datos_adicionales_lbl_dni);
		txtDni = (AutoCompleteTextView) findViewById(R.id.datos_adicionales_txt_dni);
		
		lytMotivo = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_motivo);
		lblMotivo = (TextView) findViewById(R.id.datos_adicionales_lbl_motivo);
		txtMotivo = (EditText) findViewById(R.id.datos_adicionales_txt_motivo);
		
		lytDireccion = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_direccion);
		lblDireccion = (TextView) findViewById(R.id.datos_adicionales_lbl_direccion);
		txtDireccion = (EditText) findViewById(R.id.datos_adicionales_txt_direccion);
		lblPoblacion = (TextView) findViewById(R.id.datos_adicionales_lbl_poblacion);
		txtPostal = (EditText) findViewById(R.id.datos_adicionales_txt_postal);
		// Starts a lookup when the postal field loses focus, covering the case where the watcher
		// below did not start one for the current text.
		txtPostal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) {
		        	String lValue = txtPostal.getText().toString().trim();
		        	
					// Requires exactly five characters after trimming and a value different from
					// the last one looked up, so one code triggers one lookup.
					if (lValue.length()==5 && !lValue.equals(mPostalOld)) {
						mPostalOld = lValue;
				    	// Carga de datos de los demás campos
				    	CargarPostalThread lCargarPostalThread = new CargarPostalThread(lValue);
				    	lCargarPostalThread.start();
					}
		        }
		    }
		});
		// Every edit clears the hidden centre, so a centre from an earlier code never survives a
		// change of postal code.
		txtPostal.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String lValue = txtPostal.getText().toString().trim();
				txtCentro.setText("");
				// A new five-character code starts a lookup; any other text clears the town and
				// resets mPostalOld so that typing the same code again looks it up again.
				if (lValue.length()==5 && !lValue.equals(mPostalOld)) {
					mPostalOld = lValue;
			    	// Carga de datos de los demás campos
			    	CargarPostalThread lCargarPostalThread = new CargarPostalThread(lValue);
			    	lCargarPostalThread.start();
			    } else {
					txtPoblacion.setText("");
					mPostalOld = "";
			    }
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// Returns false, so every key event continues to the field's default handling.
		txtPostal.setOnKeyListener(new View.OnKeyListener() {
			@Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            return false;
	        }
		});
		txtCentro = (EditText) findViewById(R.id.datos_adicionales_txt_centro);
		// Hidden field holding the centre number from the postal lookup; aceptar reads it to
		// decide whether the new address changes centre.
		txtCentro.setVisibility(View.GONE);
		txtPoblacion = (EditText) findViewById(R.id.datos_adicionales_txt_poblacion);
		lblCentro = (TextView) findViewById(R.id.datos_adicionales_lbl_centro_aviso);
		
		lytObservaciones = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_observaciones);
		lblObservaciones = (TextView) findViewById(R.id.datos_adicionales_lbl_observaciones);
		txtObservaciones = (EditText) findViewById(R.id.datos_adicionales_txt_observaciones);

		lytBultos = (LinearLayout) findViewById(R.id.datos_adicionales_lyt_bultos);
		lblBultos = (TextView) findViewById(R.id.datos_adicionales_lbl_bultos);
		txtBultos = (EditText) findViewById(R.id.datos_adicionales_txt_bultos);
	}
	
	/**
	 * Rounds the current time to the nearest hour: 14:29 gives 14 and 14:30 gives 15; at 23:30 or
	 * later the result is 24, because there is no wrap.
	 */
	protected int getHoraBase() {
		Fecha lAhora = new Fecha();
		int lHora = lAhora.getHour();
		if (lAhora.getMinute() >= 30) {
			lHora++;
		}
		return lHora;
	}
	
	/**
	 * Rebuilds the slot list: a "NULL" entry meaning no slot, then one slot per whole hour from
	 * min(pMinimo, pMaximo - pIntervalo) to pMaximo - pIntervalo, each lasting pIntervalo hours.
	 * With interval 2, minimum 9 and maximum 14 it gives 9-11, 10-12, 11-13 and 12-14; with
	 * minimum 15 the min() lowers the start to 12, so at least one real slot always exists.
	 */
	public void cargarHoras(int pIntervalo, int pMinimo, int pMaximo) {
		mHorarios = new ArrayList<HorarioItem>();
		mHorarios.add(HorarioItem.getInstance("NULL"));
		for (int i = Math.min(pMinimo, pMaximo - pIntervalo); i <= pMaximo - pIntervalo; i++) {
			mHorarios.add(HorarioItem.getInstance(i, 0, i+pIntervalo, 0));
		}
		
		// The adapter shares mHorarios, so spinner position 0 is the "NULL" entry and later
		// positions index the same list aceptar reads.
		HorarioAdapter lSpinnerAdapter = new HorarioAdapter(this, R.layout.spinner_item_horario, mHorarios);
		spnHorario.setAdapter(lSpinnerAdapter);
	}
	
	/**
	 * Checks the sections in a fixed order (scheduling, contact, ID, reason, address, notes,
	 * parcels). Each block runs only while lOk is still true, so at most one alert is shown and
	 * focus moves to the first field that fails. The result intent is set and the screen finished
	 * only when everything passes.
	 */
	@SuppressLint("NewApi")
	protected void aceptar() {
		boolean lOk = true;
		
		int lConcertar = mAccion.getAsInteger("concertar");
		int lMotivo = mAccion.getAsInteger("motivo");
		int lDireccion = mAccion.getAsInteger("direccion");
		int lObservaciones = mAccion.getAsInteger("observaciones");
		int lContacto = mAccion.getAsInteger("contacto");
		int lDni = 0; 
		// Same contact override as configuraControles, so validation follows the fields that were
		// actually shown.
		if (Util.isNotEmpty(mAccionContacto)) {
			lContacto = mAccionContacto.getAsInteger("contacto");
			lDni = mAccionContacto.getAsInteger("dni");
		}
		// The ID number is tied to the contact: with no contact section there is no ID check.
		if (lContacto == 0) {
			lDni = 0;
		}
		int lBultos = mAccion.getAsInteger("bultos");
		int lHorario = mAccion.getAsInteger("horario");
		
		Intent lIntent = new Intent();

		// Scheduling a date takes precedence over a time slot; only one of these two blocks runs,
		// matching configuraControles, which hides the slot row whenever scheduling applies.
		if (lOk && lConcertar != 0) {
			// Fecha concertada
			boolean lConcertarOtraFecha = true;
			// At the optional level a date is required only while the switch is on; at any other
			// non-zero level it is always required.
			if (lConcertar == RouteApplication.OPT_CONCERTAR_OPCIONAL) {
				if (mApplication.esApi10()) {
					lConcertarOtraFecha = chkFecha10.isChecked();
				} else {
					lConcertarOtraFecha = chkFecha14.isChecked();
				}
			}
			if (Util.isEmpty(mFechaConcertada) && lConcertarOtraFecha) {
				RouteApplication.getAlertDialog(this, "Error", "Debes indicar la fecha concertada", null).show();
				lOk = false;
			}
			// The extras are added even when the check failed, but the intent is used only if
			// every later check also passes.
			lIntent.putExtra(EXTRA_FECHA_CONCERTADA, mFechaConcertada);
			lIntent.putExtra(EXTRA_HORARIO_CONCERTADO_INICIO, mHorarioConcertadoInicio);
			lIntent.putExtra(EXTRA_HORARIO_CONCERTADO_FIN, mHorarioConcertadoFin);
		} else if (lOk && lHorario != 0) {
			// Horario concertado
			String lHorarioItem = mHorarios.get(spnHorario.getSelectedItemPosition()).first;
			if ("NULL".equals(lHorarioItem)) {
				// Choosing no slot is accepted below the required level and simply sends no slot
				// extras.
				if (lHorario >= RouteApplication.OPT_HORARIO_OBLIGATORIO) {
					RouteApplication.getAlertDialog(this, "Horario concertado", "Debes indicar el horario concertado", null).show();
					lOk = false;
				}
			} else {
				// The start and end labels are derived from the selected item's first value by
				// HorarioItem's helpers.
				String lHorarioInicio = HorarioItem.getHorarioInicioLabel(lHorarioItem);
				String lHorarioFin = HorarioItem.getHorarioFinLabel(lHorarioItem);
				lIntent.putExtra(EXTRA_HORARIO_CONCERTADO_INICIO, lHorarioInicio);
				lIntent.putExtra(EXTRA_HORARIO_CONCERTADO_FIN, lHorarioFin);
			}
		}
		
		if (lOk && lContacto != 0) {
			// Contacto
			String lValor = txtContacto.getText().toString().toUpperCase(Locale.getDefault()).trim();
			if (Util.isEmpty(lValor)) {
				// An empty contact fails only at the required level, but a non-empty one must
				// always match the session pattern; String.matches needs the whole string to
				// match.
				if (lContacto >= RouteApplication.OPT_CONTACTO_OBLIGATORIO_REV) {
					RouteApplication.getAlertDialog(this, "Error", "Debes indicar el contacto", null).show();
					txtContacto.requestFocus();
					Logs.add(Logs.INFO, "DatosAdicionalesActivity.aceptar", "Contacto: (empty)");
					lOk = false;
				}
			} else {
				// Formato
				if (!lValor.matches(mApplication.mSesion.mContactoDestinatarioRegex)) {
					RouteApplication.getAlertDialog(this, "Error", "Debes indicar el nombre y apellidos", null).show();
					txtContacto.requestFocus();
					Logs.add(Logs.INFO, "DatosAdicionalesActivity.aceptar", "Contacto: " + lValor);
					lOk = false;
				}
			}
			if (lOk) {
				// History is saved only for a value that passed, with a size argument of 1000.
				AutocompleteUtil.saveListaAutocomplete(this, txtContacto, "dorrito_pod_autocomplete.txt", mListaContactos, AutocompleteUtil.Localizacion.localeAuto, 1000);
			}
			lIntent.putExtra(EXTRA_CONTACTO, lValor);
		}
		
		if (lOk && lDni != 0) {
			// Dni
			String lValor = txtDni.getText().toString().toUpperCase(Locale.getDefault()).trim();
			// Same empty-versus-format rule as the contact, using the session's ID-number pattern.
			if (Util.isEmpty(lValor)) {
				if (lDni >= RouteApplication.OPT_DNI_OBLIGATORIO_REV) {
					RouteApplication.getAlertDialog(this, "Error", "Debes indicar el DNI/NIF/NIE", null).show();
					txtDni.requestFocus();
					Logs.add(Logs.INFO, "DatosAdicionalesActivity.aceptar", "Dni: (empty)");
					lOk = false;
				}
			} else {
				// Formato
				if (!lValor.matches(mApplication.mSesion.mContactoDniRegex)) {
					RouteApplication.getAlertDialog(this, "Error", "Debes indicar DNI/NIF/NIE válido", null).show();
					txtDni.requestFocus();
					Logs.add(Logs.INFO, "DatosAdicionalesActivity.aceptar", "Dni: " + lValor);
					lOk = false;
				}
			}
			if (lOk) {
				AutocompleteUtil.saveListaAutocomplete(this, txtDni, "dorrito_dni_autocomplete.txt", mListaDni, AutocompleteUtil.Localizacion.localeAuto, 1000);
			}
			lIntent.putExtra(EXTRA_DNI, lValor);
		}
		
		if (lOk && lMotivo != 0) {
			// Motivo
			String lValor = txtMotivo.getText().toString().toUpperCase(Locale.getDefault()).trim();
			// An empty reason fails only at the required level; there is no format check.
			if (lMotivo >= RouteApplication.OPT_MOTIVO_OBLIGATORIO_REV && Util.isEmpty(lValor)) {
				RouteApplication.getAlertDialog(this, "Error", "Debes indicar el motivo", null).show();
				txtMotivo.requestFocus();
				lOk = false;
			}
			lIntent.putExtra(EXTRA_MOTIVO, lValor);
		}
		
		// Address, postal code, town and centre are checked in that order, each step only while
		// the previous ones passed.
		if (lOk && lDireccion != 0) {
			// Direccion
			String lValor = txtDireccion.getText().toString().toUpperCase(Locale.getDefault()).trim();
			if (Util.isEmpty(lValor) && lDireccion >= RouteApplication.OPT_DIRECCION_OBLIGATORIO_REV) {
				RouteApplication.getAlertDialog(this, "Error", "Debes indicar la nueva dirección", null).show();
				txtDireccion.requestFocus();
				lOk = false;
			}
			lIntent.putExtra(EXTRA_DIRECCION, lValor);
			if (lOk) {
				// Postal
				lValor = txtPostal.getText().toString().toUpperCase(Locale.getDefault()).trim();
				// An empty code is allowed below the required level, but any non-empty code
				// shorter than five characters is rejected at every level; for example "2800"
				// fails, while a longer code passes this check.
				if (Util.isEmpty(lValor) && lDireccion >= RouteApplication.OPT_DIRECCION_OBLIGATORIO_REV) {
					RouteApplication.getAlertDialog(this, "Error", "Debes indicar el código postal", null).show();
					txtPostal.requestFocus();
					lOk = false;
				} else if (!Util.isEmpty(lValor) && lValor.length() < 5) {
					RouteApplication.getAlertDialog(this, "Error", "Debes indicar el código postal", null).show();
					txtPostal.requestFocus();
					lOk = false;
				}
				lIntent.putExtra(EXTRA_POSTAL, lValor);
			}
			if (lOk) {
				// Poblacion
				lValor = txtPoblacion.getText().toString().toUpperCase(Locale.getDefault()).trim();
				if (Util.isEmpty(lValor) && lDireccion >= RouteApplication.OPT_DIRECCION_OBLIGATORIO_REV) {
					RouteApplication.getAlertDialog(this, "Error", "Debes indicar la población", null).show();
					// Focus moves to the postal field, not the town field, when the town is
					// missing.
					txtPostal.requestFocus();
					lOk = false;
				}
				lIntent.putExtra(EXTRA_POBLACION, lValor);
			}
			// When the session forbids a change of centre, the centre found by the lookup must
			// equal the user's centre; an empty centre, for example after an edit cleared it,
			// passes this check.
			if (lOk && !mApplication.mSesion.mPermitirCambioCentro) {
				// Verifica que no se cambie de centro
				lValor = txtCentro.getText().toString();
				if (Util.isNotEmpty(lValor)) {
					// txtCentro is only filled with String.valueOf of an int in this class, so the
					// parse receives digits.
					int lCentro = Integer.parseInt(lValor);
					if (lCentro != mApplication.mSesion.usuario.centro) {
						RouteApplication.getAlertDialog(this, "Error", "La población implica un cambio de centro", null).show();
						txtPostal.requestFocus();
						lOk = false;
					}
				}
			}
		}
		
		if (lOk && lObservaciones != 0) {
			// Observaciones
			String lValor = txtObservaciones.getText().toString().toUpperCase(Locale.getDefault()).trim();
			// Empty notes fail only at the required level.
			if (lObservaciones >= RouteApplication.OPT_OBSERVACIONES_OBLIGATORIO_REV && Util.isEmpty(lValor)) {
				RouteApplication.getAlertDialog(this, "Error", "Debes indicar observaciones", null).show();
				txtObservaciones.requestFocus();
				lOk = false;
			}
			lIntent.putExtra(EXTRA_OBSERVACIONES, lValor);
		}
		
		if (lOk && lBultos != 0) {
			String lValor = txtBultos.getText().toString().toUpperCase(Locale.getDefault()).trim();
			// The parcel count is only checked for being empty at the required level and is
			// returned as text.
			if (lBultos >= RouteApplication.OPT_BULTOS_OBLIGATORIO && Util.isEmpty(lValor)) {
				RouteApplication.getAlertDialog(this, "Error", "Debes indicar los bultos recogidos", null).show();
				txtBultos.requestFocus();
				lOk = false;
			}
			lIntent.putExtra(EXTRA_BULTOS, lValor);
		}
		
		// Supera todas las comprobaciones, asigna datos y sale
		if (lOk) {
			// The cast selects the Parcelable overload of putExtra; these four values go back
			// exactly as received or restored.
			lIntent.putExtra(EXTRA_ACCION, (Parcelable) mAccion);
			lIntent.putExtra(EXTRA_HORA, mHora);
			lIntent.putExtra(EXTRA_POD_TIPO, mPodTipo);
			lIntent.putExtra(EXTRA_POD_DATA, mPodData);
			setResult(RESULT_OK, lIntent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly but asks for confirmation first.
		cancelar();
	}

	protected void cancelar() {
		// The positive button finishes with RESULT_CANCELED and an empty intent; the negative
		// button only closes the dialog and leaves the form as it is.
		AlertDialog lCancelarDialog = new AlertDialog.Builder(this).create();
		lCancelarDialog.setTitle("Cancelar");
		lCancelarDialog.setMessage("¿Deseas cancelar la acción?");
		lCancelarDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Intent lIntent = new Intent();
				setResult(RESULT_CANCELED, lIntent);
				finish();
			}
		});
		lCancelarDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		lCancelarDialog.show();
	}

	protected void configuraSegunDatos() throws Throwable {
		// Called from onCreate and again from onRestoreInstanceState, so everything it does must
		// be safe to repeat.
		configuraControles();
	}

	protected void configuraControles() throws Throwable {
		// Hides each section whose level is 0 and marks required ones with " (*)"; most labels are
		// rebuilt from the Record strings, so repeating the call does not stack markers.
		int lConcertar = mAccion.getAsInteger("concertar");
		String lConcertarMensaje = mAccion.getAsString("concertar_mensaje");
		int lMotivo = mAccion.getAsInteger("motivo");
		String lMotivoEtiqueta = mAccion.getAsString("motivo_etiqueta");
		int lDireccion = mAccion.getAsInteger("direccion");
		int lObservaciones = mAccion.getAsInteger("observaciones");
		int lContacto = mAccion.getAsInteger("contacto");
		String lContactoEtiqueta = mAccion.getAsString("contacto_etiqueta");
		int lDni = 0;
		String lDniEtiqueta = "";
		int lBultos = mAccion.getAsInteger("bultos");
		String lBultosMensaje = mAccion.getAsString("bultos_mensaje");
		int lHorario = mAccion.getAsInteger("horario");
		String lHorarioMensaje = mAccion.getAsString("horario_mensaje");
		
		if (lConcertar != 0) {
			// Concertar Fecha
			if (lConcertar != RouteApplication.OPT_CONCERTAR_OPCIONAL) {
				lytSwitchFechaConcertada.setVisibility(View.GONE);
				lConcertarMensaje += " (*)";
			}
			lblFechaConcertada.setText(lConcertarMensaje);
			
			// Concertar Horario
			lytHorario.setVisibility(View.GONE);
		} else {
			lytSwitchFechaConcertada.setVisibility(View.GONE);
			lytFechaConcertada.setVisibility(View.GONE);
			
			// The slot row is used only when no date scheduling applies; it is marked at or above
			// the required level.
			if (lHorario != 0) {
				if (lHorario >= RouteApplication.OPT_HORARIO_OBLIGATORIO) {
					lHorarioMensaje += " (*)";
				}
				lblHorario.setText(lHorarioMensaje);
			} else {
				lytHorario.setVisibility(View.GONE);
			}
		}
		
		// Contacto Destinatario
		if (Util.isNotEmpty(mAccionContacto)) {
			lContacto = mAccionContacto.getAsInteger("contacto");
			lContactoEtiqueta = mAccionContacto.getAsString("contacto_etiqueta");
			lDni = mAccionContacto.getAsInteger("dni");
			lDniEtiqueta = mAccionContacto.getAsString("dni_etiqueta");
		}
		// Hiding the contact also hides the ID number, as in aceptar.
		if (lContacto == 0) {
			lDni = 0;
		}
		if (lContacto != 0) {
			if (lContacto >= RouteApplication.OPT_CONTACTO_OBLIGATORIO_REV) {
				lContactoEtiqueta += " (*)";
			}
			lblContacto.setText(lContactoEtiqueta);
			// Loads the saved history into the field's dropdown and keeps the returned list so
			// that aceptar can add to it.
			mListaContactos = AutocompleteUtil.getListaAutocomplete(this, txtContacto, R.layout.list_item_dropdown, "dorrito_pod_autocomplete.txt", AutocompleteUtil.Localizacion.localeAuto);
		} else {
			lytContacto.setVisibility(View.GONE);
		} 

		// Dni Contacto
		if (lDni != 0) {
			if (lDni >= RouteApplication.OPT_DNI_OBLIGATORIO_REV) {
				lDniEtiqueta += " (*)";
			}
			lblDni.setText(lDniEtiqueta);
			mListaDni = AutocompleteUtil.getListaAutocomplete(this, txtDni, R.layout.list_item_dropdown, "dorrito_dni_autocomplete.txt", AutocompleteUtil.Localizacion.localeAuto);
		} else {
			lytDni.setVisibility(View.GONE);
		}
		
		// Motivo
		if (lMotivo != 0) {
			if (lMotivo >= RouteApplication.OPT_MOTIVO_OBLIGATORIO_REV) {
				lMotivoEtiqueta += " (*)";
			}
			lblMotivo.setText(lMotivoEtiqueta);
		} else {
			lytMotivo.setVisibility(View.GONE);
		}
		
		// Direccion
		if (lDireccion != 0) {
			// These labels start from their current text, not from a Record, so the endsWith guard
			// keeps a second call from adding a second " (*)"; the town label is marked together
			// with the address, using the address label's guard.
			String lDireccionEtiqueta = lblDireccion.getText().toString();
			String lPoblacionEtiqueta = lblPoblacion.getText().toString();
			if (lDireccion >= RouteApplication.OPT_DIRECCION_OBLIGATORIO_REV && !lDireccionEtiqueta.endsWith(" (*)")) {
				lDireccionEtiqueta += " (*)";
				lPoblacionEtiqueta += " (*)";
			}
			lblDireccion.setText(lDireccionEtiqueta);
			lblPoblacion.setText(lPoblacionEtiqueta);
			// This label is visible only while the session forbids a change of centre.
			lblDireccion.setVisibility(mApplication.mSesion.mPermitirCambioCentro ? View.GONE : View.VISIBLE);
		} else {
			lytDireccion.setVisibility(View.GONE);
		}
		
		// Observaciones
		if (lObservaciones != 0) {
			// Same current-text and endsWith guard as the address label.
			String lObservacionesEtiqueta = lblObservaciones.getText().toString();
			if (lObservaciones >= RouteApplication.OPT_OBSERVACIONES_OBLIGATORIO_REV && !lObservacionesEtiqueta.endsWith(" (*)")) {
				lObservacionesEtiqueta += " (*)";
			}
			lblObservaciones.setText(lObservacionesEtiqueta);
		} else {
			lytObservaciones.setVisibility(View.GONE);
		}

		// Bultos
		if (lBultos != 0) {
			// Marked required at or above OPT_BULTOS_OBLIGATORIO, the same threshold aceptar uses.
			if (lBultos >= RouteApplication.OPT_BULTOS_OBLIGATORIO) {
				lBultosMensaje += " (*)";
			}
			lblBultos.setText(lBultosMensaje);			
		} else {
			lytBultos.setVisibility(View.GONE);
		}
	}
	
	protected void lanzarPantallaConcertar(Record pOpcion) {
		// Builds a non-cancelable dialog with a date picker and start and end spinners; it closes
		// only when the chosen date and hours pass every check, and on success it updates the date
		// fields and the visible summary.
		String lConcertarMensaje = pOpcion.getAsString("concertar_mensaje");

		AlertDialog.Builder lConcertarDialogBuilder = new AlertDialog.Builder(this);
		View lConcertarView = LayoutInflater.from(this).inflate(R.layout.concertar, null);

		TextView txtMensaje = (TextView)lConcertarView.findViewById(R.id.concertar_lbl_mensaje);
		
		if (Util.isNotEmpty(lConcertarMensaje)) {
			txtMensaje.setText(lConcertarMensaje);
		} else {
			txtMensaje.setVisibility(View.GONE);
		}
		
		final DatePicker dtpFecha = (DatePicker) lConcertarView.findViewById(R.id.concertar_dtp_fecha);
		
		final Spinner spnHorarioInicio = (Spinner) lConcertarView.findViewById(R.id.concertar_spn_horario_inicio);
		// Both spinners use the same array resource; validation later parses the first two
		// characters of each selected item as an hour.
		ArrayAdapter<?> lHorarioInicioAdapter = ArrayAdapter.createFromResource(this, R.array.concertar_horas, R.layout.hora_item_list);
		lHorarioInicioAdapter.setDropDownViewResource(R.layout.hora_item);
		spnHorarioInicio.setAdapter(lHorarioInicioAdapter);
		
		final Spinner spnHorarioFin = (Spinner) lConcertarView.findViewById(R.id.concertar_spn_horario_fin);
		ArrayAdapter<?> lHorarioFinAdapter = ArrayAdapter.createFromResource(this, R.array.concertar_horas, R.layout.hora_item_list);
		lHorarioFinAdapter.setDropDownViewResource(R.layout.hora_item);
		spnHorarioFin.setAdapter(lHorarioFinAdapter);
		
		// Taken once when the dialog is built; every later comparison is against this moment, not
		// the moment of pressing Accept.
		final Fecha lHoy = new Fecha();
		
		// The picker starts at today and has no change listener; the date is read only on Accept.
		dtpFecha.init(lHoy.getCalendar().get(Calendar.YEAR), lHoy.getCalendar().get(Calendar.MONTH), lHoy.getCalendar().get(Calendar.DAY_OF_MONTH), null);
		lConcertarDialogBuilder.setView(lConcertarView);
		lConcertarDialogBuilder.setCancelable(false);
		// The positive button starts with no listener; onShow replaces its click handler with one
		// that calls dismiss itself, so a failed check leaves the dialog open.
		lConcertarDialogBuilder.setPositiveButton("Aceptar", null);
		lConcertarDialogBuilder.setNegativeButton("Cancelar", null);
	    final AlertDialog concertarDialog = lConcertarDialogBuilder.create();
		concertarDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button btnAceptar = concertarDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btnAceptar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        // Builds a Calendar from the date chosen in the picker.
				        Calendar cal = Calendar.getInstance();
				        cal.set(Calendar.YEAR, dtpFecha.getYear());
				        cal.set(Calendar.MONTH, dtpFecha.getMonth());
				        cal.set(Calendar.DAY_OF_MONTH, dtpFecha.getDayOfMonth());
				        cal.set(Calendar.HOUR, 0);
				        cal.set(Calendar.MINUTE, 0);
				        cal.set(Calendar.SECOND, 0);
				        Fecha lFechaConcertada = new Fecha(cal);

				        final int lFechaConcertadaDiaSemana = lFechaConcertada.getDayOfWeek();
				        
						// Checks in order: a weekday, later than lHoy, and not beyond
						// mFechaConcertadaMaximo days of 86400000 ms each; for example, with a
						// maximum of 7 and the dialog opened at noon, any date after noon seven
						// days later is rejected.
						if (lFechaConcertadaDiaSemana == Calendar.SATURDAY || lFechaConcertadaDiaSemana == Calendar.SUNDAY) {
				        	RouteApplication.getAlertDialog(DatosAdicionalesActivity.this, "Fecha concertada", "Debes indicar una fecha laborable", null).show();
						} else if (lFechaConcertada.getMillis() <= lHoy.getMillis()) {
							RouteApplication.getAlertDialog(DatosAdicionalesActivity.this, "Fecha concertada", "Debes indicar una fecha y hora posterior a la actual", null).show();
				        } else if (lFechaConcertada.getMillis() > lHoy.getMillis() + 86400000L * mApplication.mSesion.mFechaConcertadaMaximo) {
				        	RouteApplication.getAlertDialog(DatosAdicionalesActivity.this, "Fecha concertada", "No puedes indicar más de " + mApplication.mSesion.mFechaConcertadaMaximo + " días", null).show();
				        } else {
				        	// Horario concertado
				        	mHorarioConcertadoInicio = spnHorarioInicio.getSelectedItem().toString();
				        	mHorarioConcertadoFin = spnHorarioFin.getSelectedItem().toString();
				        	// Only whole hours are compared; for an item starting with 09 the hour
				        	// is 9, and an item whose first two characters are not digits makes
				        	// parseInt throw.
				        	int lHorarioInicioHora = Integer.parseInt(mHorarioConcertadoInicio.substring(0, 2));
				        	int lHorarioFinHora = Integer.parseInt(mHorarioConcertadoFin.substring(0, 2));
			        		// Start must be before end and the gap must be at least
			        		// mHorarioConcertadoIntervalo hours; with an interval of 2, 9 to 10 is
			        		// rejected and 9 to 11 is accepted.
			        		if (lHorarioInicioHora >= lHorarioFinHora) {
					        	RouteApplication.getAlertDialog(DatosAdicionalesActivity.this, "Fecha concertada", "Horario incorrecto", null).show();
			        		} else if (lHorarioFinHora - lHorarioInicioHora < mApplication.mSesion.mHorarioConcertadoIntervalo) {
					        	RouteApplication.getAlertDialog(DatosAdicionalesActivity.this, "Fecha concertada", "Debes indicar un intervalo de por lo menos " + mApplication.mSesion.mHorarioConcertadoIntervalo + " horas.", null).show();
			        		} else {
					        	dialog.dismiss();
					        	// Stored in the format produced by getDateYYYY_MM_DD with "-" as
					        	// separator, while the summary uses getDateDD_MM_YYYY followed by
					        	// the two hours.
					        	mFechaConcertada = lFechaConcertada.getDateYYYY_MM_DD("-");
					        	lblFechaConcertadaValor.setText("Fecha: " + lFechaConcertada.getDateDD_MM_YYYY() + " " + mHorarioConcertadoInicio + " a " + mHorarioConcertadoFin);
			        		}
				        }
					}
				});
			}
		});
		concertarDialog.show();
	}
	
	/**
	 * Runs one postal lookup off the UI thread and posts the result back with runOnUiThread.
	 * Several lookups can overlap, and mAsignaCodigos drops any result whose code no longer
	 * matches the field. A failure is only logged and leaves the fields untouched.
	 */
	class CargarPostalThread extends Thread {

		/**
		 * Hides the activity's mPostal inside this class; it is the code this lookup was started
		 * for.
		 */
		protected String mPostal;
		protected List<Record> mCodigos; 
		
		public CargarPostalThread(String pPostal) {
			mPostal = pPostal;
		}
		
		@Override
		public void run() {
			try {
				// The service is obtained from the session's endpoint and connection settings on
				// each lookup, with both timeouts applied before the call.
				IRouteService lRouteService = RouteService.getInstance(mApplication.mSesion.mWsEndpoint, mApplication.mSesion.mWsHttpConnection, mApplication.mSesion.mWsHttpConnectionBufferSize);
				lRouteService.setTimeout(mApplication.mSesion.mWsTimeout, mApplication.mSesion.mWsLongTimeout);
				mCodigos = lRouteService.postal(mApplication.getIMEI(), mApplication.mSesion.usuario.centro, mApplication.mSesion.usuario.codigo, mPostal);

				// Views may be changed only on the UI thread, so the result is applied through
				// this Runnable.
				DatosAdicionalesActivity.this.runOnUiThread(mAsignaCodigos);
			} catch (Throwable e) {
				Logs.add(Logs.ERROR, "CargarPostalThread.run", null, e);
			}
		}
		
		/**
		 * Created with the thread object; it reads mCodigos only when it runs, after the service
		 * call has assigned it.
		 */
		final Runnable mAsignaCodigos = new Runnable() {
			@Override
			public void run() {
				// Discards a stale result when the user has changed the code since this lookup
				// started.
				if (!mPostal.equals(txtPostal.getText().toString().trim())) {
					return;
				}
				// No match clears the town; one match fills the town and centre; several matches
				// open a non-cancelable list from which the user must pick one.
				if (mCodigos.size() == 0) {
					txtPoblacion.setText("");
				} else if (mCodigos.size() == 1) {
					String lNombre = mCodigos.get(0).getAsString("Poblacion");
					int lCentro = mCodigos.get(0).getAsInteger("Centro");
					txtPoblacion.setText(lNombre);
					txtCentro.setText(String.valueOf(lCentro));
				} else {
					final PostalAdapter lAdapter = new PostalAdapter(DatosAdicionalesActivity.this, R.layout.list_item_dropdown, mCodigos);
					AlertDialog.Builder lDialog = new AlertDialog.Builder(DatosAdicionalesActivity.this);
					lDialog.setCancelable(false);
					
					lDialog.setAdapter(lAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String lNombre = lAdapter.getItem(which).getAsString("Poblacion");
							int lCentro = lAdapter.getItem(which).getAsInteger("Centro");
							txtPoblacion.setText(lNombre);
							txtCentro.setText(String.valueOf(lCentro));
						}
					});
					
					lDialog.create().show();
				}
			}
		};
	}
	
	/**
	 * Spinner adapter that uses one layout for the closed spinner and another for the dropdown
	 * rows, showing each HorarioItem's toString text.
	 */
	public class HorarioAdapter extends ArrayAdapter<HorarioItem> {

		public HorarioAdapter(Context context, int textViewResourceId, List<HorarioItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, R.layout.spinner_dropdown_item, R.id.spinner_dropdown_item_label);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, R.layout.spinner_item_horario_panel, R.id.spinner_item_horario_label_panel);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent, int pResourceLayoutId, int pResourceTextViewId) {
			View v = convertView;
			TextView lblDescripcion;

			// A new row is inflated and its label stored as the tag; a recycled row reuses the
			// tagged label instead of looking it up again.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(pResourceLayoutId, null);
				lblDescripcion = (TextView) v.findViewById(pResourceTextViewId);
				v.setTag(lblDescripcion);
			} else {
				lblDescripcion = (TextView) v.getTag();
			}

			// The text comes from the item's toString; the null check keeps the label's previous
			// text when it is null.
			String dato = getItem(position).toString();

			if (dato != null) {
				lblDescripcion.setText(dato);
			}

			return v;
		}
	}	
	
	/**
	 * Adapter for the list shown when a postal code matches several towns; each row shows the
	 * record's Postal and Poblacion values separated by a space.
	 */
	public class PostalAdapter extends ArrayAdapter<Record> {

		public PostalAdapter(Context pContext, int pTextViewResourceId, List<Record> pObjects) {
			super(pContext, pTextViewResourceId, pObjects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			TextView lblPostal;

			// Same tag-based reuse of the label as in HorarioAdapter, with a fixed dropdown
			// layout.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_dropdown, null);
				lblPostal = (TextView) v.findViewById(R.id.list_item_dropdown_label);
				v.setTag(lblPostal);
			} else {
				lblPostal = (TextView) v.getTag();
			}

			Record dato = getItem(position);

			if (dato != null) {
				// Rows are built from the same Record keys the selection handler reads, together
				// with Postal.
				lblPostal.setText(dato.getAsString("Postal") + " " + dato.getAsString("Poblacion"));
			}

			return v;
		}
	}	
}

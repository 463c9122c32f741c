/*
 * Main screen of a route session: it sends the user to login when no session is active, and
 * otherwise shows counters of pending deliveries (E), pickups (R) and new pickups (NR) read from
 * the local database. Button and menu handlers open the other screens, most of them only when the
 * session's process date equals today's date. Work that touches the network runs on plain Thread
 * subclasses. Each one posts a preExecute runnable to show a ProgressDialog, does its work off the
 * UI thread, then posts a postExecute runnable that dismisses the dialog and refreshes the
 * counters. Screens started for a result report back through onActivityResult, which refreshes the
 * counters or updates and saves the shared session in mApplication.mSesion.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.ws.IRouteService;
import com.dorrito.mobile.ws.RouteService;
import com.dorrito.mobile.ws.WebServiceResponse;

import java.util.List;

public class MainActivity extends RouteActionBarActivity {
	protected Button btnLeer;
	protected Button btnCargar;
	protected Button btnRuta;
	protected Button btnLogout;
	protected Button btnLlamarTrafico;
	protected Button btnEntregar;
	protected TextView lblPendientesRuta;
	protected TextView lblPendientesEnviar;

	protected ProgressDialog mLogoutDialog;
	/**
	 * Default text colours of lblPendientesEnviar, captured once in establecerVistas so
	 * refrescarPendientesDb can switch back from red when no actions remain queued.
	 */
	private ColorStateList lblPendientesEnviarColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Views are looked up only after setContentView, because findViewById would return null
		// before the layout is inflated.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.establecerVistas();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// btnCargar is re-enabled here in case the activity was left while CargarRepartoThread had
		// it disabled. pantallaLogin then either opens login or refreshes the screen.
		RouteCore.setMobileDataEnabled(this, true);
		btnCargar.setEnabled(true);
		this.pantallaLogin();
	}

	/**
	 * Shows the location terms notice only when both location-action flags are on and no
	 * acceptance timestamp is stored. Storing that timestamp is what keeps the notice from showing
	 * again on later logins.
	 */
	protected void pantalla_ubicacion() {
		if(	mApplication.mSesion.mAccionesLocalizacionActivar &&
			mApplication.mSesion.mAccionesLocalizacionAceptar &&
			Util.isEmpty(mApplication.mSesion.mLocalizacionAceptada)) {

			final AlertDialog.Builder lDialog = new AlertDialog.Builder(this);
			lDialog.setTitle("Aviso");
			LayoutInflater inflater = this.getLayoutInflater();
			LinearLayout lView = (LinearLayout)inflater.inflate(R.layout.terminos_aviso, null);
			lDialog.setView(lView);
			// The notice can be dismissed with back only when location is not mandatory.
			lDialog.setCancelable(!mApplication.mSesion.mAccionesLocalizacionObligatorio);
			lDialog.setPositiveButton("Aceptar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mApplication.mSesion.mLocalizacionAceptada = new Fecha().getDateYYYY_MM_SSHH_NN_SS();
						mApplication.sesionGuardar();
						dialog.dismiss();
					}
				});

			lDialog.setNegativeButton("Rechazar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Rejecting only has an effect when acceptance is mandatory. In that case,
						// confirming the follow-up alert marks the session inactive and saves it,
						// so the next pantallaLogin call goes to LoginActivity, and then closes
						// this activity. Otherwise the notice just closes.
						if(mApplication.mSesion.mAccionesLocalizacionAceptarObligatorio) {
							RouteApplication.getAlertDialog(MainActivity.this, "Aviso", "No puedes utilizar la aplicación si no aceptas.", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mApplication.mSesion.mSesionActiva = false;
									mApplication.sesionGuardar();
									MainActivity.this.finish();
								}
							}).show();
						}
						dialog.dismiss();
					}
				});

			TextView lblAvisoEnlace = (TextView)lView.findViewById(R.id.terminos_aviso_lbl_enlace);
			// Tapping the link opens the full terms for a result. The ACTIVITY_TERMINOS branch of
			// onActivityResult then records acceptance or ends the session.
			lblAvisoEnlace.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, TerminosActivity.class);
					MainActivity.this.startActivityForResult(intent, RouteApplication.ACTIVITY_TERMINOS);
				}
			});

			AlertDialog lAlert = lDialog.create();
			lAlert.show();
		}
	}

	/**
	 * With an inactive session this opens LoginActivity, and the rest of the setup happens in
	 * onActivityResult. With an active session it sets the title, refreshes the counters and turns
	 * on location tracking directly.
	 */
	protected void pantallaLogin() {
		if (!mApplication.mSesion.mSesionActiva) {
			Intent intent = new Intent(this, LoginActivity.class);
			this.startActivityForResult(intent, RouteApplication.ACTIVITY_LOGIN);
		} else {
			this.setTitle();
			this.refrescarPendientes();
			mApplication.localizacionActivar();
			this.chequear_google_play_services();
		}
	}

	protected void chequear_google_play_services() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		api.isGooglePlayServicesAvailable(this);
	}

	/**
	 * The action bar title is changed only when both the user code and the name are non-empty;
	 * otherwise it keeps its current text.
	 */
	protected void setTitle() {
		if	(	Util.isNotEmpty(mApplication.mSesion.usuario.codigo) &&
				Util.isNotEmpty(mApplication.mSesion.usuario.nombre)) {
			String lTitulo =	String.valueOf(mApplication.mSesion.usuario.codigo)+" "+
								mApplication.mSesion.usuario.nombre;
			getSupportActionBar().setTitle(lTitulo);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case RouteApplication.ACTIVITY_LOGIN:
				// A successful login activates and saves the session, then runs the post-login
				// steps in order: action check, title, counters, optional PIN prompt, help screen
				// 2 and the location notice.
				if (resultCode == RESULT_OK) {
					mApplication.mSesion.mSesionActiva = true;
					mApplication.sesionGuardar();
					mApplication.comprobarAcciones(mApplication.mSesion.mAccionesFecha);
					this.setTitle();
					this.refrescarPendientes();
					// The PIN prompt appears only when the stored PIN is "0000" and
					// forzarCambiarPin is set. Choosing "Más adelante" keeps the flag set, so the
					// prompt comes back on the next login.
					if ("0000".equals(mApplication.mSesion.usuario.pin)) {
						boolean bLForzarPIn =  mApplication.mSesion.forzarCambiarPin;
						if (bLForzarPIn) {
                            final AlertDialog lAlertDialog = new AlertDialog.Builder(this).create();
                            lAlertDialog.setTitle("Cambiar PIN");
							lAlertDialog.setMessage("Por motivos de seguridad, debes cambiar el PIN por defecto. ¿Quieres cambiarlo ahora?");
                            lAlertDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cambiar ahora", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
                                    lAlertDialog.dismiss();
									Intent lIntent = new Intent(MainActivity.this, CambiarPinActivity.class);
									startActivity(lIntent);
								}
							});
                            lAlertDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Más adelante", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
                                    mApplication.mSesion.forzarCambiarPin = true;
                                    mApplication.sesionGuardar();
                                    lAlertDialog.dismiss();
								}
							});
                            lAlertDialog.show();
						}
					}
					RouteApplication.mostrarHelp(mApplication.getDataset(), this, 2);
					this.pantalla_ubicacion();
				}
				// Cancelling login closes the main screen. Any other result code leaves it open
				// without a session.
				if (resultCode == RESULT_CANCELED) {
					super.finish();
				}
				break;
			// Returning from any of these screens may have changed the stored deliveries, pickups
			// or queued actions, so only the counters are reloaded.
			case RouteApplication.ACTIVITY_LEER:
			case RouteApplication.ACTIVITY_RUTA:
			case RouteApplication.ACTIVITY_BUSCAR_ENTREGAR:
			case RouteApplication.ACTIVITY_NUEVA_RECOGIDA:
			case RouteApplication.ACTIVITY_HORARIO:
				this.refrescarPendientes();
				break;

			case RouteApplication.ACTIVITY_TERMINOS:
				if (resultCode == RESULT_OK) {
					// This branch stores the acceptance time and saves the session. The other branch
					// ends the session and saves it.
					mApplication.mSesion.mLocalizacionAceptada = new Fecha().getDateYYYY_MM_SSHH_NN_SS();
					mApplication.sesionGuardar();
				} else {
					mApplication.mSesion.mSesionActiva = false;
					mApplication.sesionGuardar();
					finish();
				}
				break;
			// Any request code not listed above closes the activity.
			default:
				super.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The clear-session item is visible only with debug options on, and the messages item only
		// with devel options on. This runs each time the menu is prepared, so changes to those
		// parameters show up without recreating the activity.
		menu.findItem(R.id.main_mnu_limpiar_sesion).setVisible(mApplication.getParams_2().getOpcionesDebug());
		menu.findItem(R.id.main_mnu_mensajes).setVisible(mApplication.getParams_2().getOpcionesDevel());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Every item is reported as handled by returning true, including unknown ids.
		switch (item.getItemId()) {
		case R.id.main_mnu_cargar_recogidas:
			this.recogidasBuscar();
			break;
		case R.id.main_mnu_aceptar_recogidas:
			// Passing 0 as the screen code opens NuevaRecogidaActivity without either of the codes
			// that pantallaRuta passes.
			this.recogidasAceptar(0);
			break;
		case R.id.main_mnu_enviar_datos:
			mApplication.forzarSincronizar();
			break;
		case R.id.main_mnu_limpiar_sesion:
			this.limpiaSesion();
			break;
		case R.id.main_mnu_preferencias:
			this.pantallaPreferencias();
			break;
		case R.id.main_mnu_acciones:
			mApplication.lanzaCargaAcciones(mApplication.mSesion.mAccionesFecha);
			break;

		case R.id.main_mnu_mensajes:
			Intent lIntent = new Intent(this, MensajesActivity.class);
			startActivity(lIntent);
			break;
		default:
			break;
		}
		return true;
	}

	public void pantallaPreferencias() {
		Intent lIntent = new Intent(this, PrefsActivity.class);
		lIntent.putExtra("devel", mApplication.getParams_2().getOpcionesDevel());
		this.startActivity(lIntent);
	}

	/**
	 * Must run after setContentView. It also captures the label's default colour before any
	 * refresh can turn it red.
	 */
	public void establecerVistas() {
		btnLeer = (Button) findViewById(R.id.main_btn_leer);
		btnCargar = (Button) findViewById(R.id.main_btn_cargar);
		btnLogout = (Button) findViewById(R.id.main_btn_logout);
		btnRuta = (Button) findViewById(R.id.main_btn_ruta);
		btnEntregar = (Button) findViewById(R.id.main_btn_entregar);
		btnLlamarTrafico = (Button) findViewById(R.id.main_btn_llamar_trafico);
		lblPendientesRuta = (TextView) findViewById(R.id.main_lbl_pendientes_ruta);
		lblPendientesEnviar = (TextView) findViewById(R.id.main_lbl_pendientes_enviar);
		lblPendientesEnviarColor = lblPendientesEnviar.getTextColors();
	}

	/**
	 * Started without a result, so returning from NuevaRecogidaActivity does not pass through
	 * onActivityResult and does not refresh the counters here.
	 */
	public void recogidasAceptar(int pActivity) {
		Intent lIntent = new Intent(this, NuevaRecogidaActivity.class);
		lIntent.putExtra("pantalla",pActivity);
		this.startActivity(lIntent);
	}

	/**
	 * Mobile data is switched on before the background download so that the web service call has a
	 * network path.
	 */
	public void recogidasBuscar() {
		RouteCore.setMobileDataEnabled(this, true);
		BuscarRecogidasThread buscarRecogidasThread = new BuscarRecogidasThread();
		buscarRecogidasThread.start();
	}

	class BuscarRecogidasThread extends Thread {

		@Override
		public void run() {
			// The dialog is shown through runOnUiThread because this method runs on the worker
			// thread. postExecute runs even after a caught error, so the dialog is always
			// dismissed.
			MainActivity.this.runOnUiThread(preExecute);
			try {
				mApplication.cargarRecogidas();
			} catch (Throwable e) {
				Logs.add(Logs.ERROR, "BuscarRecogidasThread.run", null, e);
			}
			MainActivity.this.runOnUiThread(postExecute);
		}

		private ProgressDialog dialog;
		final Runnable preExecute =
			new Runnable(){
				public void run() {
					// The ProgressDialog is created lazily on the UI thread, because it needs the
					// activity as context.
					if (	Util.isEmpty(dialog)) {
						dialog = new ProgressDialog(MainActivity.this);
					}
					dialog.setTitle("Buscando Nuevas Recogidas");
					dialog.setMessage("Espere un momento...");
					dialog.show();
				}
			};

		final Runnable postExecute =
			new Runnable(){
				public void run() {
					if(Util.isNotEmpty(dialog) && dialog.isShowing()) {
						dialog.dismiss();
					}
					MainActivity.this.refrescarPendientes();
				}
			};
	}

	/**
	 * Loading is allowed only when the session's process date, formatted as year-month-day with
	 * dashes, equals today's date in that format. A session from another day must be closed first.
	 */
	public void onCargarClick(View pView) {
		RouteCore.setMobileDataEnabled(this, true);
		String lHoy = new Fecha().getDateYYYY_MM_DD("-");
		if	(lHoy.equals(mApplication.mSesion.mFechaProceso)) {
			CargarRepartoThread cargarRepartoThread = new CargarRepartoThread();
			cargarRepartoThread.start();
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Cargar reparto");
			alertDialog.setMessage("Debes cerrar jornada antes de cargar el reparto");
			alertDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}

	class CargarRepartoThread extends Thread {
		/**
		 * mOk turns false when an exception is thrown. The caught exception is logged, and the
		 * toast shows a failure message.
		 */
		protected boolean mOk = true;
		protected StringBuffer mMensaje;

		@Override
		public void run() {
			SQLiteDatabase lDatabase = null;
			try {
				MainActivity.this.runOnUiThread(preExecute);

				// The client is built from the endpoint, connection type and buffer size stored in
				// the session. Normal and long timeouts are applied before any call.
				IRouteService lRouteService = RouteService.getInstance(mApplication.mSesion.mWsEndpoint, mApplication.mSesion.mWsHttpConnection, mApplication.mSesion.mWsHttpConnectionBufferSize);
				lRouteService.setTimeout(mApplication.mSesion.mWsTimeout, mApplication.mSesion.mWsLongTimeout);

				lDatabase = mApplication.getDataset().getWritableDatabase();

				mMensaje = new StringBuffer();
				
				Record lEntregasCargarResult = lRouteService.entregasCargar(	mApplication.mSesion.mFechaProceso,
																				RouteApplication.getFechaHora(),
																				mApplication.mSesion.usuario.centro,
																				mApplication.mSesion.usuario.codigo,
																				mApplication.getIMEI(),
																				mApplication.getVersionCode());
				// An Ok of -1 yields a fixed failure text and 0 yields the server's own Mensaje.
				// Any other value counts as success and lets the deliveries be stored.
				int lOk = lEntregasCargarResult.getAsInteger("Ok");
				String lMensaje = lEntregasCargarResult.getAsString("Mensaje");
				if (lOk == -1) {
				    mOk = false;
					mMensaje.append("NO SE HAN PODIDO CARGAR LAS ENTREGAS");
				} else if (lOk == 0) {
					mOk = false;
					mMensaje.append(lMensaje);
				}

				if	(mOk) {
					List<Record> lEntregas = lEntregasCargarResult.getAsListRecord("Entregas");
					// A negative total from cargarEntregas means the insert failed. Otherwise the
					// message starts as "Cargadas N entregas ", for example "Cargadas 5 entregas
					// ".
					int lTotal = RouteCore.cargarEntregas(mApplication.getDataset(), lDatabase, lEntregas, mApplication.mSesion.mRutaValijasCargar);
					if (lTotal < 0)	{
						mOk = false;
						mMensaje.append("NO SE HAN PODIDO CARGAR LAS ENTREGAS");
					} else {
						mMensaje.append("Cargadas ").append(lTotal).append(" entregas ");
					}

					if (mOk) {
						Record lRecogidasCargarResult = lRouteService.recogidasCargar(	mApplication.mSesion.mFechaProceso,
																		RouteApplication.getFechaHora(),
																		mApplication.mSesion.usuario.centro,
																		mApplication.mSesion.usuario.codigo,
																		true,
																		mApplication.getIMEI(),
																		mApplication.getVersionCode());

						// The pickup service timestamp is recorded as soon as the pickup call
						// returns, before its Ok is checked. The next polling interval is taken
						// from the response's Siguiente value.
						mApplication.mSesion.mServicioRecogidasTimestamp = new Fecha().getMillis();
						
						lOk = lRecogidasCargarResult.getAsInteger("Ok");
						int lSiguiente = lRecogidasCargarResult.getAsInteger("Siguiente");
						mApplication.mSesion.mServicioRecogidasIntervalo = RouteIntentService.setIntervalo(lSiguiente);
						lMensaje = lRecogidasCargarResult.getAsString("Mensaje");

						if (lOk == -1) {
							mOk = false;
							// On pickup failure the buffer is cleared, so the delivery count is
							// replaced by the error rather than combined with it.
							mMensaje.setLength(0);
							mMensaje.append("NO SE HAN PODIDO CARGAR LAS RECOGIDAS");
						} else if (lOk == 0) {
							mOk = false;
							mMensaje.setLength(0);
							mMensaje.append(lMensaje);
						}

						if	(mOk) {
							List<Record> lRecogidas = lRecogidasCargarResult.getAsListRecord("Recogidas");

							lTotal = RouteCore.cargarRecogidas(mApplication.getDataset(), lDatabase, lRecogidas, true, mApplication.mSesion.mRutaValijasCargar);
							if (lTotal < 0)	{
								mOk = false;
								mMensaje.setLength(0);
								mMensaje.append("NO SE HAN PODIDO CARGAR LAS RECOGIDAS!!");
							} else {
								// On full success the text becomes, for example, "Cargadas 5
								// entregas  y 3 recogidas ". It is shown as a toast in
								// postExecute.
								mMensaje.append(" y ").append(lTotal).append(" recogidas ");
							}
						}
					}
				}
			} catch(Throwable e) {
				Logs.add(Logs.ERROR, "CargarRepartoThread.run", null, e);
				mOk = false;
				// mMensaje is replaced rather than appended to, so the toast shows only this
				// generic text even if the exception happened before the buffer was created.
				mMensaje = new StringBuffer("NO SE HAN PODIDO CARGAR LOS DATOS");
			} finally {
				// The database opened above is closed here in every case, including when opening
				// it failed and lDatabase is still null.
				mApplication.getDataset().close(lDatabase);
			}
			MainActivity.this.runOnUiThread(postExecute);
		}

		private ProgressDialog mDialog;

		final Runnable preExecute =
			new Runnable(){
				public void run() {
					try {
						if	(Util.isEmpty(mDialog)) {
							mDialog = new ProgressDialog(MainActivity.this);
						}
						mDialog.setTitle("Descargando datos");
						mDialog.setMessage("Espere un momento...");
						mDialog.show();

					} finally {
						// The load button is disabled in a finally block, so it is disabled even
						// if showing the dialog throws. postExecute and onResume are the places
						// that enable it again.
						MainActivity.this.btnCargar.setEnabled(false);
					}
				}
			};

		final Runnable postExecute =
			new Runnable(){
				public void run() {
					SQLiteDatabase lDatabase = null;
					try {
						// postExecute opens its own database on the UI thread. It raises the
						// new-pickup notification, refreshes the counters and shows the load
						// message, and always re-enables the button and closes the database.
						lDatabase = mApplication.getDataset().getWritableDatabase();
						RouteCore.notificacionNuevasRecogidas(mApplication, mApplication.getDataset(), lDatabase);

						if(Util.isNotEmpty(mDialog) && mDialog.isShowing()) {
							mDialog.dismiss();
						}

						MainActivity.this.refrescarPendientesDb(lDatabase);

						Toast.makeText(MainActivity.this, mMensaje.toString(), Toast.LENGTH_SHORT).show();
					} catch(Throwable e) {
						Logs.add(Logs.ERROR, "CargarRepartoThread.postExecute", null, e);
					} finally {
						MainActivity.this.btnCargar.setEnabled(true);
						mApplication.getDataset().close(lDatabase);
					}
				}
			};

	}

	public void onRutaClick(View pView) {
		// The button is disabled only for as long as pantallaRuta runs synchronously, and it is
		// re-enabled once that call returns or throws.
		try {
			btnRuta.setEnabled(false);
			pantallaRuta();
		} finally {
			btnRuta.setEnabled(true);
		}
	}

	public void onLogoutClick(View pView) {
		final AlertDialog logoutDialog = new AlertDialog.Builder(this).create();
		logoutDialog.setTitle("Cerrar Jornada");
		logoutDialog.setMessage("¿Deseas cerrar la jornada?");
		logoutDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
			// Confirming shows a ProgressDialog stored in mLogoutDialog, then closes the session
			// and turns location off on the UI thread.
			public void onClick(DialogInterface dialog, int which) {
				if	(Util.isEmpty(mLogoutDialog)) {
					mLogoutDialog = new ProgressDialog(MainActivity.this);
				}
				mLogoutDialog.setTitle("Descargando datos");
				mLogoutDialog.setMessage("Espere un momento...");
				mLogoutDialog.show();
				
				mApplication.cerrarSesion();
				mApplication.localizacionDesactivar();
			}
		});
		logoutDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		logoutDialog.show();
	}

	public void onLlamarTraficoClick(View pView) {
		this.llamarTrafico();
	}

	public void onEnviarDatosClick(View pView) {
		mApplication.forzarSincronizar();
	}
	
	public void onLeerClick(View pView) {
		RouteCore.setMobileDataEnabled(this, true);
		// Comprobar fecha
		String lHoy = new Fecha().getDateYYYY_MM_DD("-");
		// Only a session dated today may read goods. The server-side date check and the opening of
		// LeerActivity happen in ComprobarConexionThread.
		if	(lHoy.equals(mApplication.mSesion.mFechaProceso)) {
			ComprobarConexionThread comprobarConexionThread = new ComprobarConexionThread(mApplication.mSesion.mFechaProceso, mApplication.mSesion.usuario.centro, mApplication.mSesion.usuario.codigo, mApplication.getIMEI());
			comprobarConexionThread.start();
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Leer reparto");
			alertDialog.setMessage("Debes cerrar jornada antes de leer el reparto");
			alertDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}

	public void onEntregarClick(View pView) {
		this.pantallaEntregar();
	}

	protected void pantallaEntregar() {
		RouteCore.setMobileDataEnabled(this, true);
		// Comprobar fecha
		String lHoy = new Fecha().getDateYYYY_MM_DD("-");
		if	(lHoy.equals(mApplication.mSesion.mFechaProceso)) {
			// With the time-slot option on, HorarioActivity comes first and receives the target
			// screen code in "pantalla". Its result returns under ACTIVITY_HORARIO, which also
			// refreshes the counters.
			if(mApplication.getParams_2().getFranjaHorariaActivar()) {
				Intent intent = new Intent(getApplicationContext(), HorarioActivity.class);
				intent.putExtra("pantalla", RouteApplication.ACTIVITY_BUSCAR_ENTREGAR);
				startActivityForResult(intent, RouteApplication.ACTIVITY_HORARIO);
			} else {
				Intent intent = new Intent(getApplicationContext(), BuscarEntregar2Activity.class);
				startActivityForResult(intent, RouteApplication.ACTIVITY_BUSCAR_ENTREGAR);
			}
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Entregar");
			alertDialog.setMessage("Debes cerrar jornada antes");
			alertDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}

	protected void pantallaRuta() {
		String lHoy = new Fecha().getDateYYYY_MM_DD("-");
		if	(lHoy.equals(mApplication.mSesion.mFechaProceso)) {
			// The route is shown through NuevaRecogidaActivity, with ACTIVITY_HORARIO or
			// ACTIVITY_RUTA as the "pantalla" extra depending on the time-slot option.
			if(mApplication.getParams_2().getFranjaHorariaActivar()) {
				this.recogidasAceptar(RouteApplication.ACTIVITY_HORARIO);
			} else {
				this.recogidasAceptar(RouteApplication.ACTIVITY_RUTA);
			}
		} else {
			AlertDialog alertDialog = RouteApplication.getAlertDialog(this, "Hoja de ruta", "Debes cerrar jornada antes de ver la ruta", null);
			alertDialog.show();
		}
	}

	protected void pantallaLecturas() {
		Intent intent = new Intent(getApplicationContext(), LeerActivity.class);
		// This extra asks the reading screen to keep its scanner connected while paused.
		intent.putExtra("scanner_no_disconnect_on_pause", true);
		startActivityForResult(intent, RouteApplication.ACTIVITY_LEER);
	}

	protected void llamarTrafico() {
		String lUrl;
		// A direct call dials the dispatch number alone. Otherwise the URI is "tel:E,N#", where E
		// is the extension and N is the dispatch number; in dial strings the comma is a pause.
		if (mApplication.mSesion.mTelefonoDirecto) {
			lUrl = "tel:" + mApplication.mSesion.mTelefonoTrafico;
		} else {
			lUrl = "tel:"+mApplication.mSesion.mTelefonoExtension+","+mApplication.mSesion.mTelefonoTrafico+"#";
		}
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(lUrl));
		MainActivity.this.startActivity(intent);
	}

	/**
	 * The caller owns pDatabase and must close it. For example, 3 deliveries, 2 pickups and 1
	 * pickup awaiting acceptance give "Ruta: 3E 2R 1NR". Queued actions of 1, 0 and 0 give "Trans:
	 * 1E 0R 0NR" in red, because their sum is above 0.
	 */
	protected void refrescarPendientesDb(SQLiteDatabase pDatabase) throws Throwable {
		long lEntregasPendientes = this.mApplication.getDataset().getTablaEntregas().SelectCountPendientes(pDatabase);
		long lRecogidasPendientes = this.mApplication.getDataset().getTablaRecogidas().SelectCountPendientes(pDatabase, true);
		long lRecogidasPendientesAceptar = this.mApplication.getDataset().getTablaRecogidas().SelectCountPendientes(pDatabase, false);
		long lAccionesEntregasPendientes = this.mApplication.getDataset().getTablaAccionesEntregas().selectCount(pDatabase);
		long lAccionesRecogidasPendientes = this.mApplication.getDataset().getTablaAccionesRecogidas().selectCount(pDatabase);
		long lAccionesNuevasRecogidasPendientes = this.mApplication.getDataset().getTablaAccionesNuevasRecogidas().selectCount(pDatabase);
		long lAccionesPendientes =	lAccionesEntregasPendientes + lAccionesNuevasRecogidasPendientes + lAccionesRecogidasPendientes;

		this.lblPendientesRuta.setText(new StringBuilder().append("Ruta: ").append(lEntregasPendientes).append("E ").append(lRecogidasPendientes).append("R ").append(lRecogidasPendientesAceptar).append("NR").toString());
		this.lblPendientesEnviar.setText(new StringBuilder().append("Trans: ").append(lAccionesEntregasPendientes).append("E ").append(lAccionesRecogidasPendientes).append("R ").append(lAccionesNuevasRecogidasPendientes).append("NR").toString());

		if (lAccionesPendientes > 0) {
			this.lblPendientesEnviar.setTextColor(this.getResources().getColor(R.color.rojo));
		} else {
			this.lblPendientesEnviar.setTextColor(this.lblPendientesEnviarColor);
		}
	}

	/**
	 * Opens and closes its own database and logs any error as a warning, so callers on the UI
	 * thread are never interrupted by a failed count.
	 */
	protected void refrescarPendientes() {
		SQLiteDatabase lDatabase = null;
		try {
			lDatabase = mApplication.getDataset().getWritableDatabase();

			if (Util.isNotEmpty(lDatabase)) {
				this.refrescarPendientesDb(lDatabase);
			}
		} catch (Throwable e) {
			Logs.add(Logs.WARNING, "MainActivity.refrescarPendientes", null, e);
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	}
	
	public void limpiaSesion() {
		LimpiarSesionThread limpiarSesionThread = new LimpiarSesionThread();
		limpiarSesionThread.start();
	}

	class LimpiarSesionThread extends Thread {

		@Override
		public void run() {
			// The dialog field belongs to this thread object and is created on the UI thread the
			// first time it is needed.
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if	(Util.isEmpty(mDialog)) {
						mDialog = new ProgressDialog(MainActivity.this);
					}
					if(Util.isNotEmpty(mDialog)){
						mDialog.setTitle("Limpiando datos");
						mDialog.setMessage("Espere un momento...");
						mDialog.show();
					}
				}
			});

			// Borrar datos
			RouteCore.borrarDatosJornada(MainActivity.this.mApplication.getDataset(), true);

			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if(Util.isNotEmpty(mDialog) && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					MainActivity.this.refrescarPendientes();
					Toast.makeText(MainActivity.this, "Sesión limpiada", Toast.LENGTH_SHORT).show();
				}
			});
		}

		private ProgressDialog mDialog;
	}

	class ComprobarConexionThread extends Thread {
		/**
		 * Result codes for resultado. It starts at 0, which is ERROR_NO, so any path that sets
		 * neither error code opens the reading screen.
		 */
		final static protected int ERROR_NO				= 0;
		final static protected int ERROR_FECHA			= 1;
		final static protected int ERROR_CONEXION 	= 2;
		protected String mFecha;
		protected String mConductor;
		protected String mGuid;
		protected int mCentro;
		protected int resultado;

		public ComprobarConexionThread(String pFecha, int pCentro, String pConductor, String pGuid) {
			super();
			mFecha = pFecha;
			mConductor = pConductor;
			mGuid = pGuid;
		    mCentro = pCentro;
		}

		@Override
		public void run() {
			MainActivity.this.runOnUiThread(preExecute);
			try {
				// The ping sends the device id, driver code, current time, push key, app version,
				// Play Services status and battery level.
				IRouteService lRouteService = RouteService.getInstance(mApplication.mSesion.mWsEndpoint, mApplication.mSesion.mWsHttpConnection, mApplication.mSesion.mWsHttpConnectionBufferSize);
				lRouteService.setTimeout(mApplication.mSesion.mWsTimeout, mApplication.mSesion.mWsLongTimeout);
				Record testResponse = lRouteService.ping(mGuid, mConductor,
						new Fecha().getDateYYYY_MM_SSHH_NN_SS(), mApplication.mSesion.getGcmKey(),
						mApplication.getVersionCode(),
						GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this), mApplication.getBateriaNivel());
				if	(testResponse != null) {
					// Only an Ok response is checked further. Its Hora updates the session's last
					// ping time when non-empty, and a Fecha different from the session's process
					// date sets ERROR_FECHA.
					if(WebServiceResponse.getAsBoolean(testResponse, "Ok")) {
						String lHora = WebServiceResponse.getAsDateTime(testResponse, "Hora");
						if	(Util.isNotEmpty(lHora)) {
							mApplication.mSesion.mUltimoPing = lHora;
						}
						String lFecha = WebServiceResponse.getAsDate(testResponse, "Fecha");
						if	(!mFecha.equals(lFecha)) {
							resultado = ERROR_FECHA;
						}
					}
				} else {
					resultado = ERROR_CONEXION;
				}
			} catch(Throwable e) {
				Logs.add(Logs.ERROR, "ComprobarConexionThread.run", null, e);
				resultado = ERROR_CONEXION;
			}
			MainActivity.this.runOnUiThread(postExecute);
		}

		private ProgressDialog dialog;

		final Runnable preExecute =
			new Runnable(){
				public void run() {
					if	(Util.isEmpty(dialog)) {
						dialog = new ProgressDialog(MainActivity.this);
					}
					dialog.setTitle("Comprobando conexión");
					dialog.setMessage("Espere un momento...");
					dialog.show();
				}
			};

		final Runnable postExecute =
			new Runnable(){
				public void run() {
					if(Util.isNotEmpty(dialog) && dialog.isShowing()) {
						dialog.dismiss();
					}
					// A date mismatch blocks reading behind an alert. A connection error shows an
					// alert whose Ok button still opens the reading screen, and any other result
					// opens it at once.
					if (resultado == ERROR_FECHA) {
						AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
						alertDialog.setTitle("Leer mercancía");
						alertDialog.setMessage("Debes cerrar jornada antes de leer el reparto");
						alertDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.show();
					} else if (resultado == ERROR_CONEXION) {
						AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
						alertDialog.setTitle("Leer mercancía");
						alertDialog.setMessage("No hay conexión con el servidor!!!");
						alertDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.pantallaLecturas();
							}
						});
						alertDialog.show();
					} else {
						MainActivity.this.pantallaLecturas();
					}
				}
			};
	}
}

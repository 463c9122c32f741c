package com.dorrito.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.dorrito.mobile.dao.RouteDataset;
import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.lib.permisos.User;
import com.dorrito.mobile.ws.IRouteService;
import com.dorrito.mobile.ws.RouteService;
import com.dorrito.mobile.ws.WebServiceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * There is one instance per process. Activities report themselves through setActivityActual so
 * that worker threads and mHandler can post toasts, dialogs and list refreshes to whichever screen
 * is in front. The methods that call runOnUiThread on mActivityActual need that field to be set
 * first; otherwise they throw a NullPointerException.
 */
public class RouteApplication extends Application implements LocationListener  {

	// Preferencias compartidas
	public SharedPreferences mPrefs;

	// Almacenan constantes usadas en distintas activies
	public static final int ACTIVITY_NONE 				= 0;
	/**
	 * Request codes for starting activities for a result. Together with ACTIVITY_LOGIN (10001) and
	 * REQUEST_GOOGLE_PLAY_SERVICES, they cover 10001 to 10018 with no value repeated, so
	 * onActivityResult can tell them apart; ACTIVITY_NONE (0) means no request.
	 */
	public static final int ACTIVITY_LEER 				= 10002;
    public static final int ACTIVITY_RUTA 				= 10003;
	public static final int ACTIVITY_BUSCAR_ENTREGAR 	= 10004;
	public static final int ACTIVITY_NUEVA_RECOGIDA 	= 10005;
	public static final int ACTIVITY_RECOGIDA 			= 10006;
	public static final int ACTIVITY_ENTREGA 			= 10007;
	public static final int ACTIVITY_POD 				= 10008;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 10009;
    public static final int ACTIVITY_CAMERA_URI 		= 10010;
	public static final int ACTIVITY_LLAMAR 			= 10011;
    public static final int ACTIVITY_DATOS_ADICIONALES 	= 10012;
    public static final int ACTIVITY_LOCATION_SETTINGS 	= 10013;
    public static final int ACTIVITY_ENTREGA_HORARIO 	= 10014;
    public static final int ACTIVITY_HORARIO 	        = 10015;
    public static final int ACTIVITY_MENSAJE 	        = 10016;
    public static final int ACTIVITY_TERMINOS 	        = 10017;
    public static final int ACTIVITY_ENTREGAS_LISTA 	= 10018;
    public static final int ACTIVITY_LOGIN 	            = 10001;

    /**
     * Fixed notification ids. notificacionConcertar does not use them: it passes the message id to
     * notify, so a message id equal to one of these would replace that notification.
     */
    public static final int NOTIFICACION_RECOGIDAS 	    = 11000;
    public static final int NOTIFICACION_MENSAJE 	    = 11001;

    /**
     * Menu numbers passed to getMenuOpciones, which hands them to the actions table's
     * SelectByMenu. Across all the MNU_ integer constants the values 0 to 11 are each used once.
     */
    public static final int MNU_ENTREGAS_VALIJAS        = 2;
	public static final int MNU_ENTREGAS_PAQUETERIA     = 3;

    public static final int MNU_ENTREGA_NO_CONTACTADO   = 0;
    public static final int MNU_ENTREGA_SI_CONTACTADO   = 1;
    public static final int MNU_RECOGIDA_NO_CONTACTADO  = 4;
    public static final int MNU_RECOGIDA_SI_CONTACTADO  = 5;
    public static final int MNU_RECOGIDAS_VALIJAS       = 6;
    public static final int MNU_RECOGIDAS_PAQUETERIA    = 7;
    public static final int MNU_RECOGIDA_NUEVA          = 8;
    public static final int MNU_HORARIO_NO_CONTACTADO   = 9;
    public static final int MNU_HORARIO_SI_CONTACTADO   = 10;

    public static final int MNU_ENTREGAS_PUNTO          = 11;

    /**
     * Battery percentage written by mPowerReceiver and read through the synchronized accessors. It
     * stays at 100 until the first battery broadcast arrives.
     */
    private int mBateriaNivel = 100;

    /**
     * Two-character option codes, kept as strings so they can be compared directly with codes
     * stored alongside menu options.
     */
    public static final String MNU_OPCION_ACEPTAR   = "00";
    public static final String MNU_OPCION_CANCELAR  = "CL";
    public static final String MNU_OPCION_CERRAR    = "CR";
    public static final String MNU_OPCION_LLAMAR    = "LD";

    /**
     * Each OPT_ group below is a small enumeration. Zero is the "none" or "no" case and higher
     * numbers ask for more, for example optional (1) and then mandatory (2).
     */
    public static final int OPT_AVISAR_NONE                         = 0;
    public static final int OPT_AVISAR_ACEPTAR                      = 1;
    public static final int OPT_AVISAR_SI_NO                        = 2;

    public static final int OPT_BULTOS1_OCULTAR_NONE                = 0;
    public static final int OPT_BULTOS1_OCULTAR_SI                  = 2;

    public static final int OPT_BULTOS_NONE                         = 0;
    public static final int OPT_BULTOS_OPCIONAL                     = 1;
    public static final int OPT_BULTOS_OBLIGATORIO                  = 2;

    public static final int OPT_CONCERTAR_NONE                      = 0;
    public static final int OPT_CONCERTAR_OPCIONAL                  = 1;
    public static final int OPT_CONCERTAR_OBLIGATORIO_REV           = 2;

    public static final int OPT_CONFIRMAR_NO                        = 0;
    public static final int OPT_CONFIRMAR_NO_CONCERTADO_HOY         = 1;
    public static final int OPT_CONFIRMAR_SI                        = 2;

    public static final int OPT_CONTACTO_NONE                       = 0;
    public static final int OPT_CONTACTO_OPCIONAL                   = 1;
    public static final int OPT_CONTACTO_OBLIGATORIO_REV            = 2;

    public static final int OPT_DIRECCION_NONE                      = 0;
    public static final int OPT_DIRECCION_OPCIONAL                  = 1;
    public static final int OPT_DIRECCION_OBLIGATORIO_REV           = 2;

    public static final int OPT_DNI_NONE                            = 0;
    public static final int OPT_DNI_OPCIONAL                        = 1;
    public static final int OPT_DNI_OBLIGATORIO_REV                 = 2;

    /**
     * Both constants equal 3, which is OPT_TIPO_*_PARTICULAR (1) plus OPT_TIPO_*_PARTICULAR_CARTA
     * (2) when the type values are used as bit flags.
     */
    public static final int OPT_ES_TIPO_ENTREGA_PARTICULAR          = 3;
    public static final int OPT_ES_TIPO_RECOGIDA_PARTICULAR         = 3;

    public static final int OPT_FOTO_QTY_LOW                        = 0;
    public static final int OPT_FOTO_QTY_MEDIUM                     = 1;
    public static final int OPT_FOTO_QTY_HIGH                       = 2;

    public static final int OPT_FOTO_RES_LOW                        = 0;
    public static final int OPT_FOTO_RES_MEDIUM                     = 1;
    public static final int OPT_FOTO_RES_HIGH                       = 2;

    public static final int OPT_FRANJA_HORARIA_NONE                 = 0;
    public static final int OPT_FRANJA_HORARIA_PARTIDA_INCOMPLETA   = 1;

    public static final int OPT_HA_RESUELTO_NO                      = 0;
    public static final int OPT_HA_RESUELTO_CONCERTADO_HOY          = 1;
    public static final int OPT_HA_RESUELTO_SI                      = 2;

    public static final int OPT_HORARIO_NONE                        = 0;
    public static final int OPT_HORARIO_OPCIONAL                    = 1;
    public static final int OPT_HORARIO_OBLIGATORIO                 = 2;

    public static final int OPT_HORARIO_RESTRINGIR_NONE             = 0;

    public static final int OPT_LLAMAR_NONE                         = 0;
    public static final int OPT_LLAMAR_OPCIONAL                     = 1;
    public static final int OPT_LLAMAR_OBLIGATORIO                  = 2;
    public static final int OPT_LLAMAR_OBLIGATORIO_TODOS            = 3;

    public static final int OPT_LOCALIZACION_NONE                   = 0;
    public static final int OPT_LOCALIZACION_OPCIONAL               = 1;
    public static final int OPT_LOCALIZACION_OBLIGATORIO_REV        = 2;

    public static final int OPT_MOTIVO_NONE                         = 0;
    public static final int OPT_MOTIVO_OPCIONAL                     = 1;
    public static final int OPT_MOTIVO_OBLIGATORIO_REV              = 2;

    public static final int OPT_OBSERVACIONES_NONE                  = 0;
    public static final int OPT_OBSERVACIONES_OPCIONAL              = 1;
    public static final int OPT_OBSERVACIONES_OBLIGATORIO_REV       = 2;

    public static final int OPT_OCULTAR_NONE                        = 0;

    /**
     * Fixed size and compression quality for on-screen signatures. They do not depend on the
     * session photo settings read by getFotoWidth, getFotoHeigth and getFotoQtyCompress.
     */
    public static final int OPT_POD_FIRMA_HEIGHT                    = 240;
    public static final int OPT_POD_FIRMA_QUALITIY                  = 90;
    public static final int OPT_POD_FIRMA_WIDTH                     = 320;

    /**
     * JPEG-style quality percentages chosen by Sesion.getFotoQtyCompress from mFotoCalidad.
     */
    public static final int OPT_POD_FOTO_QUALITIY_HIGH              = 90;
    public static final int OPT_POD_FOTO_QUALITIY_LOW               = 50;
    public static final int OPT_POD_FOTO_QUALITIY_MEDIUM            = 70;

    /**
     * Width and height pairs chosen by Sesion.getFotoWidth and getFotoHeigth from mFotoResolucion:
     * 640x480, 800x600 or 1024x768.
     */
    public static final int OPT_POD_FOTO_RES_HIGH_HEIGHT            = 768;
    public static final int OPT_POD_FOTO_RES_HIGH_WIDTH             = 1024;
    public static final int OPT_POD_FOTO_RES_LOW_HEIGHT             = 480;
    public static final int OPT_POD_FOTO_RES_LOW_WIDTH              = 640;
    public static final int OPT_POD_FOTO_RES_MEDIUM_HEIGHT          = 600;
    public static final int OPT_POD_FOTO_RES_MEDIUM_WIDTH           = 800;

    public static final int OPT_POD_NONE                            = 0;
    public static final int OPT_POD_OPCIONAL                        = 1;
    public static final int OPT_POD_SOLO_PAPEL                      = 2;
    public static final int OPT_POD_OBLIGATORIO                     = 3;

    /**
     * Proof-of-delivery kinds are distinct powers of two, so several can be combined in one int
     * and tested with a bitwise AND. For example, photo plus signature is 1 | 2 = 3.
     */
    public static final int OPT_POD_TIPO_FOTO                       = 1;
    public static final int OPT_POD_TIPO_FIRMA                      = 2;
    public static final int OPT_POD_TIPO_SELLO                      = 8;
    public static final int OPT_POD_TIPO_BUZON                      = 16;
    public static final int OPT_POD_TIPO_FIRMA_PANTALLA             = 32;

    /**
     * Delivery and pickup types are also powers of two, with 0 meaning none, so a single int can
     * hold several allowed types.
     */
    public static final int OPT_TIPO_ENTREGA_NONE                   = 0;
    public static final int OPT_TIPO_ENTREGA_PARTICULAR             = 1;
    public static final int OPT_TIPO_ENTREGA_PARTICULAR_CARTA       = 2;
    public static final int OPT_TIPO_ENTREGA_EMPRESA                = 4;
    public static final int OPT_TIPO_ENTREGA_EMPRESA_BANCO          = 8;
    public static final int OPT_TIPO_ENTREGA_PUNTO                  = 16;

    public static final int OPT_TIPO_RECOGIDA_NONE                  = 0;
    public static final int OPT_TIPO_RECOGIDA_PARTICULAR            = 1;
    public static final int OPT_TIPO_RECOGIDA_PARTICULAR_CARTA      = 2;
    public static final int OPT_TIPO_RECOGIDA_EMPRESA               = 4;
    public static final int OPT_TIPO_RECOGIDA_EMPRESA_BANCO         = 8;
    public static final int OPT_TIPO_RECOGIDA_PUNTO                 = 16;
    public static final int OPT_TIPO_RECOGIDA_FIJA                  = 32;

	/**
	 * File names used for the DNI and contact autocomplete lists.
	 */
	public static final String AUTOCOMPLETE_DNI_FILENAME = "dorrito_dni_autocomplete.txt";
	public static final String AUTOCOMPLETE_CONTACTO_FILENAME = "dorrito_pod_autocomplete.txt";

    /**
     * Set by localizacionActivar and cleared by localizacionDesactivar, so location updates are
     * requested once and removed once however often either method is called.
     */
    private boolean mUbicacionActivada = false;

    // Contiene la referencia del objeto BD
	private RouteDataset mDataset;

	// Establece la actividad en la que estamos
	protected Activity mActivityActual;

	// Indica la clase (entendido como objeto) que se encuentra actualmente en primer plano.
	String mClassName;

	// Timers internos
	public Timer mDataTimer;
	/**
	 * Timer whose background thread runs mServicioTimerTask. It is created and scheduled in
	 * onCreate.
	 */
	private Timer mPingTimer;

	// Información de la sesión y parámetros obtenidos en el login
	public Sesion mSesion = new Sesion();
	/**
	 * Flags such as debug mode, location logging and time slots. They are filled by login and
	 * stored next to mSesion under their own preference key.
	 */
	protected SesionParams mParams = new SesionParams();

    /**
     * pActivityActual must not be null, because its class name is read straight away. The stored
     * reference is what worker threads later use for runOnUiThread.
     */
    public void setActivityActual(Activity pActivityActual)
	{
		mActivityActual = pActivityActual;
		mClassName = pActivityActual.getClass().getName();
	}

	public Activity getActivityActual()
	{
		return mActivityActual;
	}

	/**
	 * Asks RouteIntentService to send pending data and returns immediately. The upload runs in the
	 * service, so callers such as leerMensaje and insertarMensaje do not wait for the network.
	 */
	public void enviarDatos()
	{
		Intent lIntent = new Intent(this, RouteIntentService.class);
		lIntent.putExtra(RouteIntentService.EXTRA_ENVIAR_DATOS, true);
		startService(lIntent);
		Logs.add(Logs.DEBUG, "RouteApplication.enviarDatos", null);
	}

	/**
	 * The device identifier sent with login, logout, action loading and pickup requests. It goes
	 * through TelephonyManager, so it needs the phone-state permission.
	 */
	public String getIMEI()
	{
		return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
	}

	public String getLine1Number()
	{
		return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
	}

	/**
	 * Falls back to "1" when the package lookup fails, so callers always get a string to send to
	 * the server.
	 */
	public String getVersionName()
	{
			String version = "1";
			try
			{
				version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			return version;
	}

	/**
	 * Current local date and time in the Fecha format that the web service calls expect, for
	 * example the hora parameter of recogidasCargar.
	 */
	public static String getFechaHora()
	{
		return new Fecha().getDateYYYY_MM_SSHH_NN_SS();
	}

	/**
	 * Returns a boxed Integer so that login can call toString on it. If the package cannot be
	 * found, the value is 1.
	 */
	public Integer getVersionCode()
	{
			int version = 1;
			try
			{
				version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			return version;
	}

	@Override
	public void onCreate()
	{
		// The order matters here. The preferences are read before sesionRecuperar, and the session
		// is restored before Logs.init because Logs.init reads mLoloId, mLogServer and mLogLevel
		// from it. When the restored mWsEndpoint is empty, the route.endpoint system property or
		// the built-in URL is used.
		super.onCreate();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        sesionRecuperar();

		Logs.init(this, mSesion.mLoloId, mSesion.mLogServer, mSesion.mLogLevel);

        if (Util.isEmptyString(mSesion.mWsEndpoint))
            mSesion.mWsEndpoint = System.getProperty("route.endpoint", "https://pda.route.example/webservices/route/service.php");

        // Asks RouteCore to turn mobile data on before the timer and GCM registration need the
        // network. forzarSincronizar repeats the same call.
        RouteCore.setMobileDataEnabled(this, true);

        // Timer que lanza periódicamente el servicio de fondo
        mPingTimer = new Timer();
        // The first run comes 30 s after startup, then one every 60 s at a fixed rate. The task
        // runs on the Timer thread and starts the service only while mSesion.mSesionActiva is
        // true.
        mPingTimer.scheduleAtFixedRate(mServicioTimerTask, 30000L, 60000L);

        IntentFilter lIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered and is not left on the default of 100 until the next change.
        registerReceiver(mPowerReceiver, lIntentFilter);
        
        // Obtener GCM key
        gcmRegistrar();
        
        Logs.add(Logs.DEBUG, "RouteApplication.onCreate", null);
	}


		
    /**
     * The whole object is turned into JSON by Gson in sesionGuardar and rebuilt in
     * sesionRecuperar, so any field added here is saved and restored with it, private ones
     * included. Because there is a no-argument constructor, Gson runs it first, and fields missing
     * from older saved JSON keep the defaults set there.
     */
    public static class Sesion
    {
        /**
         * Server time of the last contact. It is set when the object is built and replaced by the
         * Hora field of a successful login.
         */
        public String mUltimoPing = "";        
        private String mGcmKey = "";
                

        /**
         * The signed-in user. centro stays -1 and codigo stays empty until a login succeeds. The
         * offline branch of login compares codigo and pin against the values typed in.
         */
        public static class Usuario
        {
            public String codigo = "";
            public String pin = "";
            public int centro = -1;
            public User user;
            public String nombre;
        }

        /**
         * Set to true before each login call and to false when the call throws, so after login it
         * tells whether the server was reached.
         */
        public Boolean mOnline 			= false;
        public Usuario usuario 			= new Usuario();
        /**
         * Gates mServicioTimerTask. cerrarSesion clears it and saves the session, so a restarted
         * process does not resume the background service.
         */
        public Boolean mSesionActiva 	= false;


        public boolean forzarCambiarPin =false ;
                
        /**
         * Log settings handed to Logs.init. login replaces them with the server's LoloId, LogLevel
         * and LogServer.
         */
        public int mLoloId 					= -1;
        public int mLogLevel 				= 3;
        public String mLogServer 			= null;

        //VARIABLE DE CONTROL DE LOS RECORDS DE ACCIONES EXISTENTES EN LA APLICACION
        //si la se supera por el servidor, la variable contendrá la nueva fecha
        //cuando envia la lista de trabajo al servidor envia esta variable,
        //para saber si se han actualizado las acciones en el servidor y es necesario actualizar
        public String mAccionesFechaActualizacion = new Fecha().getDateYYYY_MM_DD("-");

        /**
         * Date of the action list as reported in the Acciones record at login.
         * mAccionesFechaActualizacion is the date of the list actually loaded, and
         * comprobarAcciones compares against that one.
         */
        public String mAccionesFecha = new Fecha().getDateYYYY_MM_DD("-");
        public boolean mAccionesLocalizacionActivar = true;
        public boolean mAccionesLocalizacionObligatorio = true;
        public boolean mAccionesLocalizacionAceptar = true;
        public boolean mAccionesLocalizacionAceptarObligatorio = false;

        public String mLocalizacionAceptada = "";
        /**
         * localizacionActivar multiplies this by 1000 to get the minimum time between updates in
         * milliseconds. With the default of 3000 the interval is 3,000,000 ms, which is 50
         * minutes. mLocalizacionDistancia is the minimum distance in metres.
         */
        public int mLocalizacionIntervalo = 3000;
        public int mLocalizacionDistancia = 25;
        public int mLocalizacionLote = 50;

        public boolean mPermitirCambioCentro = true;
        public int mFechaConcertadaMaximo = 30;
        public int mHorarioConcertadoIntervalo = 3;
        public int mRecogidasRestringirIntervaloMinimo = 3;

        /**
         * llamadasValidas and llamadasPendientes treat a finished call as valid only when its
         * llamada_segundos is at least this value; with 10, a 9-second call does not count.
         */
        public int mLlamadaMinimo = 10;
        public int mLlamadaConversacionMinimo = 10;

        public boolean mDiferenciaHoraMinimo = false;
        public boolean mDiferenciaHoraMaximo = false;
        public int mDiferenciaHora = 0;
        /**
         * Second thresholds that come with mDiferenciaHora. Like the other fields in this group,
         * login overwrites them from top-level fields of the server reply.
         */
        public int mDiferenciaHoraMinimoSegundos = 180;
        public int mDiferenciaHoraMaximoSegundos = 300;

        /**
         * Default patterns for reading codes, barcodes, recipient names and DNI numbers. A
         * successful login replaces them with the server's LecturaRegex and Pod values.
         */
        public String mLecturaRegex = "([A-Z0-9 -]{3,})";

        /**
         * POD defaults. With resolution and quality at 0, the photo getters return 640x480 and
         * quality 50.
         */
        public int mPodDefecto = 0; // 0 - ninguno
        public int mFotoResolucion = 0;
        public int mFotoCalidad = 0;

        public String mBarcodeRegex = "[0-9]{8}SE";
        public String mContactoDestinatarioRegex = "([A-ZÑÁÉÍÓÚ]{3,})([ ]+([A-ZÑÁÉÍÓÚ]{3,}))+";
        public String mContactoDniRegex = "([X][0-9]{8})|([XYZ][0-9]{7}[A-Z]{1})|([0-9]{8}[A-Z]{0,1})";

        /**
         * Timeouts in milliseconds for normal and long web service calls. Each method that builds
         * an IRouteService passes both to setTimeout.
         */
        public int mWsTimeout = 15000;
        public int mWsLongTimeout = 45000;
        public boolean mWsHttpConnection = true;
        public int mWsHttpConnectionBufferSize = 1024;
        /**
         * Has no default here. onCreate fills it when empty, and login switches it to the first
         * entry of mServicios when the server sends a non-empty list.
         */
        public String mWsEndpoint;

        /**
         * Polling intervals for the background service. cargarRecogidas overwrites the pickup
         * interval with the value RouteIntentService.setIntervalo derives from the server's
         * Siguiente field.
         */
        public int mServicioAccionesIntervalo = 300;
        public int mServicioRecogidasIntervalo = 300;
        public int mServicioMensajesIntervalo = 300;
        public int mServicioLocalizacionIntervalo = 300;
        public int mServicioPingIntervalo = 300;

        /**
         * Last run times in milliseconds from Fecha.getMillis. EnviarDatosThread and
         * cargarRecogidas update their timestamp in finally, so a failed attempt also counts as a
         * run.
         */
        public long mServicioAccionesTimestamp = 0;
        public long mServicioRecogidasTimestamp = 0;
        public long mServicioMensajesTimestamp = 0;
        public long mServicioLocalizacionTimestamp = 0;
        public long mServicioPingTimestamp = 0;

        public boolean mTelefonoDirecto = false;
        public String mTelefonoExtension = "6002";
        public String mTelefonoTrafico = "";
        public int mHorarioIntervalo = 2;
        /**
         * Hour bounds for delivery time slots and for calls. A successful login replaces them from
         * the Horario record.
         */
        public int mHorarioMinimo = 8;
        public int mHorarioMaximo = 20;
        public int mHorarioLlamadaMinimo = 9;
        public int mHorarioLlamadaMaximo = 18;
        public boolean mRutaValijasCargar = true;
        public boolean mRutaValijasActivar = true;
        public boolean mRutaValijasSeparar = true;
        public boolean mRutaHorarioActivar = true;

        /**
         * Service endpoints from the last successful login. The first entry also becomes
         * mWsEndpoint.
         */
        public List<String> mServicios;
        public String mFechaProceso 	= new Fecha().getDateYYYY_MM_DD("-");

        /**
         * Records from the login reply, keyed by their Paquete value. The map is rebuilt on every
         * successful login, and when two records share a Paquete the later one wins.
         */
        public Map <String,Record> mDependencias;

        public String mTerminal;
        public String mLector;

        /**
         * Repeats the field initialisers and also creates the two collections. Gson calls this
         * constructor when restoring, so values saved in JSON overwrite these defaults and
         * anything absent keeps them.
         */
        public Sesion()
        {
            mUltimoPing = new Fecha().getDateYYYY_MM_SSHH_NN_SS();
            mLoloId = -1;
            mLogLevel = 3;
            mLogServer = null;

            mAccionesFechaActualizacion = new Fecha().getDateYYYY_MM_DD("-");

            mAccionesFecha = new Fecha().getDateYYYY_MM_DD("-");
            mAccionesLocalizacionActivar = true;
            mAccionesLocalizacionObligatorio = true;
            mAccionesLocalizacionAceptar = true;
            mAccionesLocalizacionAceptarObligatorio = false;

            mLocalizacionAceptada = "";
            mLocalizacionIntervalo = 3000;
            mLocalizacionDistancia = 25;
            mLocalizacionLote = 50;

            mPermitirCambioCentro = true;
            mFechaConcertadaMaximo = 30;
            mHorarioConcertadoIntervalo = 3;
            mRecogidasRestringirIntervaloMinimo = 3;

            mLlamadaMinimo = 10;
            mLlamadaConversacionMinimo = 10;

            mDiferenciaHoraMinimo = false;
            mDiferenciaHoraMaximo = false;
            mDiferenciaHora = 0;
            mDiferenciaHoraMinimoSegundos = 180;
            mDiferenciaHoraMaximoSegundos = 300;

            mLecturaRegex = "([A-Z0-9 -]{3,})";

            mPodDefecto = 0; // 0 - ninguno
            mFotoResolucion = 0;
            mFotoCalidad = 0;
            mBarcodeRegex = "[0-9]{8}SE";
            mContactoDestinatarioRegex = "([A-ZÑÁÉÍÓÚ]{3,})([ ]+([A-ZÑÁÉÍÓÚ]{3,}))+";
            mContactoDniRegex = "([X][0-9]{8})|([XYZ][0-9]{7}[A-Z]{1})|([0-9]{8}[A-Z]{0,1})";

            mWsTimeout = 15000;
            mWsLongTimeout = 45000;
            mWsHttpConnection = true;
            mWsHttpConnectionBufferSize = 1024;

            mServicioAccionesIntervalo = 300;
            mServicioRecogidasIntervalo = 300;
            mServicioMensajesIntervalo = 300;
            mServicioLocalizacionIntervalo = 300;
            mServicioPingIntervalo = 300;

            mServicioAccionesTimestamp = 0;
            mServicioRecogidasTimestamp = 0;
            mServicioMensajesTimestamp = 0;
            mServicioLocalizacionTimestamp = 0;
            mServicioPingTimestamp = 0;

            mTelefonoDirecto = false;
            mTelefonoExtension = "6002";
            mTelefonoTrafico = "";
            mHorarioIntervalo = 2;
            mHorarioMinimo = 8;
            mHorarioMaximo = 20;
            mHorarioLlamadaMinimo = 9;
            mHorarioLlamadaMaximo = 18;
            mRutaValijasCargar = true;
            mRutaValijasActivar = true;
            mRutaValijasSeparar = true;
            mRutaHorarioActivar = true;

            mServicios = new ArrayList<>();

            mDependencias = new HashMap<>();
        }

        /**
         * Maps mFotoResolucion to a width. For example, 1 gives 800 and 2 gives 1024; 0 and any
         * unknown value, such as 5, fall through to 640.
         */
        public int getFotoWidth()
        {
            int width = OPT_POD_FOTO_RES_LOW_WIDTH;

            if (mFotoResolucion != OPT_FOTO_RES_LOW)
            {
                if (mFotoResolucion == OPT_FOTO_RES_MEDIUM)
                    width = OPT_POD_FOTO_RES_MEDIUM_WIDTH;
                else if (mFotoResolucion == OPT_FOTO_RES_HIGH)
                    width = OPT_POD_FOTO_RES_HIGH_WIDTH;
            }

            return width;
        }

        /**
         * Same mapping as getFotoWidth for the height. For example, 2 gives 768, and 0 or an
         * unknown value gives 480.
         */
        public int getFotoHeigth()
        {
            int height = OPT_POD_FOTO_RES_LOW_HEIGHT;

            if (mFotoResolucion != OPT_FOTO_RES_LOW)
            {
                if (mFotoResolucion == OPT_FOTO_RES_MEDIUM)
                    height = OPT_POD_FOTO_RES_MEDIUM_HEIGHT;
                else if (mFotoResolucion == OPT_FOTO_RES_HIGH)
                    height = OPT_POD_FOTO_RES_HIGH_HEIGHT;
            }

            return height;
        }

        /**
         * Maps mFotoCalidad to a compression quality: 1 gives 70, 2 gives 90, and 0 or any other
         * value gives 50.
         */
        public int getFotoQtyCompress()
        {
            int quality = OPT_POD_FOTO_QUALITIY_LOW;

            if (mFotoCalidad != OPT_FOTO_QTY_LOW)
            {
                if (mFotoCalidad == OPT_FOTO_QTY_MEDIUM)
                    quality = OPT_POD_FOTO_QUALITIY_MEDIUM;
                else if (mFotoCalidad == OPT_FOTO_QTY_HIGH)
                    quality = OPT_POD_FOTO_QUALITIY_HIGH;
            }

            return quality;
        }

        /**
         * The GCM registration id. It is stored inside the serialised session, so gcmRegistrar
         * calls sesionGuardar after setting it.
         */
        protected String getGcmKey()
        {
            return mGcmKey;
        }

        protected void setGcmKey(String pGcmKey)
        {
            this.mGcmKey = pGcmKey;
        }
    }





    /**
     * Guarda la información de sesión que debe sobrevivir a la muerte de la aplicación.
     */
    public void sesionGuardar()
    {
        // Writes both objects as JSON into the default SharedPreferences under two keys;
        // sesionRecuperar reads the same keys back.
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        Gson gson = new Gson();

        String json = gson.toJson(mSesion);
        prefsEditor.putString(getString(R.string.pref_sesion), json);

        String lParamsJson = gson.toJson(mParams);
        prefsEditor.putString(getString(R.string.pref_sesion_json), lParamsJson);

        // commit writes synchronously before returning, so the session is on disk before, for
        // example, cerrarSesion closes the dataset. Its boolean result is ignored.
        prefsEditor.commit();
    }


    /**
     * The order of steps matters. Pending items for the user's centre and code are closed and the
     * day's data is deleted while the dataset is still open. The session is then marked inactive
     * and saved so the timer stops launching the service. Only after that are the dataset closed
     * and RouteIntentService asked to close the session.
     */
    public void cerrarSesion()
    {
        Boolean lRebotadas = false;
        RouteCore.cierraPendientes(getDataset(), mSesion.usuario.centro, mSesion.usuario.codigo);
        RouteCore.borrarDatosJornada(getDataset(), lRebotadas);
        mSesion.mSesionActiva = false;
        sesionGuardar();
        getDataset().close();
        Intent lIntent = new Intent(this, RouteIntentService.class);
        lIntent.putExtra(RouteIntentService.EXTRA_CERRAR_SESION, true);
        startService(lIntent);
    }

    //DESCARGAR LA LISTA DE ACCIONES____________________________________________
    public void comprobarAcciones(String pAccionesFechaActualizacion)
    {
        // lCuantos stays at -1 when counting fails, so a database error does not by itself trigger
        // a reload. A reload happens when the actions table is empty or when the given date
        // differs from the stored one. pAccionesFechaActualizacion must not be null, because
        // equals is called on it.
        long lCuantos = -1;
        SQLiteDatabase lDatabase = null;
        try
        {
            lDatabase = getDataset().getWritableDatabase();
            lCuantos = getDataset().getTablaAcciones().selectCount(lDatabase);
        }
        catch (Throwable pException)
        {
            Logs.add(Logs.ERROR, "RouteApplication.comprobarAcciones", null, pException);
        }
        finally
        {
            getDataset().close(lDatabase);
        }

        // Si la fecha de datos cargados es distinta de la fecha de actualización, cargar de nuevo.
        if (lCuantos == 0 || !pAccionesFechaActualizacion.equals(mSesion.mAccionesFechaActualizacion))
            lanzaCargaAcciones(pAccionesFechaActualizacion);
    }

    //DESCARGAR LA LISTA DE ACCIONES__________________________________________________
    public void lanzaCargaAcciones(String pIncidenciasFechaActualizacion)
    {
        // Returns at once; the download runs on CargarAccionesThread and reports through toasts on
        // the current activity.
        CargarAccionesThread lCargarAccionesThread = new CargarAccionesThread(pIncidenciasFechaActualizacion);
        lCargarAccionesThread.start();
    }

    /**
     * Loads actions and help texts off the UI thread. It needs mActivityActual to be set, because
     * the start and end toasts are posted with its runOnUiThread.
     */
    class CargarAccionesThread extends Thread
    {
        Boolean lOk 					= false;
        protected String mFechaActualizacion;

        CargarAccionesThread(String pFechaActualizacion)
        {
            mFechaActualizacion = pFechaActualizacion;
        }

        @Override
        public void run()
        {
            mActivityActual.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(getApplicationContext(), "Cargando la lista de acciones", Toast.LENGTH_SHORT).show();
                }
            });

            try
            {
                IRouteService lRouteService = RouteService.getInstance(mSesion.mWsEndpoint, mSesion.mWsHttpConnection, mSesion.mWsHttpConnectionBufferSize);
                lRouteService.setTimeout(mSesion.mWsTimeout, mSesion.mWsLongTimeout);

                // Action loading and help loading both run. In the following line, cargarHelp is
                // evaluated before the && with lOk, so help is loaded even when cargarAcciones
                // fails, but the overall result is true only if both succeed.
                lOk = RouteCore.cargarAcciones(	lRouteService,
                        getDataset(),
                        mSesion.usuario.codigo,
                        mSesion.usuario.centro,
                        getIMEI(),
                        getVersionCode());

                // Cargar las AYUDAS
                lOk = cargarHelp() && lOk;
            }
            catch(Throwable pException)
            {
                Logs.add(Logs.ERROR, "RouteApplication.CargarAccionesThread.run", "", pException);
            }

            mActivityActual.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // lOk is written on the worker thread before this runnable is posted and read
                    // here on the UI thread. When the load fails, the date and session are left
                    // unchanged, so the next comparison in comprobarAcciones triggers the load
                    // again.
                    if (lOk)
                    {
                        // Solo se actualiza la fecha si la carga ha ido bien; si falla se reintenta la próxima vez.
                        mSesion.mAccionesFechaActualizacion = mFechaActualizacion;
                        sesionGuardar();
                        Toast.makeText(getApplicationContext(), "Cargada la lista de acciones", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Reports the end of the session to the server with the current time, device id, accepted
     * location, process date and centre. It reads the reply's "ok" field and returns false on any
     * exception.
     */
    public Boolean logout()
    {
        Boolean ok = false;
        try
        {
            IRouteService lRouteService = RouteService.getInstance(mSesion.mWsEndpoint, mSesion.mWsHttpConnection, mSesion.mWsHttpConnectionBufferSize);
            lRouteService.setTimeout(mSesion.mWsTimeout, mSesion.mWsLongTimeout);

            ok = WebServiceResponse.getAsBoolean(lRouteService.logout(mSesion.usuario.codigo,
                    new Fecha().getDateYYYY_MM_SSHH_NN_SS(),
                    getIMEI(),
                    mSesion.mLocalizacionAceptada,
                    mSesion.mFechaProceso,
                    mSesion.usuario.centro), "ok");
        }
        catch (Throwable pException)
        {
            Logs.add(Logs.ERROR, "RouteApplication.logout", null, pException);
        }

        return ok;
    }

    /**
     * Returns the reply's "Ok" flag. Any network or parsing failure is logged and gives false, so
     * callers cannot tell a rejected PIN from a failed call.
     */
    public Boolean cambiarPin(String pConductor, String pOldPin, String pNewPin)
    {
        Boolean ok = false;
        try
        {
            IRouteService lRouteService = RouteService.getInstance(mSesion.mWsEndpoint, mSesion.mWsHttpConnection, mSesion.mWsHttpConnectionBufferSize);
            lRouteService.setTimeout(mSesion.mWsTimeout, mSesion.mWsLongTimeout);

            ok = WebServiceResponse.getAsBoolean(lRouteService.pinCambiar(pConductor, pOldPin, pNewPin), "Ok");
        }
        catch (Throwable pException)
        {
            Logs.add(Logs.ERROR, "RouteApplication.cambiarPin", null, pException);
        }

        return ok;
    }

    /**
     * Tries an online login first. On success, server settings are copied into mSesion and mParams
     * and saved; on any exception, the stored credentials are checked offline instead. The
     * returned Record always has an "Ok" entry when either branch completes, and "Mensaje"
     * explains an offline refusal.
     */
    public Record login(String usuario, String pin)
    {
        Record loginResponse = null;

        try
        {
            // Limpiar la localización aceptada si se loguea un nuevo usuario
            if (!usuario.equals(mSesion.usuario.codigo))
                mSesion.mLocalizacionAceptada = null;

            // Fixed scanner type sent to the server.
            String lScannerTipo = "0";

            // Set optimistically before the call. The catch block sets it back to false, so after
            // login it records whether the server answered without errors.
            mSesion.mOnline = true;

            //REQUEST INIT *************************************************************************

            IRouteService lRouteService = RouteService.getInstance(mSesion.mWsEndpoint, mSesion.mWsHttpConnection, mSesion.mWsHttpConnectionBufferSize);
            lRouteService.setTimeout(mSesion.mWsTimeout, mSesion.mWsLongTimeout);

            //REQUEST CALL *************************************************************************
            loginResponse = lRouteService.login
                    (	usuario,
                            pin,
                            getIMEI(),
                            getVersionName().toString(),
                            null,
                            getVersionCode().toString(),
                            lScannerTipo,
                            getSdkVersion(),
                            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this),
                            getDeviceName(),
                            RouteDataset.mVersionActual,
                            mSesion.mLocalizacionAceptada,
                            new Fecha().getDateYYYY_MM_SSHH_NN_SS(),
                            mSesion.mAccionesFechaActualizacion,
                            getLine1Number()
                    );

            // Only an accepted login changes the session. If any getter below throws, for example
            // because a nested record is missing, the catch block runs and replaces the server's
            // reply with an offline result, even though the server answered.
            if (WebServiceResponse.getAsBoolean(loginResponse, "Ok"))
            {
                // Identity and process date come from the reply. The PIN typed in is kept so the
                // offline branch can check it on a later login without a network.
                mSesion.mUltimoPing = WebServiceResponse.getAsDateTime (loginResponse, "Hora");
                mSesion.mFechaProceso = WebServiceResponse.getAsDate(loginResponse, "Fecha");
                mSesion.mTerminal = WebServiceResponse.getAsString(loginResponse, "Terminal");
                mSesion.usuario.centro = WebServiceResponse.getAsInteger(loginResponse, "Centro");
                mSesion.usuario.codigo = WebServiceResponse.getAsString(loginResponse, "Conductor");
                mSesion.usuario.pin = pin;
                mSesion.usuario.nombre = WebServiceResponse.getAsString(loginResponse, "ConductorNombre");

                mSesion.mLoloId = WebServiceResponse.getAsInteger(loginResponse, "LoloId");
                mSesion.mLogLevel = WebServiceResponse.getAsInteger(loginResponse, "LogLevel");
                mSesion.mLogServer = WebServiceResponse.getAsString(loginResponse, "LogServer");

                // Debug, test and development flags. The debug flag later decides whether location
                // and provider events are shown as toasts.
                mParams.setOpcionesDebug(WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Params"), "Debug"));
                mParams.setOpcionesTest(WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Params"), "Test"));
                mParams.setOpcionesDevel(WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Params"), "Development"));

                mSesion.mServicioAccionesIntervalo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Params"), "ServicioAccionesIntervalo");

                mSesion.mTelefonoDirecto = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Telefono"), "EsDirecto");
                mSesion.mTelefonoExtension = WebServiceResponse.getAsString(loginResponse.getAsRecord("Telefono"), "Numero");
                mSesion.mTelefonoTrafico = WebServiceResponse.getAsString(loginResponse.getAsRecord("Telefono"), "Trafico");

                //SI CAMBIA LA LISTA DE ACCIONES EN EL TERMINAL------------------------
                mSesion.mAccionesFecha = WebServiceResponse.getAsDate(loginResponse.getAsRecord("Acciones"), "Fecha");
                mSesion.mAccionesLocalizacionActivar = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Acciones"), "LocalizacionActivar");
                mSesion.mAccionesLocalizacionObligatorio = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Acciones"), "LocalizacionObligatorio");
                mSesion.mAccionesLocalizacionAceptar = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Acciones"), "LocalizacionAceptar");
                mSesion.mAccionesLocalizacionAceptarObligatorio = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Acciones"), "LocalizacionAceptarObligatorio");
                mSesion.mLocalizacionAceptada = WebServiceResponse.getAsString(loginResponse.getAsRecord("Acciones"), "LocalizacionAceptada");

                // Location settings. The Localizacion Activar flag is what localizacionActivar and
                // onLocationChanged check before requesting or storing fixes.
                mParams.setUbicacionRegistrar(WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Localizacion"), "Activar"));
                mSesion.mLocalizacionIntervalo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Localizacion"), "Intervalo");
                mSesion.mLocalizacionDistancia = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Localizacion"), "Distancia");
                mSesion.mLocalizacionLote = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Localizacion"), "Lote");

                mSesion.mPermitirCambioCentro = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Acciones"), "PermitirCambioCentro");
                mSesion.mFechaConcertadaMaximo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Acciones"), "FechaConcertadaMaximo");
                mSesion.mHorarioConcertadoIntervalo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Acciones"), "HorarioConcertadoIntervalo");
                mSesion.mRecogidasRestringirIntervaloMinimo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Acciones"), "RecogidasRestringirIntervaloMinimo");

                mSesion.mLlamadaMinimo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Acciones"), "LlamadaMinimo");
                mSesion.mLlamadaConversacionMinimo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Acciones"), "LlamadaConversacionMinimo");

                mSesion.mDiferenciaHora = WebServiceResponse.getAsInteger(loginResponse, "DiferenciaHora");
                mSesion.mDiferenciaHoraMinimoSegundos = WebServiceResponse.getAsInteger(loginResponse, "DiferenciaHoraMinimoSegundos");
                mSesion.mDiferenciaHoraMaximoSegundos = WebServiceResponse.getAsInteger(loginResponse, "DiferenciaHoraMaximoSegundos");

                mSesion.mRutaValijasCargar = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Ruta"), "ValijasCargar");
                mSesion.mRutaValijasActivar = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Ruta"), "ValijasActivar");
                mSesion.mRutaValijasSeparar = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Ruta"), "ValijasSeparar");
                mSesion.mRutaHorarioActivar = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Ruta"), "HorarioActivar");

                mSesion.mLecturaRegex = WebServiceResponse.getAsString(loginResponse, "LecturaRegex");

                // Web service settings. They apply to every IRouteService built after this login,
                // not to the one already used for this call.
                mSesion.mWsTimeout = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Params"), "WsTimeout");
                mSesion.mWsLongTimeout = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Params"), "WsLongTimeout");
                mSesion.mWsHttpConnection = WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Params"), "WsHttpConnection");
                mSesion.mWsHttpConnectionBufferSize = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Params"), "WsHttpConnectionBufferSize");

                // Parámetros POD
                mSesion.mPodDefecto = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Pod"), "Defecto");
                mSesion.mFotoResolucion = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Pod"), "FotoResolucion");
                mSesion.mFotoCalidad = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Pod"), "FotoCalidad");
                mSesion.mBarcodeRegex = WebServiceResponse.getAsString(loginResponse.getAsRecord("Pod"), "BarcodeRegex");
                mSesion.mContactoDestinatarioRegex = WebServiceResponse.getAsString(loginResponse.getAsRecord("Pod"), "FirmaDestinatarioRegex");
                mSesion.mContactoDniRegex = WebServiceResponse.getAsString(loginResponse.getAsRecord("Pod"), "FirmaDniRegex");

                // Parámetros Horario
                mParams.setFranjaHorariaActivar(WebServiceResponse.getAsBoolean(loginResponse.getAsRecord("Horario"), "Activar"));
                mSesion.mHorarioIntervalo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Horario"), "Intervalo");
                mSesion.mHorarioMinimo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Horario"), "Minimo");
                mSesion.mHorarioMaximo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Horario"), "Maximo");
                mSesion.mHorarioLlamadaMinimo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Horario"), "LlamadaMinimo");
                mSesion.mHorarioLlamadaMaximo = WebServiceResponse.getAsInteger(loginResponse.getAsRecord("Horario"), "LlamadaMaximo");

                // LISTA DE SERVICIOS DISPONIBLES
                List<Object> lServicios = WebServiceResponse.getAsList(loginResponse, "Servicios");
                // A new map is built instead of clearing the old one, so entries from a previous
                // login do not survive. If the Dependencias list is missing and the loop throws,
                // the catch block treats the whole login as failed.
                mSesion.mDependencias = new HashMap<String, Record>();
                List<Record> lDependencias = WebServiceResponse.getAsListRecord(loginResponse, "Dependencias");
                for(Record lDependencia : lDependencias)
                {
                    String lNombre = lDependencia.getAsString("Paquete");
                    mSesion.mDependencias.put(lNombre, lDependencia);
                }

                // An empty service list keeps the previous list and endpoint. A non-empty one
                // replaces both, and every later call goes to the first entry.
                if (lServicios.size() > 0)
                {
                    mSesion.mServicios.clear();
                    for(Object servicio : lServicios)
                        mSesion.mServicios.add(servicio.toString());

                    mSesion.mWsEndpoint = mSesion.mServicios.get(0);
                }

                // Logging is set up again because the reply may have changed the log id, server
                // and level that onCreate used.
                Logs.init(this, mSesion.mLoloId, mSesion.mLogServer, mSesion.mLogLevel);

                // Guardar la sesión inicial
                sesionGuardar();
            }
        }
        catch(Throwable pException)
        {
            // Offline path. Logging is re-initialised, a fresh Record replaces whatever the server
            // returned, and mOnline is cleared. The user can only get in offline if a code is
            // already stored and both code and PIN match it; the process date is then set to
            // today. For example, stored "A1" with PIN "1234" accepts only "A1" with "1234".
            try
            {
                Logs.init(this, mSesion.mLoloId, mSesion.mLogServer, mSesion.mLogLevel);
                Logs.add(Logs.DEBUG, "RouteApplication.login", "conductor="+usuario+" guid="+getIMEI(), pException);

                loginResponse = new Record();
                mSesion.mOnline = false;

                //SIN CONEXION
                if (Util.isEmptyString(mSesion.usuario.codigo) == false)
                {
                    if (mSesion.usuario.codigo.equals(usuario) && mSesion.usuario.pin.equals(pin))
                    {
                        mSesion.mFechaProceso = new Fecha().getDateYYYY_MM_DD("-");
                        loginResponse.put("Ok", true);
                    }
                    else
                    {
                        loginResponse.put("Ok", false);
                        loginResponse.put("Mensaje", "USUARIO Y CONTRASEÑA INCORRECTOS");
                    }
                }
                else
                {
                    loginResponse.put("Ok", false);
                    loginResponse.put("Mensaje", "ERROR DE CONEXION");
                }
            }
            catch(Throwable pException2)
            {
                // If this fallback itself throws, the method still returns. The result is then the
                // fresh Record if it was already assigned, or otherwise the server reply or null.
                Logs.add(Logs.ERROR, "RouteApplication.login", null, pException2);
            }
        }

        return loginResponse;
    }



    //GUARDAR Y RECUPERAR SESSION ==============================================
    public void sesionRecuperar()
    {
        // Missing preferences read as an empty string and are skipped, so the defaults built at
        // field initialisation stay. JSON that cannot be parsed sets the object to null, which is
        // then replaced with a new default instance, so after this method neither field is null.
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        Gson gson = new Gson();
        String json = appSharedPrefs.getString(getString(R.string.pref_sesion), "");
        String lParamsJson = appSharedPrefs.getString(getString(R.string.pref_sesion_json), "");

        try
        {
            if (Util.isNotEmpty(json))
                mSesion = gson.fromJson(json, Sesion.class);
        }
        catch(Exception pException)
        {
            mSesion = null;
            Logs.add(Logs.ERROR, "RouteApplicacion.sesionRecuperar", null, pException);
        }

        try
        {
            if (Util.isNotEmpty(lParamsJson))
                mParams = gson.fromJson(lParamsJson, SesionParams.class);
        }
        catch(Exception pException)
        {
            mParams = null;
            Logs.add(Logs.ERROR, "RouteApplicacion.sesionRecuperar", null, pException);
        }

        if (Util.isEmpty(mSesion))
            mSesion = new Sesion();

        if (Util.isEmpty(mParams))
            mParams = new SesionParams();
    }

    /**
     * Returns the live SesionParams object, so changes made by the caller affect the running
     * session. They are saved only on the next sesionGuardar.
     */
    public SesionParams getParams_2()
    {
        return mParams;
    }

    public void setParams(SesionParams pParams)
    {
        mParams = pParams;
    }


   /**
    * Switches mobile data on and starts an upload on its own thread. The thread shows a progress
    * dialog on mActivityActual, so an activity must have been set.
    */
   public void forzarSincronizar()
    {
        RouteCore.setMobileDataEnabled(this, true);
        EnviarDatosThread enviarDatosThread = new EnviarDatosThread();
        enviarDatosThread.start();
    }

	/**
	 * Synchronized so that threads calling this at the same time still get a single RouteDataset
	 * instance.
	 */
	public synchronized RouteDataset getDataset()
	{
		if (Util.isEmpty(mDataset))
			mDataset = new RouteDataset(this);
		return mDataset;
	}


	/**
	 * Sends pending actions with a progress dialog. mResult starts at -1 and only a value of zero
	 * or more from sincronizarAcciones counts as success.
	 */
	class EnviarDatosThread extends Thread
	{
		private int mResult = -1;
		private ProgressDialog mDialog;
		@Override
		public void run()
		{
			// The dialog is created and shown on the UI thread because ProgressDialog belongs to
			// the activity's window.
			mActivityActual.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (Util.isEmpty(mDialog))
						mDialog = new ProgressDialog(mActivityActual);
					mDialog.setTitle("Enviando datos");
					mDialog.setMessage("Espere un momento...");
					mDialog.show();
				}
			});

			long lTimestamp = new Fecha().getMillis();
			SQLiteDatabase lDatabase = null;

			try
			{
				lDatabase = getDataset().getWritableDatabase();
				if (Util.isNotEmpty(lDatabase))
				{
					IRouteService lRouteService = RouteService.getInstance(	mSesion.mWsEndpoint,
							mSesion.mWsHttpConnection,
							mSesion.mWsHttpConnectionBufferSize );
					lRouteService.setTimeout(mSesion.mWsTimeout, mSesion.mWsLongTimeout);

					// Passes a timestamp 300000 ms (five minutes) after lTimestamp. For example,
					// starting at millisecond 1,000,000 gives 1,300,000.
					mResult = RouteCore.sincronizarAcciones(lRouteService, getDataset(), lDatabase, 300000L+lTimestamp, getIMEI(), mSesion.mFechaProceso);
				}
			}
			catch(Throwable pException)
			{
				Logs.add(Logs.ERROR , "EnviarDatosThread.run", null, pException);
			}
			finally
			{
				getDataset().close(lDatabase);
				// Runs even on failure, so the background service sees a recent actions run and
				// waits a full interval before trying again.
				mSesion.mServicioAccionesTimestamp = new Fecha().getMillis();
			}

			mActivityActual.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (Util.isNotEmpty(mDialog) && mDialog.isShowing())
						mDialog.dismiss();
					// The dialog is dismissed in every case. The list is refreshed and the
					// confirmation toast is shown only on success, and a failure shows nothing
					// beyond the log entry.
					if (mResult >= 0)
					{
						if (mActivityActual instanceof MainActivity)
							((MainActivity) mActivityActual).refrescarPendientes();
						Toast.makeText(mActivityActual,"Datos enviados correctamente",Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Fetches the day's pickups for the user and stores them. It throws on any failure, including
	 * a server refusal, after logging it, so callers such as mensajeProcesar can react.
	 */
	public void cargarRecogidas() throws Throwable
	{
		SQLiteDatabase lDatabase = null;

		try
		{
			lDatabase = getDataset().getWritableDatabase();
			if (Util.isNotEmpty(lDatabase))
			{
				IRouteService lRouteService = RouteService.getInstance(	mSesion.mWsEndpoint,
						mSesion.mWsHttpConnection,
						mSesion.mWsHttpConnectionBufferSize );
				lRouteService.setTimeout(mSesion.mWsTimeout, mSesion.mWsLongTimeout);

				Record lRecogidasCargarResult = lRouteService.recogidasCargar( 	mSesion.mFechaProceso,
						getFechaHora(),
						mSesion.usuario.centro,
						mSesion.usuario.codigo,
						false,
						getIMEI(),
						getVersionCode());

				int lOk = lRecogidasCargarResult.getAsInteger("Ok");
				int lSiguiente = lRecogidasCargarResult.getAsInteger("Siguiente");
				// The next polling interval is taken from the reply before Ok is checked, so even
				// a refused request adjusts how soon the service asks again.
				mSesion.mServicioRecogidasIntervalo = RouteIntentService.setIntervalo(lSiguiente);

				// Any Ok value below 1 is a refusal, and the server's Mensaje becomes the message
				// of the thrown Throwable.
				if (lOk < 1)
				{
					String lMensaje = lRecogidasCargarResult.getAsString("Mensaje");
					throw new Throwable(lMensaje);
				}

				List<Record> lRecogidas = lRecogidasCargarResult.getAsListRecord("Recogidas");

                // Pickups are stored first and the notification is raised afterwards, so the
                // notification sees the rows just inserted.
                RouteCore.cargarRecogidas(getDataset(), lDatabase, lRecogidas, false, mSesion.mRutaValijasCargar);
                RouteCore.notificacionNuevasRecogidas(this, getDataset(), lDatabase);
			}
		}
		catch(Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.cargarRecogidas", null, pException);
			throw pException;
		}
		finally
		{
			// Updated in finally, so a failed load also counts as the last pickup run.
			mSesion.mServicioRecogidasTimestamp = new Fecha().getMillis();
			getDataset().close(lDatabase);
		}
	}

    /**
     * Sender id passed to GCMRegistrar.register.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM sender id

    /**
     * When no registration id is stored yet, this only starts registration and saves nothing here.
     * When one already exists, it is copied into the session and saved. The device and manifest
     * checks are not wrapped in try, so their exceptions reach onCreate.
     */
    public void gcmRegistrar()
    {
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        if ("".equals(regId))
        {
            GCMRegistrar.register(this, SENDER_ID);
        }
        else
        {
            mSesion.setGcmKey(regId);
            sesionGuardar();
        }
    }

    /**
     * Unregisters only when an id is stored. The id kept in mSesion is not cleared here.
     */
    public void gcmDesregistrar()
    {
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (!"".equals(regId))
            GCMRegistrar.unregister(this);
    }

    // ===========================================================
    // LLAMADAS
    // ===========================================================
	protected String llamadasUltimoIntento(List<String> pTelefonos)
	{
		// Returns hora_inicio of the last record in the list SelectByListaTelefonos returns, so
		// which call counts as the latest depends on that query's order. It returns null when
		// there are no calls or the query fails.
		String lUltimoIntento = null;
		SQLiteDatabase lDatabase = null;

		try
		{
			lDatabase = getDataset().getWritableDatabase();
			List<Record> lLlamadas = getDataset().getTablaLlamadas().SelectByListaTelefonos( lDatabase, pTelefonos);
			for(Record record : lLlamadas)
				lUltimoIntento = record.getAsString("hora_inicio");
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.llamadasUltimoIntento", null, pException);
		}
		finally
		{
			getDataset().close(lDatabase);
		}

		return lUltimoIntento;
	}

	/**
	 * Sums calls per number. For example, a number with 2 calls and another with 1 give 3, and a
	 * number listed twice is counted twice. On an error the partial sum reached so far is
	 * returned.
	 */
	protected int llamadasNumeroIntentos(List<String> pTelefonos)
	{
		int lCuantos = 0;
		SQLiteDatabase lDatabase = null;

		try
		{
			lDatabase = getDataset().getWritableDatabase();
			for(String lTelefono : pTelefonos)
			{
				List<Record> lLlamadas = getDataset().getTablaLlamadas().SelectByTelefono(lDatabase, lTelefono);

				int lTelefonoCuantos = lLlamadas.size();
				lCuantos += lTelefonoCuantos;
			}
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.llamadasIntentos", null, pException);
		}
		finally
		{
			getDataset().close(lDatabase);
		}

		return lCuantos;
	}


	/**
	 * A number counts as called when any of its calls is either unfinished (no hora_fin) or lasted
	 * at least mLlamadaMinimo seconds. With a minimum of 10, calls of 4 s and 12 s make the number
	 * valid, while a single 4 s call does not. On an error the list built so far is returned.
	 */
	protected List<String> llamadasValidas(List<String> pTelefonos)
	{
		List<String> lResult = new ArrayList<String>();
		SQLiteDatabase lDatabase = null;

		try
		{
			lDatabase = getDataset().getWritableDatabase();
			for(String lTelefono : pTelefonos)
			{
				boolean lTelefonoOk = false;
				List<Record> lLlamadas = getDataset().getTablaLlamadas().SelectByTelefono(lDatabase, lTelefono);
				for(Record lLlamada : lLlamadas)
				{
					String lFin = lLlamada.getAsString("hora_fin");
					int lDuracion = lLlamada.getAsInteger("llamada_segundos");
					if (Util.isEmpty(lFin) || lDuracion >= mSesion.mLlamadaMinimo)
						lTelefonoOk = true;
				}

				if (lTelefonoOk)
					lResult.add(lTelefono);
			}
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.haLlamado", null, pException);
		}
		finally
		{
			getDataset().close(lDatabase);
		}

		return lResult;
	}

    /**
     * The complement of llamadasValidas: numbers with no unfinished call and no call of at least
     * mLlamadaMinimo seconds. Unlike llamadasValidas, it rethrows errors so callers do not act on
     * a partial list.
     */
    protected List<String> llamadasPendientes(List<String> pTelefonos) throws Throwable
    {
        List<String> lResult = new ArrayList<String>();
        SQLiteDatabase lDatabase = null;

        try
        {
            lDatabase = getDataset().getWritableDatabase();
            for(String lTelefono : pTelefonos)
            {
                boolean lTelefonoOk = false;
                List<Record> lLlamadas = getDataset().getTablaLlamadas().SelectByTelefono(lDatabase, lTelefono);
                for(Record lLlamada : lLlamadas)
                {
                    String lFin = lLlamada.getAsString("hora_fin");
                    int lDuracion = lLlamada.getAsInteger("llamada_segundos");
                    if (Util.isEmpty(lFin) || lDuracion >= mSesion.mLlamadaMinimo)
                        lTelefonoOk = true;
                }

                if (!lTelefonoOk)
                    lResult.add(lTelefono);
            }
        }
        catch (Throwable pException)
        {
            Logs.add(Logs.ERROR, "RouteApplication.haLlamado", null, pException);
            throw pException;
        }
        finally
        {
            getDataset().close(lDatabase);
        }

        return lResult;
    }

	/**
	 * Inserts a call with only its start time and number. The same Record is returned so the
	 * caller can pass it to llamadaFin and llamadaConversacion, which update it.
	 */
	public Record llamadaInicio(Fecha pHoraInicio, String pNumero) throws Throwable
	{
		SQLiteDatabase lDatabase = null;
		Record lLlamadaRecord;
		try
		{
			lDatabase 		= getDataset().getWritableDatabase();
            lLlamadaRecord = new Record();
			lLlamadaRecord.put("hora_inicio", pHoraInicio.getDateYYYY_MM_SSHH_NN_SS());
			lLlamadaRecord.put("telefono", pNumero);
            getDataset().getTablaLlamadas().insert(lDatabase, lLlamadaRecord);
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplicacion.registraLlamada", null, pException);
			throw pException;
		}
		finally
		{
			getDataset().close(lDatabase);
		}
        return lLlamadaRecord;
	}

	public void llamadaFin(Record pLlamadaRecord, Fecha pHoraFin) throws Throwable
	{
		SQLiteDatabase lDatabase = null;
		try
		{
			lDatabase 		= getDataset().getWritableDatabase();
            Fecha lHoraInicio = new Fecha(pLlamadaRecord.getAsString("hora_inicio"));
			// Duration in whole seconds from the stored start time, with the remainder dropped.
			// For example, a start at 10:00:00 and an end at 10:01:05.900 give 65900 ms, which
			// becomes 65.
			int lLlamadaSegundos = (int)((pHoraFin.getMillis() - lHoraInicio.getMillis()) / 1000);
            pLlamadaRecord.put("hora_fin", pHoraFin.getDateYYYY_MM_SSHH_NN_SS());
            pLlamadaRecord.put("llamada_segundos", lLlamadaSegundos);
            getDataset().getTablaLlamadas().update(lDatabase, pLlamadaRecord);
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplicacion.registraLlamada", null, pException);
			throw pException;
		}
		finally
		{
			getDataset().close(lDatabase);
		}
	}

    /**
     * Adds the conversation length to the call record. The caller supplies the seconds; nothing is
     * computed here.
     */
    public void llamadaConversacion(Record pLlamadaRecord, int pConversacionSegundos) throws Throwable
    {
        SQLiteDatabase lDatabase = null;
        try
        {
            lDatabase 		= getDataset().getWritableDatabase();
            pLlamadaRecord.put("llamada_conversacion_segundos", pConversacionSegundos);
            getDataset().getTablaLlamadas().update(lDatabase, pLlamadaRecord);
        }
        catch (Throwable pException)
        {
            Logs.add(Logs.ERROR, "RouteApplicacion.registraLlamada", null, pException);
            throw pException;
        }
        finally
        {
            getDataset().close(lDatabase);
        }
    }

    /**
     * Reads the options of one menu, identified by the MNU_ constants, from the actions table.
     * Errors are rethrown so the caller does not build an empty menu silently.
     */
    public List<Record> getMenuOpciones(int pMenu) throws Throwable
    {
        List<Record> lOpciones;
        SQLiteDatabase lDatabase = null;
        try
        {
            lDatabase 		= getDataset().getWritableDatabase();
            lOpciones = getDataset().getTablaAcciones().SelectByMenu(lDatabase, pMenu);
        }
        catch (Throwable pException)
        {
            Logs.add(Logs.ERROR, "RouteApplicacion.getMenuOpciones", null, pException);
            throw pException;
        }
        finally
        {
            getDataset().close(lDatabase);
        }

        return lOpciones;
    }

    /**
     * Keeps the order of pOpciones, so the index the user picks in the title array is also the
     * index of the matching Record.
     */
    public String[] getMenuOpcionesTitulos(List<Record> pOpciones)
    {
        List<String> lOpcionesTitulos = new ArrayList<String>();
        for (Record record :pOpciones)
            lOpcionesTitulos.add(record.getAsString("descripcion"));
        return lOpcionesTitulos.toArray(new String[lOpcionesTitulos.size()]);
    }

	/**
	 * The dialog cannot be dismissed with back or an outside touch, so the only way out is the OK
	 * button and its listener.
	 */
	public static AlertDialog getAlertDialog(Context pContext, String pTitulo, String pMensaje, DialogInterface.OnClickListener pListener)
	{
		AlertDialog lAlertDialog = new AlertDialog.Builder(pContext).create();
		lAlertDialog.setTitle(pTitulo);
		lAlertDialog.setCancelable(false);
		lAlertDialog.setMessage(pMensaje);
		lAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", pListener);
		return lAlertDialog;
	}

    /**
     * Finds the contact settings for one menu option and POD type. With no specific row, one is
     * built from the option's own contacto fields, with dni set to 0. With exactly one row, that
     * row is used. With more than one, the method throws.
     */
    public Record getAccionContacto(Record pOpcion, int pPodTipo) throws Throwable
    {
        Record lAccionContacto = null;

        SQLiteDatabase lDatabase = null;
        try
        {
            int lOpcionId       = pOpcion.getAsInteger("_id");
            int lContacto       = pOpcion.getAsInteger("contacto");
            String lContactoEtiqueta = pOpcion.getAsString("contacto_etiqueta");

            lDatabase = getDataset().getWritableDatabase();
            List<Record> lAccionContactos = getDataset().getTablaAccionesContactos().SelectByMenu(lDatabase, lOpcionId, pPodTipo);
            if (lAccionContactos.size() == 0)
            {
                // Sin configuración específica: se usan los valores de la opción
                lAccionContacto = new Record();
                lAccionContacto.put("contacto", lContacto);
                lAccionContacto.put("contacto_etiqueta", lContactoEtiqueta);
                lAccionContacto.put("dni", 0);
                lAccionContacto.put("dni_etiqueta", null);
            }
            else if (lAccionContactos.size() == 1)
            {
                lAccionContacto = lAccionContactos.get(0);
            }
            else if (lAccionContactos.size() > 1)
            {
                throw new Exception("Error SINGLETON en tabla ACCIONES_CONTACTOS");
            }
        }
        catch (Throwable pException)
        {
            Logs.add(Logs.ERROR, "RouteApplicacion.getAccionContacto", null, pException);
            throw pException;
        }
        finally
        {
            getDataset().close(lDatabase);
        }

        return lAccionContacto;
    }

    /**
     * Shows a help text only if it exists and is not marked as read. The row is marked read only
     * when the user ticks the checkbox before pressing Cerrar, so closing without ticking shows
     * the text again next time.
     */
    public static void mostrarHelp(final RouteDataset pDataset, final SQLiteDatabase pDatabase, Context pContext, final int pId)
    {
        // Si la ayuda no ha sido mostrada, mostrarla
        final Record lMensaje = pDataset.getTablaHelp().selectById(pDatabase, pId);
        if (Util.isNotEmpty(lMensaje))
        {
            boolean lLeido = lMensaje.getAsBoolean("leido");
            if (!lLeido)
            {
                String lTitulo = lMensaje.getAsString("titulo");
                String lTexto = lMensaje.getAsString("texto");

                AlertDialog.Builder lDialog = new AlertDialog.Builder(pContext);

                lDialog.setTitle(lTitulo);
                lDialog.setMessage(lTexto);

                final CheckBox lCheck = new CheckBox(pContext);
                lCheck.setText("No mostrar mas este mensaje");

                lDialog.setView(lCheck);

                lDialog.setPositiveButton("Cerrar", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        boolean lChecked = lCheck.isChecked();
                        if (lChecked == true)
                        {
                            lMensaje.put("leido", true);
                            pDataset.getTablaHelp().update(pDatabase, lMensaje);
                        }
                    }
                });

                lDialog.create().show();
            }
        }
    }

    /**
     * Opens and closes the database around the lookup. Any failure is only logged as a warning,
     * because a missing help text should not interrupt the screen.
     */
    public static void mostrarHelp(final RouteDataset pDataset, Context pContext, final int pId)
    {
        SQLiteDatabase lDatabase = pDataset.getWritableDatabase();
        try
        {
            mostrarHelp(pDataset, lDatabase, pContext, pId);
        }
        catch (Throwable pException)
        {
            Logs.add(Logs.WARNING, "RouteApplicacion.mostrarHelp", null, pException);
        }
        finally
        {
            pDataset.close(lDatabase);
        }
    }

	/**
	 * Shows a modal error with a single OK button that finishes the given activity, so the user
	 * must acknowledge the error before leaving the screen.
	 */
	public static void mostrarErrorDialogYCerrar(final Activity pContext, String pMensaje)
	{
		getAlertDialog(pContext, "Error", pMensaje, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				pContext.finish();
			}
		}).show();
	}


	public static int getSdkVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Avoids repeating the manufacturer when the model already starts with it; startsWith is
	 * case-sensitive. For example, manufacturer "abc" with model "abc 5" gives the capitalised
	 * model, while model "Z5" gives the capitalised manufacturer, a space and "Z5".
	 */
	public static String getDeviceName()
	{
		String lManufacturer = android.os.Build.MANUFACTURER;
	    String lModel = android.os.Build.MODEL;

	    return lModel.startsWith(lManufacturer) 
	    		? Util.capitalize(lModel) 
	    		: Util.capitalize(lManufacturer) + " " + lModel;
	}

	
	/**
	 * Procesa un mensaje de concertar un servicio y actualiza la información correspondiente a la entrega.
	 */
	public boolean mensajeConcertar(int pMensajeId, String pFechaEnvio, String pRemitente, int pTipo, String pOpcion, String pPuntoId,  int pRed, String pReferencia, String pIncidencia, String pFechaConcertada, String pHorarioConcertado, String pMensaje, String pAviso, String pObservaciones) throws Throwable
	{
		// Does nothing and returns false when no row matches pRed and pReferencia. Otherwise it
		// writes the scheduling data and returns the result of notificacionConcertar. pOpcion and
		// pObservaciones must not be null, because equals and getBytes are called on them.
		boolean lResult = false;
		SQLiteDatabase lDatabase = null;
		try
		{
			lDatabase = getDataset().getWritableDatabase();
			
			// 1) Actualizar la entrega con los datos de concertar
			Record lEntregaRow = getDataset().getTablaEntregas().SelectByReferencia(lDatabase, pRed, pReferencia);
            if (Util.isNotEmpty(lEntregaRow))
            {
                String lFecha = lEntregaRow.getAsString("fecha");

                lEntregaRow.put("concertar_opcion", pOpcion);
                lEntregaRow.put("fecha_concertada", pFechaConcertada);
                lEntregaRow.put("horario_concertado", pHorarioConcertado);
                lEntregaRow.put("concertar_mensaje", pMensaje);
                lEntregaRow.put("concertar_aviso", pAviso);
                // A pickup point id replaces the recipient: phone numbers, address, postcode, town
                // and name are cleared.
                if (Util.isNotEmpty(pPuntoId))
                {
                    lEntregaRow.put("punto_id", pPuntoId);
                    lEntregaRow.put("destinatario_telefono", "");
                    lEntregaRow.put("destinatario_telefono2", "");
                    lEntregaRow.put("destinatario_domicilio", "");
                    lEntregaRow.put("destinatario_postal", "");
                    lEntregaRow.put("destinatario_poblacion", "");
                    lEntregaRow.put("destinatario", "");
                }

                // Converts with the platform's default charset, and empty observations leave the
                // stored value untouched.
                byte[] lObservaciones = pObservaciones.getBytes();
                if (Util.isNotEmpty(lObservaciones))
                    lEntregaRow.put("concertar_observaciones", lObservaciones);

                // For "fecha" and "punto", a scheduled date that differs from the row's fecha
                // resets horario_indicar to 0 and sets the state text. For example, a row dated 2
                // with a scheduled date of 5 is reset, while the same date keeps it. "horario" and
                // "direccion" change only the common fields set above.
                if (pOpcion.equals("fecha"))
                {
                    if (!lFecha.equals(pFechaConcertada))
                    {
                        lEntregaRow.put("horario_indicar", 0);
                        lEntregaRow.put("estado_descripcion", "CONCERTADO PARA NUEVA ENTREGA POR EL DESTINATARIO");
                    }
                }
                else if (pOpcion.equals("horario"))
                {

                }
                else if (pOpcion.equals("direccion"))
                {

                }
                else if (pOpcion.equals("punto"))
                {
                    if (!lFecha.equals(pFechaConcertada))
                    {
                        lEntregaRow.put("horario_indicar", 0);
                        lEntregaRow.put("estado_descripcion", "CONCERTADO PARA NUEVA ENTREGA POR EL DESTINATARIO");
                    }
                }

                // The row is saved before the notification is posted, so the activity opened from
                // the notification finds the updated row.
                getDataset().getTablaEntregas().update(lDatabase, lEntregaRow);

                // 2) Notificar el mensaje
                lResult = notificacionConcertar(pMensajeId, pFechaEnvio, pRemitente, pTipo, pRed, pReferencia, pIncidencia, pMensaje, pAviso, pObservaciones, pOpcion, true);
            }
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.mensajeConcertar", null, pException);
			throw pException;
		}
		finally
		{
			getDataset().close(lDatabase);
		}
		
		return lResult;
	}
	/**
	 * Only the first read is recorded. It marks the message as read, adds an "LE" action row with
	 * the user's centre and code, and triggers an upload; later reads change nothing. Errors are
	 * logged and not thrown.
	 */
	public void leerMensaje(int pMensajeId, String pFechaLectura)
	{
		SQLiteDatabase lDatabase = null;
		try
		{
			lDatabase = getDataset().getWritableDatabase();

			Record lMensajeRow = getDataset().getTablaMensajes().selectByMensajeId(lDatabase, pMensajeId);
			if (Util.isNotEmpty(lMensajeRow))
			{
				boolean lLeido = lMensajeRow.getAsBoolean("leido");
				if (!lLeido)
				{
					int lTipo = lMensajeRow.getAsInteger("tipo");

					lMensajeRow.put("leido", true);
					getDataset().getTablaMensajes().update(lDatabase, lMensajeRow);

					Record lAccionMensajeRow = new Record();
					lAccionMensajeRow.put("centro", mSesion.usuario.centro);
					lAccionMensajeRow.put("conductor", mSesion.usuario.codigo);
					lAccionMensajeRow.put("hora", pFechaLectura);
					lAccionMensajeRow.put("estado", "LE");
					lAccionMensajeRow.put("mensaje_id", pMensajeId);
					lAccionMensajeRow.put("tipo", lTipo);
					getDataset().getTablaAccionesMensajes().insert(lDatabase, lAccionMensajeRow);

					enviarDatos();
				}
			}
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.mensajeInsertar", null, pException);
		}
		finally
		{
			getDataset().close(lDatabase);
		}
	}

	/**
	 * Indica si la localización está activada.
	 */
	public boolean esLocalizacionActiva()
	{
		// Location counts as active only when an accepted location value is stored and the
		// Acciones settings enable location.
		return Util.isNotEmpty(mSesion.mLocalizacionAceptada) && mSesion.mAccionesLocalizacionActivar;
	}

	/**
	 * Inserta un mensaje recibido por GCM en la bd.
	 * Devuelve si el mensaje debe mostrarse.
	 */
	public boolean insertarMensaje(int pMensajeId, String pFechaRecepcion, String pFechaEnvio, String pRemitente, int pTipo, String pMensaje)
	{
		// A new message is inserted with an expiry 24 hours after now, an "RC" action row is added
		// and an upload is triggered, and the method returns true. An existing message is not
		// inserted again: the method returns true while it is unread and false once it has been
		// read. Errors give false.
		boolean lMostrar = false;
		Fecha lAhora = new Fecha();
		// 86400000 ms is 24 hours. For example, a message received at 09:00 expires at 09:00 the
		// next day.
		Fecha lCaducidad = new Fecha(lAhora.getMillis()+86400000L);

		SQLiteDatabase lDatabase = null;
		try
		{
			lDatabase = getDataset().getWritableDatabase();

			Record lMensajeRow = getDataset().getTablaMensajes().selectByMensajeId(lDatabase, pMensajeId);
			if (Util.isEmpty(lMensajeRow))
			{
				lMensajeRow = new Record();
				lMensajeRow.put("mensaje_id", pMensajeId);
				lMensajeRow.put("fecha_alta", lAhora.getDateYYYY_MM_SSHH_NN_SS());
				lMensajeRow.put("mensaje", pMensaje);
				lMensajeRow.put("fecha_caducidad", lCaducidad.getDateYYYY_MM_SSHH_NN_SS());
				lMensajeRow.put("leido", false);
				lMensajeRow.put("tipo", pTipo);
				lMensajeRow.put("fecha_envio", pFechaEnvio);
				lMensajeRow.put("remitente", pRemitente);
				lMensajeRow.put("mensaje", pMensaje);
				lMensajeRow.put("fecha_recepcion", pFechaRecepcion);
				lMensajeRow.put("texto", "");
				getDataset().getTablaMensajes().insert(lDatabase, lMensajeRow);
			}
			else
			{
				// The early return still runs the finally block, so the database is closed on this
				// path too.
				return (lMensajeRow.getAsBoolean("leido") ? false : true);
			}

			Record lAccionMensajeRow = new Record();
			lAccionMensajeRow.put("centro", mSesion.usuario.centro);
			lAccionMensajeRow.put("conductor", mSesion.usuario.codigo);
			lAccionMensajeRow.put("hora", pFechaRecepcion);
			lAccionMensajeRow.put("estado", "RC");
			lAccionMensajeRow.put("mensaje_id", pMensajeId);
			lAccionMensajeRow.put("tipo", pTipo);
			getDataset().getTablaAccionesMensajes().insert(lDatabase, lAccionMensajeRow);

			lMostrar = true;
			enviarDatos();
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.mensajeInsertar", null, pException);
		}
		finally
		{
			getDataset().close(lDatabase);
		}

		return lMostrar;
	}

	/**
	 * Posts a notification that opens NotificationMensajeActivity with the message details as
	 * extras. It returns true on success and rethrows any failure after logging it.
	 */
	public boolean notificacionConcertar(int pMensajeId, String pFechaEnvio, String pRemitente, int pTipo, int pRed, String pReferencia, String pIncidencia, String pMensaje, String pAviso, String pObservaciones, String pOpcion, boolean pNotificar) throws Throwable
	{
		try
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Notification lNotification = new Notification(R.drawable.ic_dorrito, null, System.currentTimeMillis());
			// Auto-cancel removes the notification when it is tapped, and only-alert-once keeps an
			// update from sounding again.
			lNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

			Intent lIntent = new Intent(this, NotificationMensajeActivity.class);
			lIntent.putExtra("mensaje_id", pMensajeId);
			lIntent.putExtra("fecha_envio", pFechaEnvio);
			lIntent.putExtra("remitente", pRemitente);
			lIntent.putExtra("tipo", pTipo);
			lIntent.putExtra("red", pRed);
			lIntent.putExtra("referencia", pReferencia);
			lIntent.putExtra("incidencia", pIncidencia);
			// Text fields are passed as char arrays and only when not empty, so the receiving
			// activity must handle a missing extra.
			if (Util.isNotEmpty(pMensaje))
				lIntent.putExtra("mensaje", pMensaje.toCharArray());
			if (Util.isNotEmpty(pAviso))
				lIntent.putExtra("aviso", pAviso.toCharArray());
			if (Util.isNotEmpty(pObservaciones))
				lIntent.putExtra("observaciones", pObservaciones.toCharArray());
			lIntent.putExtra("opcion", pOpcion);

			// The message id is the request code, so each message gets its own PendingIntent. With
			// flags 0, a second notification for the same id reuses the existing PendingIntent,
			// and the extras it was first created with are kept.
			PendingIntent lPendingIntent = PendingIntent.getActivity(this, pMensajeId, lIntent, 0);

			lNotification = Notification.Builder.recoverBuilder(this, lNotification).setContentTitle("Nuevo mensaje").setContentText("Pulsa para ver el mensaje del destinatario").setContentIntent(lPendingIntent).build();

			lNotification.defaults = Notification.DEFAULT_ALL;

			// The message id is also the notification id, so a repeated id replaces the earlier
			// notification instead of adding one.
			notificationManager.notify(pMensajeId, lNotification);
		}
		catch (Throwable pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.mensajeInsertar", null, pException);
			throw pException;
		}

		return true;
	}

	/**
	 * Walks the bundled help XML and hands each help element to parseRecord. The result is true
	 * only when the whole document was read; parsing or database exceptions are logged and give
	 * false.
	 */
	protected boolean cargarHelp() throws Throwable
	{
		boolean lOk = false;
		SQLiteDatabase lDatabase = null;
		XmlResourceParser lParser = null;

		try
		{
			lDatabase = getDataset().getWritableDatabase();

			lParser = getResources().getXml(R.xml.help);
			for(int lEventType = lParser.getEventType(); lEventType != XmlPullParser.END_DOCUMENT; lEventType = lParser.next())
			{
				String lName = lParser.getName();
				if (lEventType == XmlPullParser.START_DOCUMENT)
				{

				}
				else if (lEventType == XmlPullParser.START_TAG && "help".equals(lName))
				{
					parseRecord(lDatabase, getDataset(), lParser, lName);
				}
			}

			lOk = true;
		}
		catch (Exception pException)
		{
			Logs.add(Logs.ERROR, "RouteApplication.cargarHelp", null, pException);
		}
		finally
		{
			if (lParser != null)
				lParser.close();
			getDataset().close(lDatabase);
		}
		return lOk;
	}


	/**
	 * Builds one help row from the current help element. The id attribute becomes _id and each
	 * child element's text is stored under the child's tag name. For example, an element with id 3
	 * containing titulo "T" and texto "X" gives _id "3", titulo "T", texto "X". The loop stops at
	 * the closing help tag.
	 */
	private void parseRecord(SQLiteDatabase pDatabase, RouteDataset pDataset, XmlPullParser pParser, String pName) throws Exception
	{
		Record lRecord = new Record();

		String lId = pParser.getAttributeValue(null, "id");
		lRecord.put("_id", lId);

		for(int lEventType = pParser.getEventType(); lEventType != XmlPullParser.END_DOCUMENT; lEventType = pParser.next())
		{
			String lName = pParser.getName();
			if (lEventType == XmlPullParser.START_TAG)
			{
				if (pName.equals(lName) == false)
				{
					String lValue = parseField(pParser, lName);
					lRecord.put(lName, lValue);
				}
			}
			else if (lEventType == XmlPullParser.END_TAG)
			{
				if (pName.equals(lName))
				{
					try
					{
						// A constraint failure, such as an id that is already stored, is logged at
						// debug level and the row is skipped, so reloading help after a previous
						// load does not fail the whole load.
						pDataset.getTablaHelp().insert(pDatabase, lRecord);
						break;
					}
					catch(SQLiteConstraintException pException)
					{
						Logs.add(Logs.DEBUG, "RouteApplication.parseRecord", null, pException);
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads the parser up to the closing tag named pName and returns the last text seen. An empty
	 * element gives null, and if nested elements are present, the text of the last one wins.
	 */
	private String parseField(XmlPullParser pParser, String pName) throws XmlPullParserException, IOException
	{
		String pText = null;

		for(int lEventType = pParser.getEventType(); lEventType != XmlPullParser.END_DOCUMENT; lEventType = pParser.next())
		{
			String lName = pParser.getName();
			if (lEventType == XmlPullParser.START_TAG)
			{

			}
			else if (lEventType == XmlPullParser.END_TAG)
			{
				if (pName.equals(lName))
					break;
			}
			else if (lEventType == XmlPullParser.TEXT)
			{
				pText = pParser.getText();
			}
		}

		return pText;
	}

	/**
	 * Permite procesar un mensaje push.
	 */
	public boolean mensajeProcesar(int lTipo, int lMensajeId, String lFechaEnvio, String lRemitente, String lMensaje) throws Throwable
	{
		// Handles a push by its type. Test and toast messages need no work. Pickup searches reload
		// pickups and refresh MainActivity on the UI thread. Scheduling messages are stored and
		// then applied. Entregas and unknown types return true. Errors from the pickup load and
		// from the scheduling path are rethrown.
		boolean lResult = true;
		if (lTipo == GCMMensaje.TIPO_TEST || lTipo == GCMMensaje.TIPO_MENSAJE_TOAST)
		{
		}
		else if (lTipo == GCMMensaje.TIPO_RECOGIDAS_BUSCAR)
		{
			try
			{
				cargarRecogidas();

				// The refresh is posted only when MainActivity is in front; other screens pick up
				// the new pickups when they load their data.
				if (Util.isNotEmpty(mActivityActual) && mActivityActual instanceof MainActivity)
				{
					((MainActivity)mActivityActual).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							((MainActivity) mActivityActual).refrescarPendientes();
						}
					});
				}
			}
			catch(Throwable pException)
			{
				Logs.add(Logs.ERROR, "GCMIntentService.procesarMensaje", null, pException);
				throw pException;
			}
			lResult = true;
		}
		else if (lTipo == GCMMensaje.TIPO_ENTREGAS_BUSCAR)
		{
			lResult = true;
		}
		else if (lTipo == GCMMensaje.TIPO_ENTREGA_CONCERTAR)
		{
			// Guardar el mensaje en la BD
			boolean lMostrar = insertarMensaje(lMensajeId, new Fecha().getDateYYYY_MM_SSHH_NN_SS(), lFechaEnvio, lRemitente, lTipo, lMensaje);
			if (lMostrar == false)
				lResult =  true;
			else
			{
				// Convertir el string a un JSONObject
				Record lJson = Util.json2record(new JSONObject(lMensaje));

				// A message that is not valid JSON throws here, after insertarMensaje has already
				// stored it. Because insertarMensaje returns true again for a stored message that
				// is still unread, the same push is applied again if it arrives a second time.
				int lRed = lJson.getAsInteger("red");
				String lReferencia = lJson.getAsString("referencia");
				String lIncidencia = lJson.getAsString("incidencia");
				String lFechaConcertada = lJson.getAsString("fecha_concertada");
				String lTexto = lJson.getAsString("mensaje");
				String lAviso = lJson.getAsString("aviso");
				String lObservaciones = lJson.getAsString("observaciones");
				String lHorarioConcertado = lJson.getAsString("horario_concertado");
				String lOpcion = lJson.getAsString("opcion");
				String lPuntoId = lJson.getAsString("punto_id");
				// Asociar el mensaje
				lResult = mensajeConcertar(	lMensajeId,
						lFechaEnvio,
						lRemitente,
						lTipo,
						lOpcion,
						lPuntoId,
						lRed,
						lReferencia,
						lIncidencia,
						lFechaConcertada,
						lHorarioConcertado,
						lTexto,
						lAviso,
						lObservaciones);
			}
		}

		return lResult;
	}


	/**
	 * Indica si la versión de Android es anterior a la API 14.
	 */
	public boolean esApi10()
	{
		// API 14 is Android 4.0, so this is true on devices older than that.
		return (android.os.Build.VERSION.SDK_INT < 14);
	}


	/**
	 * Synchronized because the level is written by the broadcast receiver and read from other
	 * threads.
	 */
	protected synchronized int getBateriaNivel()
	{
		return mBateriaNivel;
	}

	protected synchronized void setBateriaNivel(int pBateriaNivel)
	{
		this.mBateriaNivel = pBateriaNivel;
	}

	BroadcastReceiver mPowerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			int lLevel  = pIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int lScale  = pIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Converts to a percentage with integer division; for example, level 45 on a scale of
			// 50 gives 90. When both extras are missing, -1 * 100 / -1 also gives 100.
			setBateriaNivel((lLevel*100) / lScale);
		}
	};

	/**
	 * Runs on the Timer's thread, not the UI thread. Each tick starts the background service only
	 * while a session is active.
	 */
	TimerTask mServicioTimerTask = new TimerTask()
	{
		@Override
		public void run()
		{
			if (mSesion.mSesionActiva)
			{
				Intent lIntent = new Intent(RouteApplication.this, RouteIntentService.class);
				startService(lIntent);

				Logs.add(Logs.DEBUG, "RouteApplication.TimerTask.run", null);
			}
		}
	};



    //GPS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public Location getLocationLastKnown()
    {
        // Asks for the best enabled provider with fine accuracy and returns its last fix, which
        // may be null. Exceptions, for example from a missing permission or from no provider being
        // available, are logged and give null.
        Location lLocation = null;

        try
        {
            LocationManager lLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (Util.isNotEmpty(lLocationManager))
            {
                Criteria lCriteria = new Criteria();
                lCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                String lProvider = lLocationManager.getBestProvider(lCriteria, true);
                lLocation = lLocationManager.getLastKnownLocation(lProvider);
            }
        }
        catch (Exception pException)
        {
            Logs.add(Logs.ERROR, "RouteApplication.getLocationLastKnown", null, pException);
        }

        return lLocation;
    }

    /**
     * Location callbacks arrive on the looper of the thread that called localizacionActivar. Fixes
     * are stored only while location logging is enabled in mParams. Database errors are logged
     * here so that a failed insert does not break the listener.
     */
    @Override
    public void onLocationChanged(Location pLocation)
    {
        // Registrar la ubicación en la base de datos
        if (mParams.getUbicacionRegistrar())
        {
            SQLiteDatabase lDatabase = null;
            String lProveedor                   = pLocation.getProvider();
            long mLocalizacionFecha             = pLocation.getTime();
            double mLocalizacionLatitud         = pLocation.getLatitude();
            double mLocalizacionLongitud        = pLocation.getLongitude();
            float mLocalizacionPrecision        = pLocation.getAccuracy();

            try
            {
                lDatabase = getDataset().getWritableDatabase();

                Record lUbicacion = new Record();
                lUbicacion.put("fecha", mSesion.mFechaProceso);
                lUbicacion.put("hora", Fecha.Long2Str(mLocalizacionFecha));
                lUbicacion.put("latitud", mLocalizacionLatitud);
                lUbicacion.put("longitud", mLocalizacionLongitud);
                lUbicacion.put("precision", mLocalizacionPrecision);
                // Stores 'G' for fixes from the GPS provider and 'N' for any other provider.
                lUbicacion.put("proveedor", lProveedor.equals("gps") ? 'G' : 'N');
                getDataset().getTablaUbicaciones().insert(lDatabase, lUbicacion);
            }
            catch (Exception pException)
            {
                Logs.add(Logs.ERROR, "RouteApplication.onLocationChanged", null, pException); //este error no deberia propagarse
            }
            finally
            {
                getDataset().close(lDatabase);
            }

            // In debug mode each stored fix is also shown as a toast with its provider and time.
            if (mParams.getOpcionesDebug())
                Toast.makeText(this, lProveedor + " " + Fecha.Long2Str(mLocalizacionFecha), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // Provider changes are only shown when debug mode is on; they do not start or stop
        // updates.
        if (mParams.getOpcionesDebug())
            Toast.makeText(this, provider+" disabled", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        if (mParams.getOpcionesDebug())
            Toast.makeText(this, provider+" enabled", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    /**
     * Both flags start true, so if the manager is unavailable or a check throws, that provider
     * counts as enabled. The result is false only when both providers are confirmed off.
     */
    public boolean localizacionCheck()
    {
        boolean lLocationGps = true;
        boolean lLocationNetwork = true;

        LocationManager lLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Util.isNotEmpty(lLocationManager))
        {
            try{ lLocationGps = lLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); }
            catch (Exception pException) {}

            try{ lLocationNetwork = lLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
            catch (Exception pException) {}
        }

        return (lLocationGps || lLocationNetwork);
    }

    /**
     * Requests network and GPS updates once, with the same listener, interval and distance. The
     * interval is converted from the session value to milliseconds. Nothing happens when location
     * logging is off or updates are already active.
     */
    public void localizacionActivar()
    {
        if (mParams.getUbicacionRegistrar())
        {
            if (mUbicacionActivada == false)
            {
                LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (Util.isNotEmpty(mLocationManager))
                {
                    mUbicacionActivada = true;
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mSesion.mLocalizacionIntervalo*1000, mSesion.mLocalizacionDistancia, this);
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mSesion.mLocalizacionIntervalo*1000, mSesion.mLocalizacionDistancia, this);
                }
            }
        }
    }

    /**
     * The flag is cleared first, and a single removeUpdates call stops both the network and GPS
     * requests because they share this listener.
     */
    public void localizacionDesactivar()
    {
        if (mUbicacionActivada == true)
        {
            mUbicacionActivada = false;
            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (Util.isNotEmpty(mLocationManager))
            {
                mLocationManager.removeUpdates(this);
            }
        }
    }

	/**
	 * Built through the no-argument constructor while the Application is created on the main
	 * thread, so posted runnables run on the UI thread. This lets service code show toasts and
	 * update MainActivity.
	 */
	@SuppressLint("HandlerLeak")
	public class RouteCommServiceHandler extends Handler
	{
		public static final int OPT_STOPPED = 0;
		public static final int OPT_RUNNING = 1;
		public static final int OPT_SENDING = 2;

		public void toast(final String pMsg)
		{
			post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(mActivityActual, pMsg, Toast.LENGTH_LONG).show();
				}
			});
		}

		public void refrescarPendientes()
		{
			post(new Runnable()
			{
				public void run()
				{
					if (mActivityActual instanceof MainActivity)
						((MainActivity) mActivityActual).refrescarPendientes();
				}
			});
		}

		/**
		 * Closes any logout dialog that is still showing and finishes MainActivity. Other
		 * activities in front are left open.
		 */
		public void cerrarSesion()
		{
			post(new Runnable()
			{
				public void run()
				{
					if (mActivityActual instanceof MainActivity)
					{
						if (Util.isNotEmpty(((MainActivity)mActivityActual).mLogoutDialog) && ((MainActivity)mActivityActual).mLogoutDialog.isShowing())
							((MainActivity)mActivityActual).mLogoutDialog.dismiss();
						mActivityActual.finish();
					}
				}
			});
		}
	}

	/**
	 * Created as the Application is constructed, so it is bound to the main thread's Looper.
	 */
	protected RouteCommServiceHandler mHandler = new RouteCommServiceHandler();
}

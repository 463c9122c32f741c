/*
 * Static logger usable from any thread. add writes to logcat at once and, when init has set a
 * server and the level reaches the configured one, queues a form POST on one background thread.
 * init stores the destination, the id sent with each item and the level threshold in volatile
 * fields. Before init runs, nothing goes to the server.
 */
package com.dorrito.mobile.lib.log;

import android.content.Context;
import android.util.Log;

import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.permisos.User;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Log de la aplicacion: todo va a logcat y, desde el nivel que indica el login, se envia al
 * servidor de logs (POST de formulario con los campos de LogItem.persist). Nunca lanza excepciones.
 */
public class Logs {

	/**
	 * These are Android's log levels, so they can be passed straight to Log.println and compared
	 * numerically: DEBUG < INFO < WARNING < ERROR.
	 */
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARNING = Log.WARN;
	public static final int ERROR = Log.ERROR;

	private static final AtomicInteger sNextId = new AtomicInteger();
	/**
	 * A single thread sends items in the order they were added, off the caller's thread.
	 */
	private static final ExecutorService sEnvio = Executors.newSingleThreadExecutor();
	private static volatile Integer sLoloId;
	private static volatile String sLogServer;
	private static volatile int sLogLevel = DEBUG;

	public static void init(Context pContext, int pLoloId, String pLogServer, int pLogLevel) {
		sLoloId = pLoloId;
		sLogServer = pLogServer;
		sLogLevel = pLogLevel;
		User.last_lolo_id = pLoloId;
	}

	/**
	 * Starts at 0, so the first call returns 1. The counter is atomic, so concurrent callers get
	 * distinct ids.
	 */
	public static int getNextId() {
		return sNextId.incrementAndGet();
	}

	public static void add(int pNivel, String pProceso, String pTexto) {
		add(pNivel, pProceso, pTexto, null);
	}

	public static void add(int pNivel, String pProceso, String pTexto, Throwable pException) {
		try {
			// Example: text "x" with an exception gives "x", a newline and the exception text from
			// Util.Throwable2String. A null text becomes empty.
			String lTexto = (pTexto == null ? "" : pTexto) + (pException != null ? "\n" + Util.Throwable2String(pException) : "");
			Log.println(pNivel, pProceso == null ? "Route" : pProceso, lTexto);
			// Read once, so the check and the queued send use the same server even if init changes
			// it meanwhile.
			final String lServer = sLogServer;
			if (pNivel >= sLogLevel && Util.isNotEmptyString(lServer)) {
				final LogItem lItem = new LogItem(pNivel, pProceso, lTexto, sLoloId);
				sEnvio.execute(new Runnable() {
					public void run() {
						enviar(lServer, lItem);
					}
				});
			}
		} catch (Throwable e) {
			// el log nunca debe romper al que lo llama
		}
	}

	private static void enviar(String pServer, LogItem pItem) {
		try {
			List<NameValuePair> lCampos = new ArrayList<NameValuePair>();
			pItem.persist(lCampos, 0);
			byte[] lBody = URLEncodedUtils.format(lCampos, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
			HttpURLConnection lConnection = (HttpURLConnection) new URL(pServer).openConnection();
			try {
				lConnection.setConnectTimeout(15000);
				lConnection.setReadTimeout(15000);
				lConnection.setDoOutput(true);
				lConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream lOut = lConnection.getOutputStream();
				lOut.write(lBody);
				lOut.close();
				// Reading the response code makes the request complete; the answer itself is
				// ignored.
				lConnection.getResponseCode();
			} finally {
				lConnection.disconnect();
			}
		} catch (Throwable e) {
			// Failures go only to logcat and not through add, so a failed send never queues
			// another.
			Log.d("Logs", "No se ha podido enviar el log a " + pServer, e);
		}
	}
}

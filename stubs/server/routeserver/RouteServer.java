/*
 * STAND-IN for the company's route web service (and its log server and the GeoNames postal
 * lookup), which cannot be had here: it speaks what lib.RestWebService sends and
 * ws.RestRouteService / ws.RestGeonamesService / lib.log.Logs expect, on 127.0.0.1, and does the
 * work on the small data file beside it (route-data.json, read from the classpath) held in
 * memory, so each answer follows from the data and from what the app has sent before.
 *
 *   POST <getUrl()>/<operacion>       JSON object in, {"return": ...} out ({"r": ...} for logout2)
 *   POST <getLogUrl()>                form fields nivel_0, proceso_0, texto_0, ... (one LogItem)
 *   GET  <getGeonamesUrl()>/postalCodeLookupJSON?country=..&postalcode=..  {"postalcodes": [...]}
 *
 * Run: java -cp <test classes>:<gson jar> routeserver.RouteServer [port]   (default 8080)
 * From tests: RouteServer.start(0) on a free port, received(op) to see what came in, stop();
 * setReloj(s) puts the server's clock s seconds off the machine's, as a phone's clock can be.
 */
package routeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RouteServer {

	public static final String ROUTE_PATH = "/webservices/route/service.php";
	public static final String LOG_PATH = "/log";
	public static final String GEONAMES_PATH = "/geonames";

	private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	// Menus of the catalogue that act on deliveries and on pickups.
	private static final int[] MENUS_ENTREGA = {0, 1, 2, 3, 9, 10, 11};
	private static final int[] MENUS_RECOGIDA = {4, 5, 6, 7};

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final JsonObject mAjustes;
	private final JsonObject mEntregaBase;
	private final JsonObject mRecogidaBase;
	private final JsonArray mCatalogo = new JsonArray();
	private final JsonArray mPostales;
	private final Map<String, JsonObject> mConductores = new LinkedHashMap<>();
	// Keys conductor|red|referencia (deliveries) and conductor|red|numero (pickups).
	private final Set<String> mEntregasHechas = new HashSet<>();
	private final Set<String> mRecogidasAceptadas = new HashSet<>();
	private final Set<String> mRecogidasCerradas = new HashSet<>();
	private final Map<String, List<JsonObject>> mMensajes = new HashMap<>();
	private final Map<String, List<String>> mLecturas = new HashMap<>();
	private final Map<String, List<JsonObject>> mUbicaciones = new HashMap<>();
	private final Map<String, List<JsonObject>> mRecibidos = new HashMap<>();
	private int mLoloId;
	private int mSiguienteMensajeId = 1;
	private long mReloj;

	private RouteServer(HttpServer pServer) throws IOException {
		JsonObject lDatos;
		try (InputStream lIn = RouteServer.class.getResourceAsStream("route-data.json")) {
			if (lIn == null) throw new IOException("route-data.json no está en el classpath junto a RouteServer");
			lDatos = JsonParser.parseReader(new InputStreamReader(lIn, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		mAjustes = lDatos.getAsJsonObject("Ajustes");
		mEntregaBase = lDatos.getAsJsonObject("EntregaBase");
		mRecogidaBase = lDatos.getAsJsonObject("RecogidaBase");
		mPostales = lDatos.getAsJsonArray("Postales");
		mLoloId = entero(mAjustes, "LoloId", 0);
		JsonObject lAccionBase = lDatos.getAsJsonObject("AccionBase");
		for (JsonElement lAccion : lDatos.getAsJsonArray("Catalogo")) mCatalogo.add(unir(lAccionBase, lAccion.getAsJsonObject()));
		for (JsonElement lElemento : lDatos.getAsJsonArray("Conductores")) {
			JsonObject lConductor = lElemento.getAsJsonObject().deepCopy();
			String lCodigo = texto(lConductor, "Codigo");
			mConductores.put(lCodigo, lConductor);
			mMensajes.put(lCodigo, new ArrayList<>());
			mLecturas.put(lCodigo, new ArrayList<>());
			mUbicaciones.put(lCodigo, new ArrayList<>());
			for (JsonElement lRecogida : lConductor.getAsJsonArray("Recogidas")) {
				if (logico(lRecogida.getAsJsonObject(), "Aceptada")) mRecogidasAceptadas.add(clave(lCodigo, unir(mRecogidaBase, lRecogida.getAsJsonObject()), "Numero"));
			}
			for (JsonElement lMensaje : lConductor.getAsJsonArray("Mensajes")) {
				addMensaje(lCodigo, entero(lMensaje.getAsJsonObject(), "Tipo", 0), texto(lMensaje.getAsJsonObject(), "Msg"));
			}
		}
		mServer = pServer;
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext(ROUTE_PATH + "/", this::atenderRuta);
		mServer.createContext(LOG_PATH, this::atenderLog);
		mServer.createContext(GEONAMES_PATH + "/postalCodeLookupJSON", this::atenderGeonames);
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static RouteServer start(int pPort) throws IOException {
		RouteServer lServer = new RouteServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), pPort), 0));
		lServer.mServer.start();
		return lServer;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getUrl() {
		return getBaseUrl() + ROUTE_PATH;
	}

	public String getLogUrl() {
		return getBaseUrl() + LOG_PATH;
	}

	public String getGeonamesUrl() {
		return getBaseUrl() + GEONAMES_PATH;
	}

	private String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Copies of the requests received for an operation, oldest first ("log" for the log server). */
	public synchronized List<JsonObject> received(String pOperacion) {
		List<JsonObject> lResult = new ArrayList<>();
		for (JsonObject lPeticion : mRecibidos.getOrDefault(pOperacion, new ArrayList<>())) lResult.add(lPeticion.deepCopy());
		return lResult;
	}

	/** Queues a message for the driver; mensajesBuscar1 hands it out until msgCheck acknowledges it. */
	public synchronized void addMensaje(String pConductor, int pTipo, String pMsg) {
		List<JsonObject> lMensajes = mMensajes.get(pConductor);
		if (lMensajes == null) throw new IllegalArgumentException("conductor desconocido: " + pConductor);
		JsonObject lMensaje = new JsonObject();
		lMensaje.addProperty("Id", mSiguienteMensajeId++);
		lMensaje.addProperty("Tipo", pTipo);
		lMensaje.addProperty("Fecha", HORA.format(ahora()));
		lMensaje.add("Remitente", mAjustes.get("Remitente"));
		lMensaje.addProperty("Msg", pMsg);
		lMensajes.add(lMensaje);
	}

	/** Sets the server's clock that many seconds ahead of the machine's (negative: behind; 0: in step). */
	public synchronized void setReloj(long pSegundos) {
		mReloj = pSegundos;
	}

	public static void main(String[] pArgs) throws IOException {
		RouteServer lServer = start(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8080);
		System.out.println("Route web service: " + lServer.getUrl());
		System.out.println("Log server:        " + lServer.getLogUrl());
		System.out.println("GeoNames lookup:   " + lServer.getGeonamesUrl());
	}

	// ---------------------------------------------------------------- HTTP

	private void atenderRuta(HttpExchange pExchange) throws IOException {
		try {
			String lOperacion = pExchange.getRequestURI().getPath().substring(ROUTE_PATH.length() + 1);
			if (!"POST".equals(pExchange.getRequestMethod())) {
				responder(pExchange, 405, "text/plain; charset=UTF-8", "POST only");
				return;
			}
			String lCuerpo = leer(pExchange);
			JsonObject lParametros = lCuerpo.isBlank() ? new JsonObject() : JsonParser.parseString(lCuerpo).getAsJsonObject();
			JsonObject lRespuesta = operacion(lOperacion, lParametros);
			if (lRespuesta == null) responder(pExchange, 404, "text/plain; charset=UTF-8", "operación desconocida: " + lOperacion);
			else responder(pExchange, 200, "application/json; charset=UTF-8", GSON.toJson(lRespuesta));
		} catch (JsonParseException | IllegalStateException e) {
			responder(pExchange, 400, "text/plain; charset=UTF-8", "JSON incorrecto: " + e.getMessage());
		} catch (RuntimeException e) {
			responder(pExchange, 500, "text/plain; charset=UTF-8", e.toString());
		}
	}

	private void atenderLog(HttpExchange pExchange) throws IOException {
		JsonObject lItem = campos(leer(pExchange));
		synchronized (this) {
			recibir("log", lItem);
		}
		responder(pExchange, 200, "text/plain; charset=UTF-8", "OK");
	}

	/**
	 * This lookup answers without any username parameter, while the public GeoNames service
	 * requires a registered username and answers with a status error without one.
	 */
	private void atenderGeonames(HttpExchange pExchange) throws IOException {
		JsonObject lConsulta = campos(pExchange.getRequestURI().getRawQuery());
		JsonArray lCodigos = new JsonArray();
		synchronized (this) {
			recibir("postalCodeLookupJSON", lConsulta);
			String lPais = texto(lConsulta, "country");
			if (lPais == null || lPais.equalsIgnoreCase(texto(mAjustes, "Pais"))) {
				for (JsonObject lPostal : postales(texto(lConsulta, "postalcode"))) {
					// Each entry has only postalcode, placeName, countryCode and adminName2; the
					// public GeoNames service also returns fields such as lat, lng and adminName1.
					JsonObject lCodigo = new JsonObject();
					lCodigo.add("postalcode", lPostal.get("Postal"));
					lCodigo.add("placeName", lPostal.get("Poblacion"));
					lCodigo.add("countryCode", mAjustes.get("Pais"));
					lCodigo.add("adminName2", lPostal.get("Provincia"));
					lCodigos.add(lCodigo);
				}
			}
		}
		JsonObject lRespuesta = new JsonObject();
		lRespuesta.add("postalcodes", lCodigos);
		responder(pExchange, 200, "application/json; charset=UTF-8", GSON.toJson(lRespuesta));
	}

	private static String leer(HttpExchange pExchange) throws IOException {
		try (InputStream lIn = pExchange.getRequestBody()) {
			return new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void responder(HttpExchange pExchange, int pCodigo, String pTipo, String pTexto) throws IOException {
		byte[] lBytes = pTexto.getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", pTipo);
		pExchange.sendResponseHeaders(pCodigo, lBytes.length);
		try (OutputStream lOut = pExchange.getResponseBody()) {
			lOut.write(lBytes);
		}
	}

	/** Fields of a form body or a query string ("a=1&b=2"), as strings. */
	private static JsonObject campos(String pTexto) {
		JsonObject lCampos = new JsonObject();
		if (pTexto == null) return lCampos;
		for (String lPar : pTexto.split("&")) {
			if (lPar.isEmpty()) continue;
			int lIgual = lPar.indexOf('=');
			String lNombre = URLDecoder.decode(lIgual < 0 ? lPar : lPar.substring(0, lIgual), StandardCharsets.UTF_8);
			lCampos.addProperty(lNombre, lIgual < 0 ? "" : URLDecoder.decode(lPar.substring(lIgual + 1), StandardCharsets.UTF_8));
		}
		return lCampos;
	}

	// ---------------------------------------------------------------- operations

	private synchronized JsonObject operacion(String pOperacion, JsonObject p) {
		recibir(pOperacion, p);
		JsonElement lPayload;
		switch (pOperacion) {
			case "login": lPayload = login(p); break;
			case "logout2": return envolver("r", logout(p));
			case "pinCambiar": lPayload = pinCambiar(p); break;
			case "acciones": lPayload = acciones(p); break;
			case "entregasCargar1": lPayload = entregasCargar(p); break;
			case "recogidasCargar1": lPayload = recogidasCargar(p); break;
			case "entregasRealizar1": lPayload = entregasRealizar(p); break;
			case "recogidasRealizar1": lPayload = recogidasRealizar(p); break;
			case "recogidasAceptar1": lPayload = recogidasAceptar(p); break;
			case "mensajes1": lPayload = mensajes(p); break;
			case "lecturas": lPayload = lecturas(p); break;
			case "ping1": lPayload = ping(p); break;
			case "postal": lPayload = postal(p); break;
			case "mensajesBuscar1": lPayload = mensajesBuscar(p); break;
			case "msgCheck": lPayload = msgCheck(p); break;
			case "ubicacion1": lPayload = ubicacion(p); break;
			default: return null;
		}
		return envolver("return", lPayload);
	}

	private JsonObject login(JsonObject p) {
		JsonObject r = new JsonObject();
		JsonObject lConductor = mConductores.get(texto(p, "Id"));
		if (lConductor == null || !texto(lConductor, "Pin").equals(texto(p, "Pin"))) {
			r.addProperty("Ok", false);
			r.addProperty("Mensaje", "USUARIO O PIN INCORRECTO");
			return r;
		}
		if (lleno(texto(p, "LocalizacionAcepta"))) lConductor.add("LocalizacionAceptada", p.get("LocalizacionAcepta"));
		LocalDateTime lAhora = ahora();
		long lDiferencia = diferenciaSegundos(texto(p, "Hora"), lAhora);
		r.addProperty("Ok", true);
		r.add("Mensaje", lConductor.get("Mensaje"));
		r.addProperty("Fecha", lAhora.toLocalDate().toString());
		r.addProperty("Hora", HORA.format(lAhora));
		r.add("Terminal", p.get("Guid"));
		r.add("Centro", lConductor.get("Centro"));
		r.add("Conductor", lConductor.get("Codigo"));
		r.add("ConductorNombre", lConductor.get("Nombre"));
		r.addProperty("LoloId", ++mLoloId);
		r.add("LogLevel", mAjustes.get("LogLevel"));
		r.addProperty("LogServer", getLogUrl());
		r.add("LecturaRegex", mAjustes.get("LecturaRegex"));
		r.addProperty("DiferenciaHora", lDiferencia);
		r.addProperty("DiferenciaHoraMinimo", Math.abs(lDiferencia) > entero(mAjustes, "DiferenciaHoraMinimoSegundos", 0));
		r.addProperty("DiferenciaHoraMaximo", Math.abs(lDiferencia) > entero(mAjustes, "DiferenciaHoraMaximoSegundos", 0));
		r.add("DiferenciaHoraMinimoSegundos", mAjustes.get("DiferenciaHoraMinimoSegundos"));
		r.add("DiferenciaHoraMaximoSegundos", mAjustes.get("DiferenciaHoraMaximoSegundos"));
		// A driver's own Ajustes override single keys of these blocks.
		JsonObject lPropios = lConductor.has("Ajustes") ? lConductor.getAsJsonObject("Ajustes") : new JsonObject();
		for (String lBloque : new String[] {"Params", "Telefono", "Localizacion", "Ruta", "Pod", "Horario"}) {
			r.add(lBloque, unir(mAjustes.getAsJsonObject(lBloque), lPropios.has(lBloque) ? lPropios.getAsJsonObject(lBloque) : new JsonObject()));
		}
		JsonObject lAcciones = mAjustes.getAsJsonObject("Acciones").deepCopy();
		lAcciones.add("LocalizacionAceptada", lConductor.get("LocalizacionAceptada"));
		r.add("Acciones", lAcciones);
		JsonArray lServicios = new JsonArray();
		lServicios.add(getUrl());
		r.add("Servicios", lServicios);
		JsonArray lDependencias = new JsonArray();
		for (JsonElement lElemento : mAjustes.getAsJsonArray("Dependencias")) {
			JsonObject lDependencia = lElemento.getAsJsonObject().deepCopy();
			lDependencia.addProperty("Url", getBaseUrl() + "/apk/" + texto(lDependencia, "Archivo"));
			lDependencias.add(lDependencia);
		}
		r.add("Dependencias", lDependencias);
		return r;
	}

	private JsonObject logout(JsonObject p) {
		JsonObject lConductor = mConductores.get(texto(p, "cd"));
		if (lConductor != null && lleno(texto(p, "la"))) lConductor.add("LocalizacionAceptada", p.get("la"));
		JsonObject r = new JsonObject();
		r.addProperty("ok", lConductor != null);
		return r;
	}

	private JsonObject pinCambiar(JsonObject p) {
		JsonObject lConductor = mConductores.get(texto(p, "Conductor"));
		String lNuevo = texto(p, "New");
		JsonObject r = new JsonObject();
		String lMensaje = null;
		if (lConductor == null || !texto(lConductor, "Pin").equals(texto(p, "Old"))) lMensaje = "USUARIO O PIN INCORRECTO";
		else if (lNuevo == null || !lNuevo.matches("[0-9]{4}")) lMensaje = "EL PIN DEBE TENER 4 CIFRAS";
		else lConductor.addProperty("Pin", lNuevo);
		r.addProperty("Ok", lMensaje == null);
		r.addProperty("Mensaje", lMensaje);
		return r;
	}

	private JsonArray acciones(JsonObject p) {
		return mConductores.containsKey(texto(p, "Conductor")) ? mCatalogo.deepCopy() : new JsonArray();
	}

	private JsonObject entregasCargar(JsonObject p) {
		String lCodigo = texto(p, "Conductor");
		String lFecha = texto(p, "Fecha");
		JsonArray lEntregas = new JsonArray();
		String lMensaje = comprobarCarga(lCodigo, lFecha);
		if (lMensaje == null) {
			for (JsonElement lElemento : mConductores.get(lCodigo).getAsJsonArray("Entregas")) {
				JsonObject lEntrega = unir(mEntregaBase, lElemento.getAsJsonObject());
				if (mEntregasHechas.contains(clave(lCodigo, lEntrega, "Referencia"))) continue;
				lEntrega.addProperty("Fecha", lFecha);
				lEntregas.add(lEntrega);
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("Ok", lMensaje == null ? 1 : 0);
		r.addProperty("Mensaje", lMensaje);
		r.add("Entregas", lEntregas);
		return r;
	}

	/** With Aceptar the pickups of the driver's route, without it the new ones he has not accepted yet. */
	private JsonObject recogidasCargar(JsonObject p) {
		String lCodigo = texto(p, "Conductor");
		String lFecha = texto(p, "Fecha");
		boolean lAceptadas = logico(p, "Aceptar");
		JsonArray lRecogidas = new JsonArray();
		String lMensaje = comprobarCarga(lCodigo, lFecha);
		if (lMensaje == null) {
			for (JsonElement lElemento : mConductores.get(lCodigo).getAsJsonArray("Recogidas")) {
				JsonObject lRecogida = unir(mRecogidaBase, lElemento.getAsJsonObject());
				String lClave = clave(lCodigo, lRecogida, "Numero");
				if (mRecogidasCerradas.contains(lClave) || mRecogidasAceptadas.contains(lClave) != lAceptadas) continue;
				lRecogida.remove("Aceptada");
				lRecogida.addProperty("Fecha", lFecha);
				lRecogidas.add(lRecogida);
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("Ok", lMensaje == null ? 1 : 0);
		r.addProperty("Mensaje", lMensaje);
		r.add("Siguiente", mAjustes.get("Siguiente"));
		r.add("Recogidas", lRecogidas);
		return r;
	}

	private String comprobarCarga(String pConductor, String pFecha) {
		if (!mConductores.containsKey(pConductor)) return "CONDUCTOR DESCONOCIDO: " + pConductor;
		try {
			LocalDate.parse(pFecha == null ? "" : pFecha);
			return null;
		} catch (DateTimeParseException e) {
			return "FECHA INCORRECTA: " + pFecha;
		}
	}

	/** Records the action on its deliveries; a resolving one (Resuelto, or a closing action of the catalogue) ends them. */
	private JsonObject entregasRealizar(JsonObject p) {
		String lCodigo = texto(p, "Conductor");
		int lCuantos = -1;
		if (mConductores.containsKey(lCodigo)) {
			boolean lFinal = logico(p, "Resuelto") || accionFinal(texto(p, "Estado"), MENUS_ENTREGA);
			JsonArray lLineas = lista(p, "Entregas");
			for (JsonElement lLinea : lLineas) {
				if (lFinal) mEntregasHechas.add(clave(lCodigo, lLinea.getAsJsonObject(), "Referencia"));
			}
			lCuantos = lLineas.size();
		}
		JsonObject r = new JsonObject();
		r.addProperty("Cuantos", lCuantos);
		r.add("Siguiente", mAjustes.get("Siguiente"));
		return r;
	}

	/** Records the action on a route pickup: a resolving one ends it, NA (not accepted at day end) drops it. */
	private JsonObject recogidasRealizar(JsonObject p) {
		String lClave = recogidaClave(p);
		if (lClave != null) {
			String lEstado = texto(p, "Estado");
			if ("NA".equals(lEstado) || logico(p, "Resuelto") || accionFinal(lEstado, MENUS_RECOGIDA)) mRecogidasCerradas.add(lClave);
		}
		return okSiguiente(lClave != null);
	}

	/** Accepting action of menu 8 (Confirmar2 2) moves the pickup into the route; any other drops it. */
	private JsonObject recogidasAceptar(JsonObject p) {
		String lClave = recogidaClave(p);
		if (lClave != null) {
			JsonObject lAccion = accion(8, texto(p, "Estado"));
			if (lAccion != null && entero(lAccion, "Confirmar2", 0) == 2) mRecogidasAceptadas.add(lClave);
			else mRecogidasCerradas.add(lClave);
		}
		return okSiguiente(lClave != null);
	}

	/** Key of the pickup named by Red/Numero if it is one of the driver's, else null. */
	private String recogidaClave(JsonObject p) {
		String lCodigo = texto(p, "Conductor");
		JsonObject lConductor = mConductores.get(lCodigo);
		if (lConductor == null) return null;
		String lClave = clave(lCodigo, p, "Numero");
		for (JsonElement lRecogida : lConductor.getAsJsonArray("Recogidas")) {
			if (lClave.equals(clave(lCodigo, unir(mRecogidaBase, lRecogida.getAsJsonObject()), "Numero"))) return lClave;
		}
		return null;
	}

	private JsonObject mensajes(JsonObject p) {
		return okSiguiente(mConductores.containsKey(texto(p, "Conductor")));
	}

	private JsonObject lecturas(JsonObject p) {
		List<String> lGuardadas = mLecturas.get(texto(p, "Conductor"));
		int lCantidad = -1;
		if (lGuardadas != null) {
			lCantidad = 0;
			for (JsonElement lLectura : lista(p, "Lecturas")) {
				if (lLectura.isJsonNull()) continue;
				lGuardadas.add(lLectura.getAsString());
				lCantidad++;
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("Cantidad", lCantidad);
		return r;
	}

	private JsonObject ping(JsonObject p) {
		LocalDateTime lAhora = ahora();
		JsonObject r = okSiguiente(mConductores.containsKey(texto(p, "Conductor")));
		r.addProperty("Fecha", lAhora.toLocalDate().toString());
		r.addProperty("Hora", HORA.format(lAhora));
		return r;
	}

	private JsonArray postal(JsonObject p) {
		JsonArray lResult = new JsonArray();
		for (JsonObject lPostal : postales(texto(p, "Postal"))) {
			JsonObject lPoblacion = new JsonObject();
			lPoblacion.add("Postal", lPostal.get("Postal"));
			lPoblacion.add("Poblacion", lPostal.get("Poblacion"));
			lPoblacion.add("Centro", lPostal.get("Centro"));
			lResult.add(lPoblacion);
		}
		return lResult;
	}

	private JsonObject mensajesBuscar(JsonObject p) {
		List<JsonObject> lEsperando = mMensajes.get(texto(p, "Conductor"));
		JsonArray lMensajes = new JsonArray();
		if (lEsperando != null) {
			for (JsonObject lMensaje : lEsperando) lMensajes.add(lMensaje.deepCopy());
		}
		JsonObject r = okSiguiente(lEsperando != null);
		r.add("Mensajes", lMensajes);
		return r;
	}

	/** Acknowledges (removes) the waiting message; Ok says whether it was waiting. */
	private JsonObject msgCheck(JsonObject p) {
		List<JsonObject> lEsperando = mMensajes.get(texto(p, "Conductor"));
		boolean lOk = false;
		if (lEsperando != null) {
			int lId = entero(p, "Id", -1);
			for (Iterator<JsonObject> i = lEsperando.iterator(); i.hasNext(); ) {
				if (entero(i.next(), "Id", 0) == lId) {
					i.remove();
					lOk = true;
				}
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("Ok", lOk);
		return r;
	}

	private JsonObject ubicacion(JsonObject p) {
		List<JsonObject> lGuardadas = mUbicaciones.get(texto(p, "Conductor"));
		int lCuantos = -1;
		if (lGuardadas != null) {
			JsonArray lPuntos = lista(p, "Puntos");
			for (JsonElement lPunto : lPuntos) lGuardadas.add(lPunto.getAsJsonObject());
			lCuantos = lPuntos.size();
		}
		JsonObject r = new JsonObject();
		r.addProperty("Cuantos", lCuantos);
		r.add("Siguiente", mAjustes.get("Siguiente"));
		return r;
	}

	// ---------------------------------------------------------------- helpers

	private LocalDateTime ahora() {
		return LocalDateTime.now().plusSeconds(mReloj).withNano(0);
	}

	private void recibir(String pOperacion, JsonObject pPeticion) {
		mRecibidos.computeIfAbsent(pOperacion, k -> new ArrayList<>()).add(pPeticion.deepCopy());
	}

	private JsonObject okSiguiente(boolean pOk) {
		JsonObject r = new JsonObject();
		r.addProperty("Ok", pOk);
		r.add("Siguiente", mAjustes.get("Siguiente"));
		return r;
	}

	/** The catalogue action of the menu with that code, or null. */
	private JsonObject accion(int pMenu, String pCodigo) {
		for (JsonElement lElemento : mCatalogo) {
			JsonObject lAccion = lElemento.getAsJsonObject();
			if (entero(lAccion, "Menu", -1) == pMenu && texto(lAccion, "Accion").equals(pCodigo)) return lAccion;
		}
		return null;
	}

	/** True when the code is a resolving action (HaResuelto2 2) in one of the menus. */
	private boolean accionFinal(String pCodigo, int[] pMenus) {
		for (int lMenu : pMenus) {
			JsonObject lAccion = accion(lMenu, pCodigo);
			if (lAccion != null && entero(lAccion, "HaResuelto2", 0) >= 2) return true;
		}
		return false;
	}

	private List<JsonObject> postales(String pPostal) {
		List<JsonObject> lResult = new ArrayList<>();
		for (JsonElement lPostal : mPostales) {
			if (texto(lPostal.getAsJsonObject(), "Postal").equals(pPostal)) lResult.add(lPostal.getAsJsonObject());
		}
		return lResult;
	}

	private static String clave(String pConductor, JsonObject pObjeto, String pNumero) {
		return pConductor + "|" + entero(pObjeto, "Red", 0) + "|" + texto(pObjeto, pNumero);
	}

	private static JsonObject unir(JsonObject pBase, JsonObject pPropio) {
		JsonObject lResult = pBase.deepCopy();
		for (Map.Entry<String, JsonElement> lEntrada : pPropio.entrySet()) lResult.add(lEntrada.getKey(), lEntrada.getValue().deepCopy());
		return lResult;
	}

	private static JsonObject envolver(String pClave, JsonElement pPayload) {
		JsonObject lResult = new JsonObject();
		lResult.add(pClave, pPayload);
		return lResult;
	}

	private static String texto(JsonObject pObjeto, String pClave) {
		JsonElement lValor = pObjeto.get(pClave);
		return lValor == null || lValor.isJsonNull() ? null : lValor.getAsString();
	}

	private static int entero(JsonObject pObjeto, String pClave, int pDefecto) {
		try {
			JsonElement lValor = pObjeto.get(pClave);
			return lValor == null || lValor.isJsonNull() ? pDefecto : lValor.getAsInt();
		} catch (RuntimeException e) {
			return pDefecto;
		}
	}

	private static boolean logico(JsonObject pObjeto, String pClave) {
		JsonElement lValor = pObjeto.get(pClave);
		return lValor != null && lValor.isJsonPrimitive() && lValor.getAsJsonPrimitive().isBoolean() && lValor.getAsBoolean();
	}

	private static JsonArray lista(JsonObject pObjeto, String pClave) {
		JsonElement lValor = pObjeto.get(pClave);
		return lValor != null && lValor.isJsonArray() ? lValor.getAsJsonArray() : new JsonArray();
	}

	private static boolean lleno(String pTexto) {
		return pTexto != null && !pTexto.isEmpty();
	}

	/** Server time minus the device time sent as "yyyy-MM-dd HH:mm:ss", in seconds; 0 if unreadable. */
	private static long diferenciaSegundos(String pHora, LocalDateTime pAhora) {
		try {
			return Duration.between(LocalDateTime.parse(pHora, HORA), pAhora).getSeconds();
		} catch (RuntimeException e) {
			return 0;
		}
	}
}

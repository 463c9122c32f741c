/*
 * Calls a JSON web service over HttpURLConnection. operation builds the URL from the endpoint and
 * the operation name, sends the parameters either in the query string or as a JSON body, checks
 * the status and turns the body into a Record through Util.json2record. toJson converts Records
 * and Lists recursively for the body.
 */
package com.dorrito.mobile.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente REST: cada operacion es endpoint/nombre. Con OPT_JSON_PARAMETERS los parametros van en
 * un POST como objeto JSON, con OPT_GET_PARAMETERS en la query de un GET. Devuelve el objeto JSON
 * de la respuesta entero como Record, o null si la respuesta viene vacia.
 */
public class RestWebService extends WebService {

	public static final int OPT_JSON_PARAMETERS = 1;
	public static final int OPT_GET_PARAMETERS = 2;

	protected boolean mHttpConnection;
	protected int mBufferSize;

	public RestWebService(String pEndpoint, boolean pWsHttpConnection, int pWsHttpConnectionBufferSize) {
		super(pEndpoint, 15000, 45000);
		mHttpConnection = pWsHttpConnection;
		// A buffer size of zero or less falls back to 1024 bytes.
		mBufferSize = pWsHttpConnectionBufferSize > 0 ? pWsHttpConnectionBufferSize : 1024;
	}

	protected Record operation(String pName, Record pParams, int pOptions, int pTimeout) throws IOException, JSONException {
		String lUrl = mEndpoint + "/" + pName;
		byte[] lBody = null;
		// Only the OPT_GET_PARAMETERS bit selects a GET. Any other options value, including 0,
		// sends the parameters as a JSON body, and with output enabled HttpURLConnection sends a
		// POST.
		if ((pOptions & OPT_GET_PARAMETERS) != 0) {
			StringBuilder lQuery = new StringBuilder();
			for (Map.Entry<String, Object> lEntry : pParams.valueSet()) {
				if (lQuery.length() > 0) lQuery.append("&");
				// Keys and values are URL-encoded as UTF-8, so q = "a b" gives "?q=a+b".
				lQuery.append(URLEncoder.encode(lEntry.getKey(), "UTF-8")).append("=")
					.append(URLEncoder.encode(Util.getString(Util.toString(lEntry.getValue()), ""), "UTF-8"));
			}
			lUrl += "?" + lQuery;
		} else {
			lBody = toJson(pParams).toString().getBytes(StandardCharsets.UTF_8);
		}
		HttpURLConnection lConnection = (HttpURLConnection) new URL(lUrl).openConnection();
		try {
			// The same pTimeout bounds both the connect and each read.
			lConnection.setConnectTimeout(pTimeout);
			lConnection.setReadTimeout(pTimeout);
			if (lBody != null) {
				lConnection.setDoOutput(true);
				lConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream lOut = lConnection.getOutputStream();
				lOut.write(lBody);
				lOut.close();
			}
			int lCode = lConnection.getResponseCode();
			// Any status outside 200 to 299 throws an IOException such as "HTTP 404 " followed by
			// the URL.
			if (lCode / 100 != 2) throw new IOException("HTTP " + lCode + " " + lUrl);
			InputStream lIn = lConnection.getInputStream();
			ByteArrayOutputStream lRespuesta = new ByteArrayOutputStream();
			byte[] lBuffer = new byte[mBufferSize];
			for (int n; (n = lIn.read(lBuffer)) > 0; ) lRespuesta.write(lBuffer, 0, n);
			lIn.close();
			String lTexto = lRespuesta.toString("UTF-8").trim();
			// A blank body gives null; a body that is not a JSON object throws JSONException.
			return lTexto.isEmpty() ? null : Util.json2record(new JSONObject(lTexto));
		} finally {
			lConnection.disconnect();
		}
	}

	private static Object toJson(Object pValue) throws JSONException {
		// null becomes JSONObject.NULL, so the key still appears in the body. Values other than
		// Record and List go to JSONObject.put as they are.
		if (pValue == null) return JSONObject.NULL;
		if (pValue instanceof Record) {
			JSONObject lObject = new JSONObject();
			for (Map.Entry<String, Object> lEntry : ((Record) pValue).valueSet()) {
				lObject.put(lEntry.getKey(), toJson(lEntry.getValue()));
			}
			return lObject;
		}
		if (pValue instanceof List) {
			JSONArray lArray = new JSONArray();
			for (Object lItem : (List<?>) pValue) lArray.put(toJson(lItem));
			return lArray;
		}
		return pValue;
	}
}

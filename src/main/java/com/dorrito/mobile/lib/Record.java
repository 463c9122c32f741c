/*
 * A string-keyed value map that the app passes between the database, JSON answers and web-service
 * calls, and across Parcel and Serializable boundaries. Values are stored as given and converted
 * only when read through the getAs methods. Nested JSON maps become Records only when read with
 * getAsRecord or getAsList.
 */
package com.dorrito.mobile.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Registro de valores con nombre (filas de la BD, respuestas JSON, parametros de los WS).
 * Como ContentValues, un nombre que no existe o un valor nulo devuelve null en todos los getAs;
 * los getAs convierten entre numeros, booleanos, textos y blobs.
 */
public class Record implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps insertion order, so XML, Parcel and toString output list keys in the order they were
	 * put.
	 */
	private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();

	public Record() {
	}

	public void put(String pKey, Object pValue) {
		mValues.put(pKey, pValue);
	}

	public Object get(String pKey) {
		return mValues.get(pKey);
	}

	public Set<Map.Entry<String, Object>> valueSet() {
		return mValues.entrySet();
	}

	public String getAsString(String pKey) {
		return Util.toString(mValues.get(pKey));
	}

	public Integer getAsInteger(String pKey) {
		Object lValue = mValues.get(pKey);
		if (lValue instanceof Number) return ((Number) lValue).intValue();
		if (lValue instanceof Boolean) return ((Boolean) lValue) ? 1 : 0;
		Double lDouble = toDouble(lValue);
		return lDouble == null ? null : lDouble.intValue();
	}

	public Long getAsLong(String pKey) {
		Object lValue = mValues.get(pKey);
		if (lValue instanceof Number) return ((Number) lValue).longValue();
		if (lValue instanceof Boolean) return ((Boolean) lValue) ? 1L : 0L;
		Double lDouble = toDouble(lValue);
		return lDouble == null ? null : lDouble.longValue();
	}

	public Double getAsDouble(String pKey) {
		Object lValue = mValues.get(pKey);
		if (lValue instanceof Boolean) return ((Boolean) lValue) ? 1d : 0d;
		return toDouble(lValue);
	}

	/**
	 * Numbers are true when non-zero, so 0.0 is false and -1 is true. Any other value is trimmed
	 * and passed to Util.getBooleanTrue.
	 */
	public Boolean getAsBoolean(String pKey) {
		Object lValue = mValues.get(pKey);
		if (lValue == null) return null;
		if (lValue instanceof Boolean) return (Boolean) lValue;
		if (lValue instanceof Number) return ((Number) lValue).doubleValue() != 0;
		return Util.getBooleanTrue(Util.toString(lValue).trim());
	}

	public byte[] getAsByteArray(String pKey) {
		Object lValue = mValues.get(pKey);
		// A byte array is returned as stored; any other value becomes the UTF-8 bytes of its
		// toString.
		if (lValue == null || lValue instanceof byte[]) return (byte[]) lValue;
		return lValue.toString().getBytes(StandardCharsets.UTF_8);
	}

	public Record getAsRecord(String pKey) {
		return toRecord(mValues.get(pKey));
	}

	/**
	 * Returns a new list in which Map items become Records and JSONObject.NULL becomes null. A
	 * missing key, or a value that is not a List, gives null.
	 */
	public List<Object> getAsList(String pKey) {
		Object lValue = mValues.get(pKey);
		if (!(lValue instanceof List)) return null;
		List<Object> lResult = new ArrayList<Object>();
		for (Object lItem : (List<?>) lValue) {
			lResult.add(lItem instanceof Map ? toRecord(lItem) : JSONObject.NULL.equals(lItem) ? null : lItem);
		}
		return lResult;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Record> getAsListRecord(String pKey) {
		return (List) getAsList(pKey);
	}

	/**
	 * &lt;nameTag&gt;&lt;clave&gt;valor&lt;/clave&gt;...&lt;/nameTag&gt;, con los valores escapados.
	 */
	public String getXmlNametag(String pNameTag) {
		// Example: tag "p" with a = "x<y" and b = null gives <p><a>x&lt;y</a><b></b></p>.
		// Ampersands are replaced first so the entities added afterwards are not escaped again. A
		// nested Record becomes an element named after its key.
		StringBuilder lXml = new StringBuilder("<").append(pNameTag).append(">");
		for (Map.Entry<String, Object> lEntry : mValues.entrySet()) {
			Object lValue = lEntry.getValue();
			if (lValue instanceof Record) {
				lXml.append(((Record) lValue).getXmlNametag(lEntry.getKey()));
			} else {
				lXml.append("<").append(lEntry.getKey()).append(">");
				if (lValue != null) lXml.append(Util.toString(lValue).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				lXml.append("</").append(lEntry.getKey()).append(">");
			}
		}
		return lXml.append("</").append(pNameTag).append(">").toString();
	}

	@Override
	public String toString() {
		return mValues.toString();
	}

	private static Double toDouble(Object pValue) {
		if (pValue instanceof Number) return ((Number) pValue).doubleValue();
		if (pValue == null) return null;
		try {
			return Double.valueOf(Util.toString(pValue).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static Record toRecord(Object pValue) {
		// null and Records pass through the cast unchanged, and any other non-Map value throws
		// ClassCastException. A Map is copied one level deep: nested maps stay maps until they are
		// read.
		if (!(pValue instanceof Map)) return (Record) pValue;
		Record lRecord = new Record();
		for (Map.Entry<String, Object> lEntry : ((Map<String, Object>) pValue).entrySet()) {
			lRecord.put(lEntry.getKey(), lEntry.getValue());
		}
		return lRecord;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		// Writes the entry count and then the key/value pairs, which is the order createFromParcel
		// reads them back.
		pDest.writeInt(mValues.size());
		for (Map.Entry<String, Object> lEntry : mValues.entrySet()) {
			pDest.writeString(lEntry.getKey());
			pDest.writeValue(lEntry.getValue());
		}
	}

	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		@Override
		public Record createFromParcel(Parcel pSource) {
			Record lRecord = new Record();
			for (int i = pSource.readInt(); i > 0; i--) {
				lRecord.put(pSource.readString(), pSource.readValue(Record.class.getClassLoader()));
			}
			return lRecord;
		}

		@Override
		public Record[] newArray(int pSize) {
			return new Record[pSize];
		}
	};
}

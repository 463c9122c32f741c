/*
 * Static helpers that read typed values out of a Record parsed from a service reply. Most of them
 * just pass through to the Record's own getters, while the two date helpers cut timestamp strings
 * by character position.
 */
package com.dorrito.mobile.ws;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;

import java.util.List;

public class WebServiceResponse {

    /**
     * Keeps the first ten characters, so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd. A null or empty
     * value gives null, and a non-empty value must have at least ten characters.
     */
    public static String getAsDate(Record pRecord, String pKey) {
        String value = pRecord.getAsString(pKey);
        return (Util.isNotEmpty(value)) ? value.substring(0, 10) : null;
    }

    /**
     * Joins characters 0–9 and 11–18 with a space, so yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyy-MM-dd
     * HH:mm:ss and any fraction or zone is dropped. A non-empty value needs at least 19
     * characters.
     */
    public static String getAsDateTime(Record pRecord, String pKey) {
        String value = pRecord.getAsString(pKey);
        return (Util.isNotEmpty(value)) ? value.substring(0, 10) + " " + value.substring(11, 19) : null;
    }

    public static Boolean getAsBoolean(Record pRecord, String pKey) {
        return pRecord.getAsBoolean(pKey);
    }

    public static String getAsString(Record pRecord, String pKey) {
        return pRecord.getAsString(pKey);
    }

    public static Integer getAsInteger(Record pRecord, String pKey) {
        return pRecord.getAsInteger(pKey);
    }

    public static Double getAsDouble(Record pRecord, String pKey) {
        return pRecord.getAsDouble(pKey);
    }

    public static List<Object> getAsList(Record pRecord, String pKey) {
        return pRecord.getAsList(pKey);
    }

    public static List<Record> getAsListRecord(Record pRecord, String pKey) {
        return pRecord.getAsListRecord(pKey);
    }

}

/*
 * Checks how lib.Record's typed getters read the mixed values a record can hold, such as Booleans,
 * numeric strings, Longs, "S" and byte arrays. It also checks a round trip through an Android
 * Parcel, which must give back the same value types, a null value and a nested list of records.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;

import com.dorrito.mobile.lib.Record;

import java.util.ArrayList;
import java.util.List;

/** The conversions of lib.Record that the server replies, the database rows and the screens rest on. */
public class RecordTest extends AppTestBase {

    @Test
    public void gettersConvertTheShapesServerAndDatabaseGive() {
        Record r = new Record();
        // Booleans are expected to read back as 1 and 0 through getAsInteger.
        r.put("OkBool", true);
        r.put("OkFalse", false);
        r.put("Centro", "28");
        r.put("_id", 7L);
        r.put("Valija", 0);
        r.put("Fija", "S");
        r.put("mensaje", "LLAMAR ANTES".getBytes());
        // "Ok" read as a number (recogidasCargar1) and as a flag (login)
        assertEquals(1, r.getAsInteger("OkBool").intValue());
        assertEquals(0, r.getAsInteger("OkFalse").intValue());
        // A numeric string is parsed: "28" gives 28.
        assertEquals(28, r.getAsInteger("Centro").intValue());
        // A Long stored under _id is narrowed to an Integer.
        assertEquals(7, r.getAsInteger("_id").intValue());
        // getAsBoolean is expected to read the integer 0 as false and the string "S" as true.
        assertEquals(Boolean.FALSE, r.getAsBoolean("Valija"));
        assertEquals(Boolean.TRUE, r.getAsBoolean("Fija"));
        // a blob column read as text (RecogidaActivity's "mensaje")
        assertEquals("LLAMAR ANTES", r.getAsString("mensaje"));
        // A key that was never put gives null, not zero or an exception.
        assertNull(r.getAsInteger("Cuantos"));
    }

    @Test
    public void parcelledRecordKeepsItsTypesAndNestedList() {
        Record barcode = new Record();
        barcode.put("Lectura", "28000010001");
        List<Record> barcodes = new ArrayList<>();
        barcodes.add(barcode);
        Record r = new Record();
        r.put("_id", 3L);
        r.put("cobrar", 25.5);
        r.put("confirmar", true);
        r.put("pod", new byte[] {1, 2});
        r.put("mensaje", null);
        r.put("Barcodes", barcodes);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(r, 0);
        // The parcel must be rewound to position 0 before reading, or the read would start after
        // the data just written.
        parcel.setDataPosition(0);
        Record back = parcel.readParcelable(Record.class.getClassLoader());
        parcel.recycle();

        // The id comes back as a Long, not as an Integer or a String.
        assertEquals(Long.valueOf(3), back.get("_id"));
        assertEquals(25.5, back.getAsDouble("cobrar"), 0);
        assertEquals(Boolean.TRUE, back.get("confirmar"));
        assertArrayEquals(new byte[] {1, 2}, back.getAsByteArray("pod"));
        assertNull(back.get("mensaje"));
        assertEquals("28000010001", back.getAsListRecord("Barcodes").get(0).getAsString("Lectura"));
    }
}

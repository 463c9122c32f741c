/*
 * Logs in, then adds one log each at DEBUG, WARNING and ERROR under the tag "LogsTest". Checks
 * that the DEBUG log never reaches the fake log server, while the others arrive with their level,
 * the session's mLoloId and, for the error, the exception's message.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dorrito.mobile.lib.log.Logs;

import com.google.gson.JsonObject;

/** Login names the log server, the level from which logs go there, and the id they carry. */
public class LogsTest extends AppTestBase {

    @Test
    public void fromTheLoginLevelOnLogsReachTheLogServer() {
        login("123456", "1234");
        Logs.add(Logs.DEBUG, "LogsTest", "detalle");
        Logs.add(Logs.WARNING, "LogsTest", "aviso");
        Logs.add(Logs.ERROR, "LogsTest", "fallo", new IllegalStateException("roto"));
        // Waits for the last log added, before checking the others.
        waitUntil(() -> sent("fallo") != null);
        assertEquals(null, sent("detalle"));
        JsonObject aviso = sent("aviso");
        assertEquals(String.valueOf(Logs.WARNING), aviso.get("nivel_0").getAsString());
        assertEquals(String.valueOf(app().mSesion.mLoloId), aviso.get("lolo_id_0").getAsString());
        assertEquals(true, sent("fallo").get("texto_0").getAsString().contains("roto"));
    }

    /**
     * Finds the first log sent under the "LogsTest" process whose text starts with the given
     * prefix, or null if none has. A prefix is used because the error entry's text also holds the
     * exception.
     */
    private static JsonObject sent(String texto) {
        for (JsonObject item : server.received("log")) {
            if (item.get("proceso_0").getAsString().equals("LogsTest") && item.get("texto_0").getAsString().startsWith(texto)) return item;
        }
        return null;
    }
}

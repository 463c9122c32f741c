/*
 * Keys of the push-message extras read by GCMIntentService, the numeric message type codes carried
 * in the tipo extra, and option names used when arranging deliveries.
 */
package com.dorrito.mobile;

public class GCMMensaje {
	/**
	 * id and tipo hold numbers as strings; fecha and remitente may be absent and get defaults in
	 * onMessage.
	 */
	public static final String EXTRA_MENSAJE = "msg";
    public static final String EXTRA_TIPO = "tipo";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_FECHA_ENVIO = "fecha";
    public static final String EXTRA_REMITENTE = "remitente";

    // Tipos de mensaje
    public static final int TIPO_TEST = 0;
    /**
     * Type codes are compared with the parsed tipo extra, so their values must match what the
     * sender uses.
     */
    public static final int TIPO_MENSAJE_TOAST = 1;
    public static final int TIPO_RECOGIDAS_BUSCAR = 2;
    public static final int TIPO_ENTREGAS_BUSCAR = 3;
    public static final int TIPO_ENTREGA_CONCERTAR = 4;
    public static final int TIPO_RECOGIDA_CONCERTAR = 5;
    public static final int TIPO_MENSAJE = 6;
    
    // Extras Concertar/Buscar entregas
	public static final String TIPO_ENTREGA_CONCERTAR_OPCION_PENDIENTE = "pendiente";
	public static final String TIPO_ENTREGA_CONCERTAR_OPCION_FECHA = "fecha";
	public static final String TIPO_ENTREGA_CONCERTAR_OPCION_PUNTO = "punto";
	public static final String TIPO_ENTREGA_CONCERTAR_OPCION_HORARIO = "horario";
	public static final String TIPO_ENTREGA_CONCERTAR_OPCION_DIRECCION = "direccion";
}

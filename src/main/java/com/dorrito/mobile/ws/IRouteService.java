/*
 * Declares sixteen operations, each paired with a nested class of the same name that holds the
 * literal strings for it. Inside each nested class, Request groups the strings for what is sent
 * and Response those for what comes back. Nested item classes such as Accion, Entrega or Punto
 * give the strings for the entries of a list, and f_operation holds the operation's name. The
 * methods at the end take the same values as typed parameters and return a Record, or a List of
 * Record for acciones and postal. The interface keeps no state and declares no required order of
 * calls.
 */
package com.dorrito.mobile.ws;

import com.dorrito.mobile.lib.IWebService;
import com.dorrito.mobile.lib.Record;

import java.util.List;

/**
 * Classes declared without modifiers inside an interface are implicitly public and static, which
 * is why the groups below are reachable as IRouteService.Login.Request and so on with no instance.
 * An implementor must supply all sixteen methods plus whatever IWebService itself declares.
 */
public interface IRouteService extends IWebService {
    /**
     * Its Response holds only the Accion item class and no top-level strings, which lines up with
     * acciones returning a List of Record rather than a single Record.
     */
    class Acciones {
        public static class Request {
            /**
             * Being static final String fields set from literals, these are compile-time constants
             * that the compiler copies into each class using them. A changed value therefore
             * reaches another class only once that class is recompiled.
             */
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
            public static final String f_version_code = "VersionCode";
        }
        public static class Response {
            /**
             * Strings for one entry of the list that acciones returns. Several come as a value
             * plus a companion with a suffix, for example f_contacto with f_contacto_etiqueta,
             * f_motivo with f_motivo_etiqueta and f_horario with f_horario_mensaje, so pick the
             * exact constant rather than the nearest name.
             */
            public static class Accion {
                public static final String f_accion = "Accion";
                public static final String f_accion_descripcion = "AccionDescripcion";
                public static final String f_bultos1_ocultar = "Bultos1Ocultar";
                public static final String f_opcion = "Opcion";
                public static final String f_descripcion = "Descripcion";
                public static final String f_mensaje = "Mensaje";
                public static final String f_observaciones = "Observaciones";
                public static final String f_ocultar = "Ocultar";
                public static final String f_ha_contactado = "HaContactado";
                public static final String f_ha_resuelto2 = "HaResuelto2";
                public static final String f_ha_llamado = "HaLlamado";
                public static final String f_contacto = "Contacto";
                public static final String f_contacto_etiqueta = "ContactoEtiqueta";
                public static final String f_confirmar = "Confirmar";
                public static final String f_confirmar2 = "Confirmar2";
                public static final String f_bultos = "Bultos";
                public static final String f_bultos_mensaje = "BultosMensaje";
                public static final String f_ha_resuelto = "HaResuelto";
                public static final String f_concertar = "Concertar";
                public static final String f_ha_concertado = "HaConcertado";
                public static final String f_concertar_opcion = "ConcertarOpcion";
                public static final String f_concertar_mensaje = "ConcertarMensaje";
                public static final String f_pod = "Pod";
                public static final String f_pod_tipo = "PodTipo";
                public static final String f_motivo = "Motivo";
                public static final String f_motivo_etiqueta = "MotivoEtiqueta";
                public static final String f_avisar = "Avisar";
                public static final String f_avisar_mensaje = "AvisarMensaje";
                /**
                 * The only plural-looking string in this class besides f_contactos. It is a single
                 * literal like the rest, and nothing here gives it a list type.
                 */
                public static final String f_tipos_excluidos = "TiposExcluidos";
                public static final String f_horario = "Horario";
                public static final String f_horario_restringir = "HorarioRestringir";
                public static final String f_horario_restringir_mensaje = "HorarioRestringirMensaje";
                public static final String f_horario_mensaje = "HorarioMensaje";
                public static final String f_contactos = "Contactos";
                public static final String f_llamar = "Llamar";
                public static final String f_llamar_intentos = "LlamarIntentos";
                public static final String f_llamar_intervalo = "LlamarIntervalo";
                public static final String f_menu = "Menu";
                public static final String f_localizacion = "Localizacion";
                public static final String f_direccion = "Direccion";
                public static final String f_id = "Id";
                /**
                 * Declared inside Accion next to the f_contactos string. Three of its constants
                 * (f_pod_tipo, f_contacto, f_contacto_etiqueta) carry the same literals as
                 * Accion's own fields of those names, so either qualified reference yields an
                 * equal string.
                 */
                public static class Contactos {
                    public static final String f_pod_tipo = "PodTipo";
                    public static final String f_contacto = "Contacto";
                    public static final String f_contacto_etiqueta = "ContactoEtiqueta";
                    public static final String f_dni_etiqueta = "DniEtiqueta";
                    public static final String f_dni = "Dni";
                }
            }

        }
        /**
         * Matches the method name acciones exactly, unlike most operations below whose string ends
         * in a digit the method name lacks.
         */
        public static final String f_operation = "acciones";
    }

    /**
     * Unlike Acciones, the Response here mixes top-level strings (f_ok, f_mensaje, f_entregas)
     * with the Entrega item class, and entregasCargar returns one Record rather than a list.
     */
    class EntregasCargar {
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_fecha = "Fecha";
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
            public static final String f_hora = "Hora";
            public static final String f_version_code = "VersionCode";
        }
        public static class Response {
            /**
             * Strings for one delivery entry; the class sits beside the f_entregas string of the
             * enclosing Response.
             */
            public static class Entrega {
                public static final String f_recogida = "Recogida";
                public static final String f_estado = "Estado";
                public static final String f_estado_descripcion = "EstadoDescripcion";
                public static final String f_tipo = "Tipo";
                public static final String f_tipo_entrega = "TipoEntrega";
                public static final String f_tipo_porte = "TipoPorte";
                public static final String f_remitente = "Remitente";
                public static final String f_albaran = "Albaran";
                public static final String f_destinatario = "Destinatario";
                public static final String f_destinatario_domicilio = "DestinatarioDomicilio";
                public static final String f_destinatario_telefono = "DestinatarioTelefono";
                public static final String f_destinatario_telefono2 = "DestinatarioTelefono2";
                public static final String f_destinatario_email = "DestinatarioEmail";
                public static final String f_destinatario_poblacion = "DestinatarioPoblacion";
                public static final String f_destinatario_postal = "DestinatarioPostal";
                public static final String f_valija = "Valija";
                public static final String f_bultos = "Bultos";
                /**
                 * A nested class may appear anywhere among the fields in Java, so its place
                 * between f_bultos and f_barcodes has no effect. It pairs by name with f_barcodes
                 * below.
                 */
                public static class Barcode {
                    public static final String f_lectura = "Lectura";
                    public static final String f_bulto = "Bulto";
                    public static final String f_entregar = "Entregar";
                }
                public static final String f_barcodes = "Barcodes";
                public static final String f_contacto = "Contacto";
                public static final String f_etiqueta = "Etiqueta";
                public static final String f_referencia = "Referencia";
                public static final String f_servicio_hora = "ServicioHora";
                public static final String f_servicio_nombre = "ServicioNombre";
                public static final String f_concertar_mensaje = "ConcertarMensaje";
                public static final String f_concertar_observaciones = "ConcertarObservaciones";
                public static final String f_concertar_opcion = "ConcertarOpcion";
                public static final String f_concertar_aviso = "ConcertarAviso";
                public static final String f_firma = "Firma";
                public static final String f_mensaje = "Mensaje";
                public static final String f_ocultar = "Ocultar";
                public static final String f_observaciones = "Observaciones";
                public static final String f_fecha = "Fecha";
                public static final String f_red = "Red";
                public static final String f_cobrar = "Cobrar";
                public static final String f_latitud = "Latitud";
                public static final String f_longitud = "Longitud";
                public static final String f_festivo = "Festivo";
                public static final String f_horario_pendiente = "HorarioPendiente";
                public static final String f_horario_indicar = "HorarioIndicar";
                public static final String f_horario_inicio = "HorarioInicio";
                public static final String f_horario_fin = "HorarioFin";
                public static final String f_fecha_concertada = "FechaConcertada";
                /**
                 * These four constants differ only in their last characters (hma1, hma2, hta1,
                 * hta2), and all are plain strings, so the compiler cannot catch a mix-up between
                 * them.
                 */
                public static final String f_horario_concertado_hma1 = "HorarioConcertadoHma1";
                public static final String f_horario_concertado_hma2 = "HorarioConcertadoHma2";
                public static final String f_horario_concertado_hta1 = "HorarioConcertadoHta1";
                public static final String f_horario_concertado_hta2 = "HorarioConcertadoHta2";
                public static final String f_horario_concertado = "HorarioConcertado";
                public static final String f_horario_concertado_comparar = "HorarioConcertadoComparar";
                public static final String f_horario_concertado_max = "HorarioConcertadoMax";
                public static final String f_punto_id = "PuntoId";
                public static final String f_entrega_parcial = "EntregaParcial";
            }

            /**
             * The same "Ok" literal appears as f_ok in most Response classes here, Logout being
             * the exception with a lowercase value.
             */
            public static final String f_ok = "Ok";
            public static final String f_mensaje = "Mensaje";
            public static final String f_entregas = "Entregas";
        }
        /**
         * Ends in a digit that the method name entregasCargar lacks, so renaming the method does
         * not touch this string, and the reverse also holds.
         */
        public static final String f_operation = "entregasCargar1";
    }

    class EntregasRealizar {
        public static class Request {
            /**
             * Strings for one entry of the List of Record passed as the entregas parameter of
             * entregasRealizar, named by f_entregas below.
             */
            public static class EntregaLinea {
                public static final String f_referencia = "Referencia";
                public static final String f_incidencia = "Incidencia";
                public static final String f_mensaje_id = "MensajeId";
                public static final String f_red = "Red";
                public static final String f_fecha = "Fecha";
            }

            /**
             * These strings correspond by name to parameters of entregasRealizar, but the method
             * lists its parameters in a different order than the constants appear here. Match them
             * by name, never by position.
             */
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_id = "Id";
            public static final String f_llamado = "Llamado";
            public static final String f_estado = "Estado";
            public static final String f_telefono = "Telefono";
            public static final String f_pod = "Pod";
            public static final String f_pod_tipo = "PodTipo";
            public static final String f_motivo = "Motivo";
            public static final String f_observaciones = "Observaciones";
            public static final String f_fecha_concertada = "FechaConcertada";
            public static final String f_localizacion_hora = "LocalizacionHora";
            public static final String f_localizacion_proveedor = "LocalizacionProveedor";
            public static final String f_fecha = "Fecha";
            public static final String f_hora = "Hora";
            public static final String f_guid = "Guid";
            public static final String f_direccion = "Direccion";
            public static final String f_postal = "Postal";
            public static final String f_poblacion = "Poblacion";
            public static final String f_latitud = "Latitud";
            public static final String f_longitud = "Longitud";
            public static final String f_precision = "Precision";
            public static final String f_horario_concertado_inicio = "HorarioConcertadoInicio";
            public static final String f_horario_concertado_fin = "HorarioConcertadoFin";
            public static final String f_horario_inicio = "HorarioInicio";
            public static final String f_horario_fin = "HorarioFin";
            /**
             * Names the list whose entries use the EntregaLinea strings above.
             */
            public static final String f_entregas = "Entregas";
            public static final String f_comentario = "Comentario";
            public static final String f_concertado = "Concertado";
            public static final String f_resuelto = "Resuelto";
            public static final String f_contactado = "Contactado";
            public static final String f_llamada_segundos = "LlamadaSegundos";
            public static final String f_llamada_conversacion_segundos = "LlamadaConversacionSegundos";
            public static final String f_horario_opcion = "HorarioOpcion";
        }
        /**
         * Holds only f_siguiente and f_cuantos; this class declares no f_ok, so code reading this
         * response has no Ok constant from this class to use.
         */
        public static class Response {
            public static final String f_siguiente = "Siguiente";
            public static final String f_cuantos = "Cuantos";
        }
        /**
         * Carries a trailing digit absent from the method name entregasRealizar.
         */
        public static final String f_operation = "entregasRealizar1";
    }

    /**
     * No item class here, because the lecturas method takes a List of String rather than a List of
     * Record.
     */
    class Lecturas {
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
            public static final String f_hora = "Hora";
            /**
             * Names the list passed as List of String to lecturas.
             */
            public static final String f_lecturas = "Lecturas";
            public static final String f_lector_tipo = "LectorTipo";
            public static final String f_lector_codigo = "LectorCodigo";
        }
        public static class Response {
            public static final String f_cantidad = "Cantidad";
        }
        public static final String f_operation = "lecturas";
    }

    /**
     * The largest group of strings in the interface: Login.Response nests eight classes of its
     * own.
     */
    class Login {
        public static class Request {
            public static final String f_id = "Id";
            public static final String f_pin = "Pin";
            public static final String f_guid = "Guid";
            public static final String f_terminal = "Terminal";
            public static final String f_version = "Version";
            /**
             * Note the literal is two capital letters, "SO", not the mixed case the other keys
             * use.
             */
            public static final String f_so = "SO";
            public static final String f_telefono = "Telefono";
            public static final String f_hora = "Hora";
            public static final String f_localizacion_acepta = "LocalizacionAcepta";
            public static final String f_bdd_version = "BddVersion";
            public static final String f_version_code = "VersionCode";
            public static final String f_sdk_version = "SdkVersion";
            public static final String f_device_name = "DeviceName";
            public static final String f_google_play_services = "GooglePlayServices";
            public static final String f_scanner_tipo = "ScannerTipo";
            public static final String f_acciones_fecha_actualizacion = "AccionesFechaActualizacion";
        }
        /**
         * Most of its nested classes pair with a top-level string below of matching name, for
         * example Telefono with f_telefono, Params with f_params and Acciones with f_acciones.
         * Dependencia is singular while its string f_dependencias is plural.
         */
        public static class Response {
            public static class Telefono {
                public static final String f_numero = "Numero";
                public static final String f_prefijo = "Prefijo";
                public static final String f_trafico = "Trafico";
                public static final String f_es_directo = "EsDirecto";
            }
            /**
             * Horario and Localizacion below both declare f_activar and f_intervalo with identical
             * literals, so the qualifying class name is what tells them apart in code.
             */
            public static class Horario {
                public static final String f_activar = "Activar";
                public static final String f_intervalo = "Intervalo";
                public static final String f_minimo = "Minimo";
                public static final String f_maximo = "Maximo";
                public static final String f_llamada_minimo = "LlamadaMinimo";
                public static final String f_llamada_maximo = "LlamadaMaximo";
            }
            public static class Localizacion {
                public static final String f_activar = "Activar";
                public static final String f_intervalo = "Intervalo";
                public static final String f_distancia = "Distancia";
                public static final String f_lote = "Lote";
            }
            public static class Dependencia {
                public static final String f_nombre = "Nombre";
                public static final String f_paquete = "Paquete";
                public static final String f_archivo = "Archivo";
                public static final String f_url = "Url";
            }
            /**
             * Three of these strings name regex-carrying values (FirmaDniRegex,
             * FirmaDestinatarioRegex, BarcodeRegex); the constants themselves are just the key
             * strings, not patterns.
             */
            public static class Pod {
                public static final String f_foto_calidad = "FotoCalidad";
                public static final String f_foto_resolucion = "FotoResolucion";
                public static final String f_firma_dni_regex = "FirmaDniRegex";
                public static final String f_firma_destinatario_regex = "FirmaDestinatarioRegex";
                public static final String f_barcode_regex = "BarcodeRegex";
                public static final String f_defecto = "Defecto";
            }
            public static class Ruta {
                public static final String f_valijas_cargar = "ValijasCargar";
                public static final String f_valijas_activar = "ValijasActivar";
                public static final String f_valijas_separar = "ValijasSeparar";
                public static final String f_horario_activar = "HorarioActivar";
            }
            public static class Params {
                public static final String f_demo = "Demo";
                public static final String f_test = "Test";
                public static final String f_development = "Development";
                public static final String f_debug = "Debug";
                public static final String f_ws_timeout = "WsTimeout";
                public static final String f_ws_long_timeout = "WsLongTimeout";
                public static final String f_ws_http_connection = "WsHttpConnection";
                public static final String f_ws_http_connection_buffer_size = "WsHttpConnectionBufferSize";
                public static final String f_servicio_acciones_intervalo = "ServicioAccionesIntervalo";
            }
            /**
             * Within Login.Response, the simple name Acciones resolves to this nested class and
             * hides the outer IRouteService.Acciones. Code in this scope that wants the operation
             * group must write IRouteService.Acciones in full.
             */
            public static class Acciones {
                public static final String f_permitir_cambio_centro = "PermitirCambioCentro";
                public static final String f_localizacion_obligatorio = "LocalizacionObligatorio";
                public static final String f_localizacion_activar = "LocalizacionActivar";
                public static final String f_localizacion_aceptar = "LocalizacionAceptar";
                public static final String f_localizacion_aceptar_obligatorio = "LocalizacionAceptarObligatorio";
                public static final String f_localizacion_aceptada = "LocalizacionAceptada";
                public static final String f_horario_concertado_intervalo = "HorarioConcertadoIntervalo";
                public static final String f_recogidas_restringir_intervalo_minimo = "RecogidasRestringirIntervaloMinimo";
                public static final String f_llamada_minimo = "LlamadaMinimo";
                public static final String f_llamada_conversacion_minimo = "LlamadaConversacionMinimo";
                public static final String f_fecha_concertada_maximo = "FechaConcertadaMaximo";
                public static final String f_fecha = "Fecha";
            }
            public static final String f_ok = "Ok";
            public static final String f_mensaje = "Mensaje";
            public static final String f_fecha = "Fecha";
            public static final String f_hora = "Hora";
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_conductor_nombre = "ConductorNombre";
            public static final String f_telefono = "Telefono";
            public static final String f_terminal = "Terminal";
            public static final String f_ruta = "Ruta";
            public static final String f_localizacion = "Localizacion";
            public static final String f_dependencias = "Dependencias";
            public static final String f_lolo_id = "LoloId";
            /**
             * A single top-level key, separate from the regex strings grouped under Pod.
             */
            public static final String f_lectura_regex = "LecturaRegex";
            public static final String f_params = "Params";
            public static final String f_log_level = "LogLevel";
            public static final String f_log_server = "LogServer";
            public static final String f_acciones = "Acciones";
            public static final String f_servicios = "Servicios";
            public static final String f_horario = "Horario";
            public static final String f_pod = "Pod";
            /**
             * Five closely named strings follow (minimo, maximo, their Segundos forms, and the
             * plain DiferenciaHora); each is a distinct literal, so choose by exact name.
             */
            public static final String f_diferencia_hora_minimo = "DiferenciaHoraMinimo";
            public static final String f_diferencia_hora_maximo = "DiferenciaHoraMaximo";
            public static final String f_diferencia_hora_minimo_segundos = "DiferenciaHoraMinimoSegundos";
            public static final String f_diferencia_hora_maximo_segundos = "DiferenciaHoraMaximoSegundos";
            public static final String f_diferencia_hora = "DiferenciaHora";
        }
        /**
         * Plain "login", with no digit suffix.
         */
        public static final String f_operation = "login";
    }

    /**
     * The only operation whose strings are short lowercase literals rather than the capitalized
     * words used everywhere else. Its constant names still follow the shared pattern, so code
     * written against another class's constants cannot be reused here.
     */
    class Logout {
        public static class Request {
            /**
             * For example, f_conductor is "cd" here but "Conductor" in every other Request, so
             * Logout.Request.f_conductor and Login.Request.f_id-style constants from other classes
             * are not interchangeable.
             */
            public static final String f_conductor = "cd";
            public static final String f_centro = "ct";
            public static final String f_hora = "h";
            public static final String f_fecha = "f";
            public static final String f_guid = "i";
            public static final String f_localizacion_acepta = "la";
        }
        /**
         * "ok" here differs in case from the "Ok" used by the other Response classes; the two
         * literals are different strings.
         */
        public static class Response {
            public static final String f_ok = "ok";
        }
        /**
         * Ends in the digit 2 rather than 1.
         */
        public static final String f_operation = "logout2";
    }

    /**
     * Its Request carries both f_id and f_mensaje_id, matching the two separate int parameters id
     * and mensaje_id of mensajes.
     */
    class Mensajes {
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_hora = "Hora";
            public static final String f_guid = "Guid";
            public static final String f_id = "Id";
            public static final String f_tipo = "Tipo";
            public static final String f_estado = "Estado";
            public static final String f_mensaje_id = "MensajeId";
        }
        public static class Response {
            public static final String f_ok = "Ok";
            public static final String f_siguiente = "Siguiente";
        }
        public static final String f_operation = "mensajes1";
    }

    /**
     * Returns one Record whose Response strings include f_mensajes for a list and the Mensaje item
     * class for its entries.
     */
    class MensajesBuscar {
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
        }
        public static class Response {
            /**
             * Strings for one entry of the list named by f_mensajes below.
             */
            public static class Mensaje {
                public static final String f_fecha = "Fecha";
                public static final String f_tipo = "Tipo";
                public static final String f_id = "Id";
                public static final String f_msg = "Msg";
                public static final String f_remitente = "Remitente";
            }
            public static final String f_ok = "Ok";
            public static final String f_siguiente = "Siguiente";
            public static final String f_mensajes = "Mensajes";
        }
        public static final String f_operation = "mensajesBuscar1";
    }

    /**
     * f_ok appears in both Request and Response with the same "Ok" literal. The request one pairs
     * with the boolean ok parameter of msgCheck, the response one with the reply.
     */
    class MsgCheck {
        public static class Request {
            public static final String f_conductor = "Conductor";
            public static final String f_id = "Id";
            public static final String f_guid = "Guid";
            public static final String f_ok = "Ok";
        }
        public static class Response {
            public static final String f_ok = "Ok";
        }
        /**
         * Plain "msgCheck", no digit suffix.
         */
        public static final String f_operation = "msgCheck";
    }

    /**
     * Request holds only three strings, one per parameter of pinCambiar.
     */
    class PinCambiar {
        public static class Request {
            public static final String f_conductor = "Conductor";
            public static final String f_old = "Old";
            public static final String f_new = "New";
        }
        public static class Response {
            public static final String f_ok = "Ok";
        }
        public static final String f_operation = "pinCambiar";
    }

    /**
     * Request strings line up with the ping parameters, including f_bateria_nivel and
     * f_version_code, which the method takes as int.
     */
    class Ping {
        public static class Request {
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
            public static final String f_bateria_nivel = "BateriaNivel";
            public static final String f_hora = "Hora";
            public static final String f_gcm_key = "GcmKey";
            public static final String f_google_play_services = "GooglePlayServices";
            public static final String f_version_code = "VersionCode";
        }
        public static class Response {
            public static final String f_ok = "Ok";
            public static final String f_siguiente = "Siguiente";
            public static final String f_fecha = "Fecha";
            public static final String f_hora = "Hora";
        }
        /**
         * Ends in a digit absent from the method name ping.
         */
        public static final String f_operation = "ping1";
    }

    /**
     * Like Acciones, its Response declares no top-level strings, only the Poblacion item class,
     * matching postal returning a List of Record.
     */
    class Postal {
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
            public static final String f_postal = "Postal";
        }
        public static class Response {
            /**
             * Declares its own f_postal and f_centro with the same literals as Request, so either
             * qualified reference gives an equal string.
             */
            public static class Poblacion {
                public static final String f_postal = "Postal";
                public static final String f_poblacion = "Poblacion";
                public static final String f_centro = "Centro";
            }
        }
        public static final String f_operation = "postal";
    }

    /**
     * Request strings pair with recogidasAceptar's parameters; note that method takes hora as
     * Integer, not int as most others do.
     */
    class RecogidasAceptar {
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
            public static final String f_red = "Red";
            public static final String f_id = "Id";
            public static final String f_numero = "Numero";
            public static final String f_fecha = "Fecha";
            public static final String f_hora = "Hora";
            public static final String f_estado = "Estado";
            public static final String f_latitud = "Latitud";
            public static final String f_longitud = "Longitud";
            public static final String f_precision = "Precision";
            public static final String f_localizacion_proveedor = "LocalizacionProveedor";
            public static final String f_localizacion_hora = "LocalizacionHora";
            public static final String f_pod = "Pod";
            public static final String f_pod_tipo = "PodTipo";
        }
        public static class Response {
            public static final String f_ok = "Ok";
            public static final String f_siguiente = "Siguiente";
        }
        /**
         * Ends in a digit absent from the method name recogidasAceptar.
         */
        public static final String f_operation = "recogidasAceptar1";
    }

    /**
     * Request has f_aceptar, which recogidasCargar takes as a boxed Boolean.
     */
    class RecogidasCargar {
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_fecha = "Fecha";
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
            public static final String f_aceptar = "Aceptar";
            public static final String f_hora = "Hora";
            public static final String f_version_code = "VersionCode";
        }
        public static class Response {
            /**
             * Strings for one pickup entry in the list named f_recogidas. The four
             * HoraDesde/HoraHasta keys differ only in the final M or T, so check the suffix when
             * choosing one.
             */
            public static class Recogida {
                public static final String f_entrega = "Entrega";
                public static final String f_red = "Red";
                public static final String f_numero = "Numero";
                public static final String f_tipo = "Tipo";
                public static final String f_tipo_recogida = "TipoRecogida";
                public static final String f_contacto = "Contacto";
                public static final String f_etiqueta = "Etiqueta";
                public static final String f_mensaje = "Mensaje";
                public static final String f_ocultar = "Ocultar";
                public static final String f_observaciones = "Observaciones";
                public static final String f_fecha = "Fecha";
                public static final String f_festivo = "Festivo";
                public static final String f_servicio_nombre = "ServicioNombre";
                public static final String f_remitente = "Remitente";
                public static final String f_remitente_domicilio = "RemitenteDomicilio";
                public static final String f_remitente_postal = "RemitentePostal";
                public static final String f_remitente_poblacion = "RemitentePoblacion";
                public static final String f_remitente_telefono = "RemitenteTelefono";
                public static final String f_destinatario = "Destinatario";
                public static final String f_fija = "Fija";
                public static final String f_hora_desde_m = "HoraDesdeM";
                public static final String f_hora_hasta_m = "HoraHastaM";
                public static final String f_hora_desde_t = "HoraDesdeT";
                public static final String f_hora_hasta_t = "HoraHastaT";
                public static final String f_albaran = "Albaran";
                public static final String f_bultos = "Bultos";
                public static final String f_peso = "Peso";
                public static final String f_valija = "Valija";
                public static final String f_fecha_concertada = "FechaConcertada";
                public static final String f_cobrar = "Cobrar";
                public static final String f_latitud = "Latitud";
                public static final String f_longitud = "Longitud";
            }
            public static final String f_ok = "Ok";
            public static final String f_mensaje = "Mensaje";
            public static final String f_siguiente = "Siguiente";
            public static final String f_recogidas = "Recogidas";
        }
        /**
         * Ends in a digit absent from the method name recogidasCargar.
         */
        public static final String f_operation = "recogidasCargar1";
    }

    /**
     * Request strings correspond by name to recogidasRealizar's parameters, which appear in a
     * different order there, so match by name.
     */
    class RecogidasRealizar {
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_id = "Id";
            public static final String f_llamado = "Llamado";
            public static final String f_estado = "Estado";
            public static final String f_telefono = "Telefono";
            public static final String f_red = "Red";
            public static final String f_numero = "Numero";
            public static final String f_pod = "Pod";
            public static final String f_pod_tipo = "PodTipo";
            public static final String f_observaciones = "Observaciones";
            public static final String f_fecha_concertada = "FechaConcertada";
            public static final String f_localizacion_hora = "LocalizacionHora";
            public static final String f_localizacion_proveedor = "LocalizacionProveedor";
            public static final String f_fecha = "Fecha";
            public static final String f_hora = "Hora";
            public static final String f_guid = "Guid";
            public static final String f_latitud = "Latitud";
            public static final String f_longitud = "Longitud";
            public static final String f_precision = "Precision";
            public static final String f_horario_concertado_inicio = "HorarioConcertadoInicio";
            public static final String f_horario_concertado_fin = "HorarioConcertadoFin";
            public static final String f_comentario = "Comentario";
            public static final String f_concertado = "Concertado";
            public static final String f_resuelto = "Resuelto";
            public static final String f_contactado = "Contactado";
            public static final String f_llamada_segundos = "LlamadaSegundos";
            public static final String f_bultos = "Bultos";
        }
        public static class Response {
            public static final String f_ok = "Ok";
            public static final String f_siguiente = "Siguiente";
        }
        /**
         * Ends in a digit absent from the method name recogidasRealizar.
         */
        public static final String f_operation = "recogidasRealizar1";
    }

    /**
     * Unlike the other groups, the item class Punto sits directly under Ubicacion rather than
     * inside Request, so it is referenced as Ubicacion.Punto.
     */
    class Ubicacion {
        /**
         * Strings for one entry of the List of Record passed as puntos to ubicacion; the list
         * itself is named by Request.f_puntos.
         */
        public static class Punto {
            public static final String f_id = "Id";
            public static final String f_latitud = "Latitud";
            public static final String f_longitud = "Longitud";
            public static final String f_precision = "Precision";
            public static final String f_fecha = "Fecha";
            public static final String f_proveedor = "Proveedor";
            public static final String f_hora = "Hora";
        }
        public static class Request {
            public static final String f_centro = "Centro";
            public static final String f_conductor = "Conductor";
            public static final String f_guid = "Guid";
            public static final String f_puntos = "Puntos";
        }
        public static class Response {
            public static final String f_cuantos = "Cuantos";
            public static final String f_siguiente = "Siguiente";
        }
        /**
         * Ends in a digit absent from the method name ubicacion.
         */
        public static final String f_operation = "ubicacion1";
    }

    /**
     * Returns a List rather than a single Record. Like every method here it declares throws
     * Throwable, so callers must catch or redeclare Throwable, which the compiler treats as
     * covering Errors as well as Exceptions.
     */
    List<Record> acciones(String centro, String conductor, int hora, int version_code) throws Throwable;

    /**
     * The adjacent String parameters guid and fecha can be swapped without a compile error, so
     * pass them in the declared order.
     */
    Record entregasCargar(String centro, String conductor, int hora, String guid, String fecha, int version_code) throws Throwable;

    /**
     * Takes a long run of parameters, many adjacent Strings (direccion through pod_tipo are ten in
     * a row), so a swapped argument still compiles. Boxed parameters such as llamada_segundos,
     * latitud, longitud and precision accept null, while primitives such as llamado, estado and
     * hora always carry a value.
     */
    Record entregasRealizar(int id, String centro, Integer llamada_segundos, String conductor, String telefono, String motivo, Integer llamada_conversacion_segundos, String observaciones, boolean llamado, String fecha_concertada, int estado, boolean concertado, boolean resuelto, String fecha, String guid, String localizacion_hora, Double latitud, Double longitud, Double precision, List<Record> entregas, String localizacion_proveedor, String comentario, boolean contactado, String direccion, String postal, String poblacion, String horario_concertado_inicio, String horario_concertado_fin, String horario_inicio, String horario_fin, String horario_opcion, String pod, String pod_tipo, int hora) throws Throwable;

    /**
     * Readings are passed as plain Strings, not Records, matching the absence of an item class in
     * Lecturas.
     */
    Record lecturas(String centro, int hora, String conductor, List<String> lecturas, int lector_tipo, String lector_codigo, String guid) throws Throwable;

    /**
     * Every parameter except localizacion_acepta, version_code and sdk_version is a String, so
     * most positional mix-ups here compile silently.
     */
    Record login(String id, String pin, String guid, String terminal, String version, String so, String telefono, int localizacion_acepta, int version_code, String bdd_version, int sdk_version, String device_name, String google_play_services, String scanner_tipo, String acciones_fecha_actualizacion) throws Throwable;

    /**
     * Takes hora as a String, unlike the int or Integer hora of the other methods, and pairs with
     * the short lowercase keys in Logout.Request.
     */
    Record logout(String centro, String fecha, String conductor, String guid, String hora, int localizacion_acepta) throws Throwable;

    /**
     * Here estado is a String, whereas entregasRealizar, recogidasAceptar and recogidasRealizar
     * take estado as int.
     */
    Record mensajes(int id, String centro, String estado, int hora, String conductor, String guid, int tipo, int mensaje_id) throws Throwable;

    /**
     * Takes fewer parameters than the other methods; its Request class lists the strings for this
     * call.
     */
    Record mensajesBuscar(String centro, int hora, String guid) throws Throwable;

    /**
     * The boolean ok parameter corresponds to MsgCheck.Request.f_ok, not to the f_ok of the
     * response.
     */
    Record msgCheck(String conductor, String guid, int id, boolean ok) throws Throwable;

    /**
     * The parameters carry a leading underscore; new is a reserved word in Java, so _new cannot
     * drop it, and _old follows the same form.
     */
    Record pinCambiar(String conductor, String _old, String _new) throws Throwable;

    /**
     * hora, bateria_nivel and version_code are adjacent ints, so swapping any two still compiles.
     */
    Record ping(String guid, String conductor, String gcm_key, String google_play_services, int hora, int bateria_nivel, int version_code) throws Throwable;

    /**
     * Takes postal as int and returns a List of Record whose entries use the
     * Postal.Response.Poblacion strings.
     */
    List<Record> postal(String centro, int postal, String conductor, String guid) throws Throwable;

    /**
     * hora is a boxed Integer here, so null is accepted; latitud, longitud and precision are boxed
     * Doubles as well.
     */
    Record recogidasAceptar(int id, String red, int numero, String centro, String conductor, int estado, String fecha, Integer hora, String guid, Double latitud, Double longitud, Double precision, String localizacion_hora, String localizacion_proveedor, String pod, String pod_tipo) throws Throwable;

    /**
     * aceptar is a boxed Boolean and so may be passed null, unlike a primitive boolean.
     */
    Record recogidasCargar(String centro, String conductor, int hora, String fecha, Boolean aceptar, String guid, int version_code) throws Throwable;

    /**
     * concertado, resuelto and contactado are boxed Booleans that accept null, while llamado is a
     * primitive boolean. llamada_segundos and bultos are boxed Integers; hora, estado, id and
     * numero are primitive ints.
     */
    Record recogidasRealizar(int id, String red, int numero, String centro, String conductor, int estado, String fecha, String telefono, Integer llamada_segundos, String observaciones, Boolean concertado, String fecha_concertada, int hora, Boolean resuelto, Boolean contactado, String guid, String horario_concertado_inicio, String horario_concertado_fin, Double latitud, Double longitud, Double precision, String localizacion_hora, String localizacion_proveedor, boolean llamado, String comentario, String pod, String pod_tipo, Integer bultos) throws Throwable;

    /**
     * puntos entries use the Ubicacion.Punto strings.
     */
    Record ubicacion(String centro, int hora, String conductor, List<Record> puntos) throws Throwable;
}

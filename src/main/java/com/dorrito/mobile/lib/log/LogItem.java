/*
 * Records one log entry: its level, process name, accumulated text, optional SQL and record count,
 * and timestamps in milliseconds from FechaSeg. The id and start time are fixed at construction.
 * add_texto and add_texto_with_time append lines, end_time stamps the end once, and getMillis and
 * getMillis_last derive durations. toString renders the values as key=value text, and the two
 * persist methods render them as parameters with a sequence suffix. All three skip null values and
 * fall back to User.last_lolo_id when lolo_id is unset.
 */
package com.dorrito.mobile.lib.log;

import com.dorrito.mobile.lib.FechaSeg;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.permisos.User;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogItem implements Serializable {
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		_toString(sb, "nivel", nivel);
		_toString(sb, "proceso", proceso);
		_toString(sb, "sql", sql);
		_toString(sb, "texto", texto);
		if (fecha_ini != null) _toString(sb, "fecha_ini", Util.toString(fecha_ini));
		if (fecha_fin != null) _toString(sb, "fecha_fin", fecha_fin.toString());
		if (time1 != null) _toString(sb, "time1", time1.toString());
		if (time2 != null) _toString(sb, "time2", time2.toString());
		if (registros != null) _toString(sb, "registros", registros.toString());
		// Without its own lolo_id, the entry takes the shared static User.last_lolo_id, so the
		// output reflects that value at the moment of the call.
		if (lolo_id != null) _toString(sb, "lolo_id", lolo_id.toString());
		else if (User.last_lolo_id != null) _toString(sb, "lolo_id", User.last_lolo_id.toString());
		return sb.toString();
	}

	private static final long serialVersionUID = -1749534136370650164L;
	/**
	 * Assigned from Logs.getNextId() on every construction, including the no-argument one;
	 * setLog_id can overwrite it.
	 */
	private int log_id = Logs.getNextId(); // identificador del registro de log
	private int nivel; // nivel de log
	private String proceso; // nombre del proceso
	private String texto; // texto del programa
	private Long fecha_ini = (new FechaSeg()).getTime(); // fecha inicio
	private Long fecha_fin; // fecha final
	private Long time1;
	private Long time2;
	/**
	 * last_fecha_old and last_fecha hold the previous and latest stamps written by
	 * add_texto_with_time, and both stay null until its first call.
	 */
	private Long last_fecha_old; // última fecha anterior
	private Long last_fecha; // última fecha
	private String sql; // consulta ejecutada
	private Integer registros; // número de registros
	private Integer lolo_id;
	
	public LogItem() {
	}
	
	public LogItem(int nivel, String proceso, String texto, Integer lolo_id) {
		this.nivel = nivel;
		this.proceso = proceso;
		// An empty text leaves texto null, so it is left out of the toString and persist output.
		if (Util.isNotEmpty(texto))
			this.texto = texto;
		this.lolo_id = lolo_id;
	}
	public int getLog_id() {
		return log_id;
	}
	public int getNivel() {
		return nivel;
	}
	public String getProceso() {
		return proceso;
	}
	public String getTexto() {
		return texto;
	}
	public String getSql() {
		return sql;
	}
	public Long getFecha_ini() {
		return fecha_ini;
	}
	public Long getFecha_fin() {
		return fecha_fin;
	}
	public Long getLast_fecha_old() {
		return last_fecha_old;
	}
	public Long getLast_fecha() {
		return last_fecha;
	}
	public Long getTime1() {
		return time1;
	}
	public Long getTime2() {
		return time2;
	}
	public Integer getRegistros() {
		return registros;
	}
	public Integer getLolo_id() {
		return lolo_id;
	}
	public String getTextoString() {
		return getTexto();
	}
	public void setLog_id(int valor) {
		this.log_id = valor;
	}
	public void setNivel(int valor) {
		this.nivel = valor;
	}
	public void setProceso(String valor) {
		this.proceso = valor;
	}
	public void setTexto(String valor) {
		this.texto = valor;
	}
	public void setSql(String valor) {
		this.sql = valor;
	}
	public void setFecha_ini(Long valor) {
		this.fecha_ini = valor;
	}
	public void setFecha_fin(Long valor) {
		this.fecha_fin = valor;
	}
	public void setTime1(long valor) {
		// Zero is treated as absent and stored as null, so it is dropped from the output; setTime2
		// and setRegistros do the same.
		this.time1 = (valor == 0) ? null : new Long(valor);
	}
	public void setTime2(long valor) {
		this.time2 = (valor == 0) ? null : new Long(valor);
	}
	public void setRegistros(int valor) {
		this.registros = (valor == 0) ? null : new Integer(valor);
	}
	public void setLolo_id(Integer valor) {
		this.lolo_id = valor;
	}
	/**
	 * Pone hora final si no existe fin la pone
	 */
	public void end_time () {
		// Only the first call stamps the end; later calls keep the original fecha_fin.
		if (fecha_fin == null) fecha_fin = (new FechaSeg()).getTime();
	}
	/**
	 * Concatena texto al anterior
	 * @param texto texto
	 */
	public void add_texto (String texto) {
		// Null or empty input is ignored; otherwise a newline separates the new text from any
		// existing text, so "a" then "b" gives "a", a newline, then "b".
		if (!Util.isEmpty(texto)) {
			if (this.texto!= null) 
				this.texto+="\n";
			if (this.texto == null)
				this.texto = "";
			this.texto+=texto;
		}
	}
	/**
	 * Concatena texto al anterior con tiempos
	 * @param texto texto a concatenar
	 */
	public void add_texto_with_time (String texto) {
		if (!Util.isEmpty(texto)) {
			if (this.texto!= null) 
				this.texto+="\n";
			if (this.texto == null)
				this.texto = "";
			// The latest stamp moves to old, with fecha_ini used on the first call; then the
			// current time is stamped and the gap is put in front of the text. For example, with
			// fecha_ini 1000 and calls at 1250 and 1400, the prefixes are 250 and 150.
			last_fecha_old = last_fecha;
			if (last_fecha_old == null) last_fecha_old = fecha_ini;
			last_fecha = (new FechaSeg()).getTime();
			this.texto+= getMillis_last()+ " " + texto;
		}
	}
	/**
	 * Devuelve los milisegundos desde el inicio hasta el final, o hasta ahora si no hay final
	 * @return 
	 * milisegundos
	 */
	public long getMillis () {
		// Without fecha_fin the duration runs to the current time, so repeated calls grow until
		// end_time is called.
		return ((getFecha_fin() == null) ? (new FechaSeg()).getTime() : getFecha_fin()) - getFecha_ini();
	}

	/**
	 * Devuelve los milisegundos desde el último texto
	 * @return 
	 * milisegundos
	 */
	public long getMillis_last () {
		// Needs last_fecha set by add_texto_with_time first; a null last_fecha throws
		// NullPointerException when unboxed.
		return getLast_fecha() - ((getLast_fecha_old() == null) ? getFecha_ini() : getLast_fecha_old());
	}
	
	// Métodos para la persistencia
	private static void persist_add(StringBuffer sb, String prop, Object valor, int secuencia) {
		if (valor != null) {
			// For example, prop nivel, value 2 and sequence 3 append &nivel_3=2.
			sb.append("&").append(prop).append("_").append(secuencia).append("=").append(valor);
		}
	}
	private static void _toString(StringBuffer sb, String prop, Object valor) {
		if (valor != null) {
			if (sb.length() > 0) 
				sb.append(" ");
			sb.append(prop).append("=").append(valor);
		}
	}
	private static void persist_add(List<NameValuePair> sb, String prop, Object valor, int secuencia) {
		if (valor != null) {
			sb.add(new BasicNameValuePair(prop+"_"+secuencia, Util.toString(valor)));
		}
	}
	/**
	 * nivel is always written because an int is never null, while fecha_ini and fecha_fin are
	 * wrapped in FechaSeg before Util.toString.
	 */
	public void persist(StringBuffer sb, int secuencia) {
		persist_add(sb, "nivel", nivel, secuencia);
		persist_add(sb, "proceso", proceso, secuencia);
		persist_add(sb, "texto", texto, secuencia);
		persist_add(sb, "sql", sql, secuencia);
		persist_add(sb, "fecha_ini", Util.toString(new FechaSeg(fecha_ini)), secuencia);
		if (fecha_fin != null) persist_add(sb, "fecha_fin", Util.toString(new FechaSeg(fecha_fin)), secuencia);
		if (time1 != null) persist_add(sb, "time1", time1.toString(), secuencia);
		if (time2 != null) persist_add(sb, "time2", time2.toString(), secuencia);
		if (registros != null) persist_add(sb, "registros", registros, secuencia);
		if (lolo_id != null) persist_add(sb, "lolo_id", lolo_id.toString(), secuencia);
		else if (User.last_lolo_id != null) persist_add(sb, "lolo_id", User.last_lolo_id.toString(), secuencia);
	}

	/**
	 * Unlike the StringBuffer form, this one passes fecha_ini straight to Util.toString and writes
	 * fecha_fin as its raw millisecond number.
	 */
	public void persist(List<NameValuePair> sb, int secuencia) {
		persist_add(sb, "nivel", nivel, secuencia);
		persist_add(sb, "proceso", proceso, secuencia);
		persist_add(sb, "sql", sql, secuencia);
		persist_add(sb, "texto", texto, secuencia);
		persist_add(sb, "fecha_ini", Util.toString(fecha_ini), secuencia);
		if (fecha_fin != null) persist_add(sb, "fecha_fin", fecha_fin.toString(), secuencia);
		if (time1 != null) persist_add(sb, "time1", time1.toString(), secuencia);
		if (time2 != null) persist_add(sb, "time2", time2.toString(), secuencia);
		if (registros != null) persist_add(sb, "registros", registros.toString(), secuencia);
		if (lolo_id != null) persist_add(sb, "lolo_id", lolo_id.toString(), secuencia);
		else if (User.last_lolo_id != null) persist_add(sb, "lolo_id", User.last_lolo_id.toString(), secuencia);
	}

}

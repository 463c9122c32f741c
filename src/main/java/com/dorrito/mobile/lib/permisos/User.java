/*
 * Holds a user's code, login, display name and list of Permiso entries, and answers permission
 * lookups by application alias and level alias. getPermiso is the shared lookup behind the three
 * typed accessors, which differ only in what they return when nothing matches. Lookups scan the
 * list in order, and any failure during a scan is turned into a null result instead of an
 * exception. Static helpers for emptiness checks, string and integer conversion, and logging sit
 * alongside the instance data.
 */
package com.dorrito.mobile.lib.permisos;

import com.dorrito.mobile.lib.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class User {
	
	/**
	 * Static, so one value is shared by every User, unlike the per-instance lolo_id.
	 */
	public static Integer last_lolo_id;
	
	protected static String prefijo_log = "[SEG]";
	
	private int		user_codigo;
	private String	usuario;
	private String	nombre;
	/**
	 * Starts as an empty list, so a new User answers lookups without a prior setPermisos. The
	 * lookups also guard against null in case setPermisos(null) is called.
	 */
	private List<Permiso> permisos = new ArrayList<Permiso>();
	private Integer lolo_id;
	

	/**
	 * @return the user_codigo
	 */
	public int getUser_codigo() {
		return user_codigo;
	}
	
	/**
	 * @return the usuario
	 */
	public String getUsuario() {
		return usuario;
	}
	
	/**
	 * @return the nombre
	 */
	public String getNombre() {
		return nombre;
	}
	
	/**
	 * @return the permisos
	 */
	public List<Permiso> getPermisos() {
		// Returns the live list rather than a copy, so a caller that edits it changes what later
		// lookups see.
		return permisos;
	}
	
	/**
	 * @return the lolo_id
	 */
	public Integer getLolo_id() {
		return lolo_id;
	}
	
	/**
	 * @param pUser_codigo the user_codigo to set
	 */
	public void setUser_codigo(int pUser_codigo) {
		user_codigo = pUser_codigo;
	}
	
	/**
	 * @param pUsuario the usuario to set
	 */
	public void setUsuario(String pUsuario) {
		usuario = pUsuario;
	}
	
	/**
	 * @param pNombre the nombre to set
	 */
	public void setNombre(String pNombre) {
		nombre = pNombre;
	}
	
	/**
	 * @param pPermisos the permisos to set
	 */
	public void setPermisos(List<Permiso> pPermisos) {
		permisos = pPermisos;
	}
	
	/**
	 * @param pLolo_id the lolo_id to set
	 */
	public void setLolo_id(Integer pLolo_id) {
		lolo_id = pLolo_id;
	}
	
	/**
	 * Builds a new list of the entries whose app alias equals pApp_alias exactly and
	 * case-sensitively. Entries with a null alias are skipped, and a null pApp_alias matches
	 * nothing. On any Throwable the method returns null instead of a partial list, so callers must
	 * handle both null and empty.
	 */
	public List<Permiso> getPermisosForApp(String pApp_alias) {
		List<Permiso> lLista;
		try {
			lLista = new ArrayList<Permiso>();
			if (getPermisos() != null) {
				for (Permiso lPermi : getPermisos()) {
					if ((lPermi.getApp_alias() != null) && (lPermi.getApp_alias().equals(pApp_alias)))
						lLista.add(lPermi);
				}
			}
		} catch (Throwable t) {
			lLista = null;
		}
		return lLista;
	}
	
	/**
	 * No match gives false. A match defers to Permiso.getAsBoolean, so only access "A" gives true.
	 */
	public boolean getPermisoAsBoolean(String pApp_alias, String pNivel_alias) {
		Permiso lPermi = getPermiso(pApp_alias, pNivel_alias);
		return (lPermi == null)?false:lPermi.getAsBoolean();
	}
	
	public String getPermisoAsString(String pApp_alias, String pNivel_alias) {
		Permiso lPermi = getPermiso(pApp_alias, pNivel_alias);
		// A missing entry gives "", but a matched entry whose acceso is null still returns null.
		return (lPermi == null)?"":lPermi.getAcceso();
	}
	
	public String getPermiso2AsString(String pApp_alias, String pNivel_alias) {
		Permiso lPermi = getPermiso(pApp_alias, pNivel_alias);
		// Unlike getPermisoAsString, a missing entry gives null here, not "".
		return (lPermi == null)?null:lPermi.getAcceso2();
	}
	
	// Busca por aplicacion y nivel; sin aplicacion, basta con el nivel
	public Permiso getPermiso(String pApp_alias, String pNivel_alias) {
		Permiso lResultado;
		try {
			lResultado = null;
			if (getPermisos() != null) {
				for (Permiso lPermi : getPermisos()) {
					// && binds tighter than ||: the first branch needs both aliases non-null and
					// equal. The second branch matches on level alone when the app alias is empty,
					// skipping entries whose level alias is null.
					// The first match wins.
					if (((lPermi.getApp_alias() != null) && (lPermi.getNivel_alias() != null)) &&
						((lPermi.getApp_alias().equals(pApp_alias)) && (lPermi.getNivel_alias().equals(pNivel_alias))) ||
						(Util.isEmpty(pApp_alias) && (lPermi.getNivel_alias() != null) && lPermi.getNivel_alias().equals(pNivel_alias))) {
						lResultado = lPermi;
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any exception during the scan gives null, the same result as no match, for example a
			// ConcurrentModificationException if the list is changed while it is being iterated.
			lResultado = null;
		}
		return lResultado;
	}
	
	@Override
	public String toString() {
		StringBuilder lSalida;
		
		lSalida = new StringBuilder();
		lSalida.append("user_codigo=").append(user_codigo);
		lSalida.append(" usuario=").append(usuario);
		lSalida.append(" nombre=").append(nombre);
		lSalida.append("\n permisos=[");
		if (permisos != null) {
			for (Permiso permi : permisos) 
				lSalida.append("\n  ").append(toString(permi));
		}
		lSalida.append("]");
		
		return lSalida.toString();
	}
	

	/**
	 * Null counts as empty. A String is empty when it is null or "". Object arrays, collections
	 * and string builders are empty at length or size 0. Any other object, including primitive
	 * arrays such as int[], is not empty. Whitespace is not trimmed, so isEmpty(" ") is false,
	 * while isEmpty(new String[0]) is true.
	 */
	protected static boolean isEmpty(Object pValor) {
		boolean lResultado = true;
		
		if (pValor != null) {
			if (pValor instanceof String) 
				lResultado = isEmptyString((String)pValor);
			else 
				if (pValor instanceof Object[]) 
					lResultado = (((Object[])pValor).length == 0);
				else 
					if (pValor instanceof Collection) 
						lResultado = (((Collection<?>)pValor).size() == 0);
					else 
						if (pValor instanceof StringBuffer) 
							lResultado = (((StringBuffer)pValor).length() == 0);
						else 
							if (pValor instanceof StringBuilder) 
								lResultado = (((StringBuilder)pValor).length() == 0);
							else 
								lResultado = false;
		}
		return lResultado;
	}

	protected static boolean isEmptyString(String pValor) {
		return ((pValor == null) || ("".equals(pValor)));
	}
	

	protected static boolean isNotEmpty(Object pValor) {
		return ! isEmpty(pValor);
	}
	
	/**
	 * Compares without regard to case, so getBoolean("si", "SI") is true. A null pValorTrue gives
	 * false, and so does a null pValor, because equalsIgnoreCase(null) is false.
	 */
	protected static boolean getBoolean(String pValor, String pValorTrue) {
		boolean lResultado = false;
		
		if (pValorTrue != null) 
			lResultado = pValorTrue.equalsIgnoreCase(pValor);

		return (lResultado);
	}
	

	/**
	 * Empty StringBuffer and StringBuilder values become null rather than "", while an empty
	 * String is returned unchanged. A byte[] is decoded with the platform default charset, and any
	 * other object uses its own toString.
	 */
	protected static String toString(Object obj) {
		String lResultado = null;

		if (obj != null) {
			if (obj instanceof String) 
				lResultado = (String)obj;
			else 
				if (obj instanceof StringBuffer) {
					StringBuffer lSB = (StringBuffer)obj;
					if (lSB.length() != 0) 
						lResultado = lSB.toString();
				}
				else 
					if (obj instanceof StringBuilder) {
						StringBuilder lSB = (StringBuilder)obj;
						if (lSB.length() != 0) 
							lResultado = lSB.toString();
					}
					else 
						if (obj instanceof byte[])
							lResultado = new String((byte[])obj);
						else
							lResultado = obj.toString();
		} 
	
		return lResultado;
	}
	
	/**
	 * Integer is returned as is. BigDecimal goes through intValue, which drops the fraction, so
	 * 12.9 gives 12. Any other value is trimmed and parsed, so " 42 " gives 42 and "4.2" gives
	 * null.
	 */
	protected static Integer toInteger(Object pValor) {
		Integer lResultado;
		String	lValor;

		if (pValor == null) 
			lResultado = null;
		else 
			if (pValor instanceof Integer) 
				lResultado = (Integer)pValor;
			else 
				if (pValor instanceof BigDecimal) {
					BigDecimal lValorBD = (BigDecimal)pValor;
					lResultado = lValorBD.intValue();
				}
				else {
					lValor = pValor.toString().trim();
					lResultado = isValidInteger(lValor)?getInteger(lValor):null;
			}

		return lResultado;
	}
	
	protected static void setLog(String pTexto) {
		// Every message goes out under the fixed tag "route".
		Util.Log_i("route", pTexto);
	}

	/**
	 * Accepts what Integer.parseInt accepts, including a leading sign. There is no trimming, so "
	 * 7" is false. Values outside the int range, such as "2147483648", are false.
	 */
	public static boolean isValidInteger(String pCadena) {
		boolean valido = false;
		
		if (! isEmptyString(pCadena)) {
			try {
				Integer.parseInt(pCadena);
				valido = true;
			} catch (NumberFormatException e) {
				valido = false;
			}
		}
		return (valido);
	}


	public static Integer getInteger(String pCadena) {
		// Validates first, so bad input gives null instead of a NumberFormatException.
		return (isValidInteger(pCadena)?Integer.valueOf(pCadena):null);
	}
	
	
}

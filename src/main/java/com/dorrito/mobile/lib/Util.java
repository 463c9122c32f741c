/*
 * Static helpers grouped around a few data paths. json2record turns org.json objects into nested
 * Record and List values. Object2JSON and Object2JSON_props go the other way: they write Numbers,
 * Maps, Records, ContentValues, Collections and arrays back to JSON text by hand, and quote any
 * other value through toString and String2JSON. The list helpers (filterlist, filterlistByProps,
 * findobject, create_distinct_prop and others) read each element's property through
 * beanPropertyValueObject and compare its text form with the wanted value. Other helpers parse and
 * validate numbers, dates, e-mail text and yes/no words, spell numbers as Spanish words from
 * static word tables, format numbers through one shared DecimalFormat, and wrap Android logging,
 * view and package-manager calls.
 */
package com.dorrito.mobile.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds no per-instance state; the only shared state is the
 * formatter and the word tables below.
 */
public class Util {

    /**
     * Local part of letters, digits, '_', '.' or '-', then one or more domain labels each followed
     * by a dot, then a last label of at least two characters; text with no dot after the @, or
     * with a one-character last label, fails.
     */
    public static final String EMAIL_PATTERN =	"^([a-zA-Z0-9_.-])+@([a-zA-Z0-9-]+\\.)+[a-zA-Z0-9-]{2,}$";
    
    /**
     * Compiled once and reused by isValidEmail.
     */
    public static final Pattern PatronEMAIL =
            Pattern.compile(EMAIL_PATTERN);

    /**
     * Shared by every FormatNumber overload: at least one integer digit, exactly two decimals, and
     * grouping every three digits. Separators come from the default locale, so 1234.5 prints
     * 1,234.50 with English symbols and 1.234,50 with Spanish ones.
     */
    public static DecimalFormat formatoDosDecimales = new DecimalFormat("#,##0.00");
    
    /**
     * Walks the keys recursively: nested objects become Records, arrays become Lists through
     * jsonArray2List, and strings, numbers and booleans are stored as org.json returns them.
     */
    public static Record json2record(JSONObject pObject) throws JSONException {
    	Record lResult = null;
	    lResult = new Record();
	    Iterator<String> lKeys = pObject.keys();
	    while(lKeys.hasNext()) {
	    	String lKey = lKeys.next();
	    	Object lValue =pObject.get(lKey);
	    	
	    	if (lValue instanceof JSONObject) {
	    		Record r = json2record((JSONObject) lValue);
	    		lResult.put(lKey, r);
	    		continue;
	    		
	    	}
	    	if (lValue instanceof JSONArray) {
	    		List<Object> lResultList = jsonArray2List((JSONArray) lValue);
	    		lResult.put(lKey, lResultList);
	    		continue;
    		}
	    	if (JSONObject.NULL.equals(lValue)) {
	    		// JSON nulls are stored as Java null
	    		lResult.put(lKey, null);
	    		continue;
	    	}
	    	lResult.put(lKey, lValue);
	    }
    	return lResult;	    	
    }
    /**
     * Keeps element order and converts nested objects and arrays recursively. JSONObject.NULL
     * elements are added unchanged here, whereas json2record turns a NULL value into null.
     */
    private static List<Object> jsonArray2List(JSONArray pArray) throws JSONException {
    	List<Object> lResult = new ArrayList<Object>();
    	int lLongitud = pArray.length();
    	for (int i = 0; i < lLongitud; i++) {
    		Object lArrayItem =pArray.get(i);
    		if (lArrayItem instanceof JSONObject) {
    			Record lRecord = json2record((JSONObject) lArrayItem);
    			lResult.add(lRecord);
    			continue;
    		}
    		if (lArrayItem instanceof JSONArray) {
    			List<Object> lArray = jsonArray2List((JSONArray) lArrayItem);
    			lResult.add(lArray);
    			continue;
    		}
    		lResult.add(lArrayItem);
		}
    	return lResult;
    }	   
    /**
     * Puts pGlue between items, not before the first or after the last: (",", [a,b,c]) gives
     * "a,b,c". An empty list gives "" and a null item is appended as the text null.
     */
    public static String implode(String pGlue, List<String> pList) {
    	StringBuilder builder = new StringBuilder();
    	Boolean lPrimera=true;
    	for (String lItem : pList) {
    		 if (lPrimera)
    			 lPrimera=false;
    		 else
    			 builder.append(pGlue);
    		 builder.append(lItem);
    	}
    	return builder.toString();
    }
    
	public static boolean getBoolean(String valor, String valorTrue){
		return getBoolean(valor, valorTrue, false);
	}
	
	/**
	 * True only when valorTrue is non-null and equals valor, so a null valorTrue gives false even
	 * if valor is also null. getBoolean("YES", "yes", true) is true; with ignoreCase false it is
	 * false.
	 */
	public static boolean getBoolean(String valor, String valorTrue, boolean ignoreCase){
		boolean resultado= false;
		if (valorTrue!=null){
			if (ignoreCase){
				resultado = valorTrue.equalsIgnoreCase(valor);
			}else{
				resultado = valorTrue.equals(valor);
			}
		}
		return resultado;
	}

	/**
	 * Unlike getBoolean, two nulls count as equal here. One null gives false; otherwise the
	 * comparison is case-sensitive.
	 */
	public static boolean getEquals(String valor1, String valor2){
		if (valor1==null && valor2== null){
			return true;
		} else {
			if (valor1!=null && valor2!= null){
				return getBoolean(valor1, valor2);
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Returns null instead of throwing for text that isValidInteger rejects.
	 */
	public static Integer getInteger(String valor){
		if (isValidInteger(valor))
			return Integer.valueOf(valor);
		else 
			return null;
	}
	
	/**
	 * Valid means Integer.parseInt accepts the text: an optional sign and decimal digits within
	 * int range. "-12" passes, while " 12", "1.0" and "2147483648" fail; null and "" are rejected
	 * before parsing.
	 */
	public static boolean isValidInteger(String valor) {
		boolean _valor = false;
		if (!isEmptyString(valor)){
			try{
				@SuppressWarnings("unused")
				int _entero = Integer.parseInt(valor);
				_valor = true;
			} catch (NumberFormatException e) {
				_valor = false;
			}
		}
		return _valor;
	}			

	public static boolean isValidInteger(Integer valor) {
		boolean _valor = false;
		if (valor!=null){
			_valor = true;
		}
		return _valor;
	}			
	
	/**
	 * matches() requires the whole string to fit EMAIL_PATTERN, not just part of it.
	 */
	public static boolean isValidEmail(String email) {
		boolean _valor = false;
		
		if (isEmptyString(email)){
			_valor = false;
		} else {					
			Matcher matcher = PatronEMAIL.matcher(email);
			_valor = matcher.matches();
		}
		return _valor;
	}		

	/**
	 * Returns 0 for null, empty or non-integer text, so a real 0 and a failed parse look the same
	 * to the caller.
	 */
	public static int String2int0(String valor){
        int llvalor = 0;
        if (isValidInteger(valor)){
            llvalor= Integer.parseInt(valor);
        }
        return llvalor;
	}
	
	/**
	 * Null and "" come back unchanged; otherwise only the first character is lower-cased: "Nombre"
	 * gives "nombre".
	 */
	public static String String2FirstLetterLower(String valor) {
		if (!isEmpty(valor)){
			return valor.substring(0, 1).toLowerCase() +valor.substring(1);
		} else {
			return valor;
		}
	}	
	
	/**
	 * Keeps the digits in order and drops everything else: "(+34) 600-12" gives "3460012".
	 * Character.isDigit also accepts digits from other scripts, and null gives null.
	 */
	public static String String2OnlyNumber(String cadena) {
		if (cadena!=null){
			StringBuffer resultado = new StringBuffer();
			for (int i = 0; i < cadena.length(); i++) {
				char digito = cadena.charAt(i);
				if (Character.isDigit(digito)) {
					resultado.append(digito);
				}
			}
			return resultado.toString();
		} else {		
			return null;
		}		
	}

	/**
	 * Null or "" gives defaultValue, but non-empty text that is not an integer goes through
	 * String2int0 and gives 0. getInt("abc", 5) returns 0, while getInt("", 5) returns 5.
	 */
	public static int getInt(String valor, int defaultValue){
	    return !isEmptyString(valor) ? String2int0(valor) : defaultValue;
	}

	public static int getInt(Integer valor){
	    return valor==null ? 0 : valor.intValue();
	}

	public static Float getFloat(String valor){
		if (isValidFloat(valor))
			return Float.valueOf(valor);
		else 
			return null;
	}
	
	/**
	 * Any parse failure, including a null valor, leaves defaultValue. Double.parseDouble also
	 * accepts surrounding whitespace and exponent forms such as "1e3".
	 */
	public static double getDouble(String valor, double defaultValue){
		double resultado = defaultValue;
		try {
			resultado = Double.parseDouble(valor);
		} catch (Exception e) {
		}
	    return resultado;
	}	

	/**
	 * Same rule as isValidInteger but with Float.parseFloat, so decimals and exponents such as
	 * "2.5" or "1e3" pass.
	 */
	public static boolean isValidFloat(String valor) {
		boolean _valor = false;
		if (!isEmptyString(valor)){
			try{
				@SuppressWarnings("unused")
				Float _float = Float.parseFloat(valor);
				_valor = true;
			} catch (NumberFormatException e) {
				_valor = false;
			}
		}
		return _valor;
	}	
	
	/**
	 * Expects day, month and year in that order. "25/12/2020", "25-12-2020" and "25.12.2020" all
	 * give midnight of 25 December 2020 in the default time zone. Fewer than three parts, or
	 * non-numeric parts, throw instead of returning null, and isValidDate catches that. The
	 * calendar is lenient by default, so "32/01/2020" rolls over to 1 February.
	 */
	public static Date getDate(String fecha){
		Date dfecha=null;
		
		if (fecha!=null && !"".equals(fecha)){
			// day, month and year separated by '.', '/' or '-'
			String[] fecha1 = (fecha.split("[./-]")); 
			
			GregorianCalendar gc = new GregorianCalendar();				
			// Calendar months count from zero, hence the -1. The time fields are zeroed here and
			// the milliseconds on the next line; otherwise the new calendar keeps them from the
			// current time.
			gc.set(Integer.parseInt(fecha1[2]), Integer.parseInt(fecha1[1])-1, Integer.parseInt(fecha1[0]), 0 , 0 , 0);  
			gc.set(GregorianCalendar.MILLISECOND, 0);
			dfecha= gc.getTime();
		}
		
		return dfecha;
	}
	
	/**
	 * Tries three patterns from most to least detailed and returns null when none fits.
	 */
	public static Date getDateTime(String fecha){
		Date dfecha=null;
		
		if (fecha!=null && !"".equals(fecha)){
			SimpleDateFormat formato=new SimpleDateFormat();
			// The longest pattern has to come first. parseObject ignores text after a successful
			// match, so trying "dd/MM/yyyy" first would accept "01/02/2020 10:30" and drop the
			// time.
			formato.applyPattern("dd/MM/yyyy HH:mm:ss");
			try{
				dfecha= (Date)formato.parseObject(fecha);
			}catch(Exception e){
			   try{
	
				   formato.applyPattern("dd/MM/yyyy HH:mm"); 
				   
				   dfecha=(Date)formato.parseObject(fecha);
			   } catch (Exception e1){
				   try{
					   formato.applyPattern("dd/MM/yyyy"); 
					   dfecha=(Date)formato.parseObject(fecha);
				   } catch (Exception e2){
					   dfecha=null;
				   }
			   }
			}
		}
		
		return dfecha;
	}

	/**
	 * Valid means getDate did not throw. getDate returns non-null for any non-empty text it can
	 * split and parse, and leniency means "31/02/2020" still counts as valid.
	 */
	public static boolean isValidDate(String valor) {
		boolean _valor = false;
		if (valor!=null && !"".equals(valor)){
			try{
				@SuppressWarnings("unused")
				Date m_date = getDate(valor);
				_valor = true;
			}catch (Exception e){
				_valor=false;
			}
		}
		return _valor;
	}		

	/**
	 * getDateTime catches its own parse errors and reports failure as null, so the null check
	 * decides the result here.
	 */
	public static boolean isValidDateTime(String valor) {
		boolean _valor = false;
		if (valor!=null && !"".equals(valor)){
			try{
				@SuppressWarnings("unused")
				Date m_date = getDateTime(valor);
				_valor = m_date != null;
			}catch (Exception e){
				_valor=false;
			}
		}
		return _valor;
	}	
	
	public static String getString(String valor) {
		return getString(valor, null);
	}
	
	/**
	 * Maps both null and "" to defaultValue; any other text, whitespace included, is returned
	 * unchanged.
	 */
	public static String getString(String valor, String defaultValue) {
		return valor== null || "".equals(valor) ? defaultValue : valor;
	}
	
	/**
	 * Emptiness depends on the type. Null, "", zero-length object arrays, collections and string
	 * buffers, Boolean false, Integer 0 and Double 0.0 count as empty; any other type, such as
	 * Long 0 or a Map with no entries, counts as non-empty.
	 */
	public static boolean isEmpty(Object valor) {
		boolean _valor = false;
		if (valor==null){
			_valor=true;
		}else{
			if (valor instanceof String){
				_valor = isEmptyString((String)valor); 
			}else{
				if (valor instanceof Object[]){
					_valor = ((Object[])valor).length==0;
				}else{
					if (valor instanceof java.util.Collection<?>){
						_valor = ((java.util.Collection<?>)valor).size()==0;
					}else{
						if (valor instanceof StringBuffer){
							_valor = ((StringBuffer)valor).length()==0;
						}else{
							if (valor instanceof StringBuilder){
								_valor = ((StringBuilder)valor).length()==0;
							}else{
								if (valor instanceof Boolean){
									_valor = valor.equals(false);
								}else{
									if (valor instanceof Integer){
										_valor = ((Integer)valor)==0;
									}else{
										if (valor instanceof Double){
											_valor = ((Double)valor)==0;
										}else{
											_valor = false;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return _valor;
	}
	/**
	 * Gives the length of strings, buffers and object arrays and the size of collections. Null and
	 * every other type give 0, so a Map or a primitive array reports 0.
	 */
	public static int SizeOf(Object valor) {
		int _valor = 0;
		if (valor==null){
			_valor=0;
		}else{
			if (valor instanceof String){
				_valor = ((String)valor).length(); 
			}else{
				if (valor instanceof Object[]){
					_valor = ((Object[])valor).length;
				}else{
					if (valor instanceof java.util.Collection<?>){
						_valor = ((java.util.Collection<?>)valor).size();
					}else{
						if (valor instanceof StringBuffer){
							_valor = ((StringBuffer)valor).length();
						}else{
							if (valor instanceof StringBuilder){
								_valor = ((StringBuilder)valor).length();
							}else{
								_valor = 0;
							}
						}
					}
				}
			}
		}
		return _valor;
	}

	public static boolean isNotEmpty(Object valor) {
		return !isEmpty(valor);
	}
	
	public static boolean isEmptyString(String valor) {
		return valor==null || "".equals(valor);
	}
	
	public static boolean isNotEmptyString(String valor) {
		return !isEmptyString(valor);
	}

	/**
	 * Stops at the first null or "" entry; an empty array gives false.
	 */
	public static boolean isSomeEmptyString(String[] valores) {
		boolean _valor = false;
		for (String valor : valores) {
			if (isEmptyString(valor)){
				_valor = true;
				break;
			}
		}
		return _valor;
	}	
	
	/**
	 * Exact, case-sensitive match. A null list or element gives false, and null entries in the
	 * list never match.
	 */
	public static boolean ListContaintsElement(String[] list, String element){
		boolean resultado = false;
		if ( element==null || list==null){
			
		}else{
			for (int i = 0; i<list.length; i++){
				if (element.equals(list[i])){
					return true;
				}
			}
		}
		return resultado;
	}

	public static boolean ListContaintsElementIgnorecase(String[] list, String element){
		boolean resultado = false;
		if ( element==null || list==null){
			
		}else{
			for (int i = 0; i<list.length; i++){
				if (element.equalsIgnoreCase(list[i])){
					return true;
				}
			}
		}
		return resultado;
	}	

	/**
	 * Compares with getBoolean using elemento as the reference value, so a null elemento never
	 * matches, even against null entries. The loop keeps scanning after a hit, but the result is
	 * the same.
	 */
	public static boolean ListContaintsString(List<String> list, String elemento, boolean ignoreCase){
		boolean _valor = false;
		
		if (list!=null){
			for (String e : list) {
				if (Util.getBoolean(e, elemento, ignoreCase)){
					_valor = true;
				}
			}
		}
		return _valor;
	}	
	
	/**
	 * Prefix and suffix are added only when non-empty, and the separator only between items.
	 * (["a","b"], "(", ", ", ")") gives "(a, b)", an empty list gives "()", and a null list gives
	 * null.
	 */
	public static String List2String(List<String> list, String prefijo, String separador, String sufijo){
		if (list!=null){
			StringBuffer sb = new StringBuffer();
			if (!isEmptyString(prefijo)){
				sb.append(prefijo);
			}
			
			for (int i=0; i<list.size(); i++){
				if (i>0){
					sb.append(separador);
				}
				sb.append(list.get(i));				
			}
			
			if (!isEmptyString(sufijo)){
				sb.append(sufijo);
			}
			
			return sb.toString();
		}else{
			return null;
		}
	}
	
	/**
	 * Returns the index of the first entry that matches under getBoolean, or -1. As in
	 * ListContaintsString, a null elemento matches nothing.
	 */
	public static int ListIndexOfString(List<String> list, String elemento, boolean ignoreCase){
		int _valor = -1;
		
		if (list!=null){
			for (int i =0; i< list.size(); i++) {
				if (Util.getBoolean(list.get(i), elemento, ignoreCase)){
					return i;
				}
			}
		}
		return _valor;
	}
	
	/**
	 * Rounds to two decimals with DecimalFormat's default HALF_EVEN mode, so 0.125 prints 0.12.
	 */
	public static  String FormatNumber(double valor){
		return formatoDosDecimales.format(valor);
	}
	
	/**
	 * A null Float prints as "". FormatNumberTo0 prints "0" for null instead, without the two
	 * decimals its non-null output has.
	 */
	public static  String FormatNumber(Float valor){
		return valor == null ? "" : formatoDosDecimales.format((double)valor);
	}

	public static  String FormatNumberTo0(Float valor){
		return valor == null ? "0" : formatoDosDecimales.format((double)valor);
	}
	
	public static  String FormatNumber(int valor){
		return formatoDosDecimales.format(valor);
	} 	
	
	/**
	 * The text goes through BigDecimal, so it must be a plain number such as "1234.5" with no
	 * grouping separators; otherwise the constructor throws NumberFormatException.
	 */
	public static  String FormatNumber(String valor){
		return formatoDosDecimales.format(new BigDecimal(valor));
	}

	/**
	 * Unwraps one InvocationTargetException so that a failure inside a reflective call is reported
	 * by its real cause. The output is a header line with the class and message, then one "at
	 * Class.method:line" line per stack frame; nested causes are not printed.
	 */
	public static String Throwable2String(Throwable e){
		StringBuffer error = new StringBuffer();
		Throwable cause = null;
		
		if (e instanceof InvocationTargetException){
			cause = ((InvocationTargetException)e).getTargetException();
			e = cause;
		}
		
		error.append("ERROR class:" + e.getClass().getCanonicalName() + " message:" + e.getMessage());
		StackTraceElement[] stack = e.getStackTrace();
		for (StackTraceElement s : stack) {
			error.append("\n").append("   at " + s.getClassName() + "." + s.getMethodName() + ":" + s.getLineNumber());
		}
		return error.toString();
	}	
	
	/**
	 * Selects the units table millarATexto uses. The three tables differ only at index 1: "un",
	 * "uno" and "una".
	 */
	public enum generos {
		neutro, masculino, femenino
	}

	/**
	 * Name of each million-sized group, indexed by how many times the number has been divided by
	 * 1,000,000, so "billón" stands for 10^12 here. The empty first entry gives the lowest group
	 * no name.
	 */
	private static String[] _grupos = { "", "millón", "billón", "trillón" };

	private static String[] _unidades_neutro = { "", "un", "dos", "tres", "cuatro",
			"cinco", "seis", "siete", "ocho", "nueve" };
	
	private static String[] _unidades_masculino = { "", "uno", "dos", "tres", "cuatro",
		"cinco", "seis", "siete", "ocho", "nueve" };
	
	private static String[] _unidades_femenino = { "", "una", "dos", "tres", "cuatro",
		"cinco", "seis", "siete", "ocho", "nueve" };	

	/**
	 * Words for 11 to 19, indexed by the units digit. Index 0 is unused because 10 comes from
	 * _decenas.
	 */
	private static String[] _decena1 = { "", "once", "doce", "trece", "catorce", "quince",
			"dieciséis", "diecisiete", "dieciocho", "diecinueve" };

	private static String[] _decenas = { "", "diez", "veinte", "treinta", "cuarenta",
			"cincuenta", "sesenta", "setenta", "ochenta", "noventa" };

	private static String[] _centenas = { "", "cien", "doscientos", "trescientos",
			"cuatrocientos", "quinientos", "seiscientos", "setecientos",
			"ochocientos", "novecientos" };

	/**
	 * Spells 0 to 999. Zero returns "". A result with no hundreds keeps a leading space from the
	 * empty _centenas entry, which Numero2Letras removes with its final trim.
	 */
	private static String millarATexto(int n, generos genero) {
		String resultado = "";

		if (n == 0) {
			resultado = "";
		} else {
			int centenas = n / 100;
			int i = n % 100;
			int decenas = i / 10;
			int unidades = i % 10;
			String sufijo = "";
			
			String[] _unidades;
			if (genero == generos.masculino){
				_unidades=_unidades_masculino;
			} else if (genero == generos.femenino){
				_unidades=_unidades_femenino;
			} else{
				_unidades=_unidades_neutro;
			}

			// These tens rules run in order and a later match overwrites sufijo. Units alone cover
			// 1-9, _decena1 covers 11-19, "veinti" plus the unit covers 21-29, and round tens use
			// a plain tens word; tens above 2 with units give "tens y units". For example, 234
			// gives "doscientos treinta y cuatro".
			if (decenas == 0 && unidades != 0) {
				sufijo = _unidades[unidades];
			}

			if (decenas == 1 && unidades != 0) {
				sufijo = _decena1[unidades];
			}

			if (decenas == 2 && unidades != 0) {
				sufijo = "veinti" + _unidades[unidades];
			}

			if (unidades == 0) {
				sufijo = _decenas[decenas];
			}
			if (decenas > 2 && unidades != 0) {
				sufijo = _decenas[decenas] + " y " + _unidades[unidades];
			}

			// One hundred alone is "cien", but "ciento" is used before anything else: 100 gives
			// "cien" and 105 gives "ciento cinco".
			if (centenas == 1) {
				if (unidades == 0 && decenas == 0) {
					resultado = "cien";
				}else{
					resultado = "ciento " + sufijo;
				}
			} else {
				resultado = _centenas[centenas] + " " + sufijo;
			}

		}
		return resultado;
	}

	public static String Numero2Letras(long n) {
		return Numero2Letras(n, generos.neutro);
	}

	/**
	 * Splits n into six-digit blocks from the right, each with a thousands half and a low half.
	 * Each block's words are prepended, so higher groups end up first. 1234 gives "mil doscientos
	 * treinta y cuatro", 2000000 gives "dos millones" and 0 gives "". Four groups cover every
	 * positive long.
	 */
	public static String Numero2Letras(long n, generos genero) {
		String resultado = "";

		for (int grupo = 0; n != 0 && grupo < _grupos.length; grupo++) {
			long fragmento = n % 1000000;
			int millarAlto = (int) (fragmento / 1000);
			int millarBajo = (int) (fragmento % 1000);
			

			n = n / 1000000;
			String nombreGrupo = _grupos[grupo];
			
			// The group name is made plural when the block is above 1, so 1 gives "millón" and 2
			// gives "millones". The lowest group has no name to change.
			if (fragmento>1 && grupo>0){
				nombreGrupo=nombreGrupo+"es";
			}
			

			if (millarAlto != 0 || millarBajo != 0) {

				// Thousands are written as "mil" alone for exactly one thousand and as "<n> mil"
				// otherwise. A space goes before the low half only when it is 100 or more, because
				// smaller values already start with the space left by millarATexto.
				if (millarAlto>1){
					resultado = millarATexto(millarAlto, genero)
					+ " mil"
					+ (millarBajo >= 100 ? " " : "") + millarATexto(millarBajo, genero)
					+ (isNotEmptyString(nombreGrupo) ? " " + nombreGrupo + " " : "")
					+ resultado;					
				}
				
				if (millarAlto==0){
					resultado = millarATexto(millarBajo, genero) + (isNotEmptyString(nombreGrupo) ? " " + nombreGrupo + " " : "")
							+ resultado;									
				}

				if (millarAlto==1) {
					resultado = "mil" 
							+ (millarBajo >= 100 ? " " : "") + millarATexto(millarBajo, genero)
							+ (isNotEmptyString(nombreGrupo) ? " " + nombreGrupo + " " : "")
							+ resultado;	
				}				
			}
		}

		return resultado.trim();
	}	
	
	/**
	 * HALF_UP rounds ties away from zero: (2.5, 0) gives 3 and (3.14159, 2) gives 3.14. The
	 * BigDecimal keeps the exact binary value of the double, and the scale applies to that value.
	 */
	public static BigDecimal Redondeo(double numero, int decimales){
		BigDecimal bnumero=new BigDecimal(numero);
		bnumero=bnumero.setScale(decimales, BigDecimal.ROUND_HALF_UP); 
		return bnumero;	    
	}
	
	/**
	 * Strings are returned as they are, "" included, but empty StringBuffers and StringBuilders
	 * give null. Byte arrays are decoded with the platform default charset, other objects use
	 * their own toString, and null gives null.
	 */
	public static String toString(Object obj){
		String s = null;
		if (obj!=null){
			if (obj instanceof  String) {
				s=(String)obj;
			} else {
				if (obj instanceof  StringBuffer) {
					StringBuffer sb = (StringBuffer)obj;
					if (sb.length()==0){
						s=null;
					}else{
						s=sb.toString();
					}
				} else {
					if (obj instanceof  StringBuilder) {
						StringBuilder sb = (StringBuilder)obj;
						if (sb.length()==0){
							s=null;
						}else{
							s=sb.toString();
						}
					} else {
						if (obj instanceof  byte[]) {
							s= new String((byte[])obj);
						} else {
							s=obj.toString();
						}
					}
				}
			}
		}
		return s;
	}	

	/**
	 * Integers pass through and BigDecimals lose their fraction (3.9 gives 3). Any other object is
	 * converted from its trimmed text, so " 42 " and Long 42 give 42, while "4.2" gives null.
	 */
	public static Integer toInteger(Object obj){
		Integer integer = null;
		if (obj==null){
			integer=null;
		} else {
			if (obj instanceof  Integer) {
				integer=(Integer)obj;
			} else {
				if (obj instanceof  BigDecimal) {
					BigDecimal valor = (BigDecimal)obj;
					integer = valor.intValue();
				} else {
					String s_valor = obj.toString().trim();
					if (isValidInteger(s_valor)){
						integer= getInteger(s_valor);
					} else {
						integer = null;
					}
				}
			}
		}
		return integer;
	}	
	
	/**
	 * Backslashes are doubled first, so the backslashes added by the later replacements are not
	 * doubled again; the text a"b becomes a\"b. Null or "" gives "", and other control characters
	 * are left as they are.
	 */
	public static String String2JSON(String cadena) {
		String resultado = "";
		if (!Util.isEmptyString(cadena)){
			resultado = cadena.replace("\\", "\\\\")
							.replace("\n", "\\n")
							.replace("\r", "\\r")
							.replace("\b", "\\b")
							.replace("\t", "\\t")
							.replace("\f", "\\f")
							.replace("\"", "\\\"")
							;
		}
		return resultado;
	}
	
	
	/**
	 * A LinkedHashMap keeps the entries in the order the set yields them, so the JSON output
	 * follows that order.
	 */
	private static Map<Object, Object> valueSet2Map(java.util.Set<Map.Entry<String, Object>> valores) {
		Map<Object, Object> m = new java.util.LinkedHashMap<Object, Object>();
		for (Map.Entry<String, Object> e : valores) {
			m.put(e.getKey(), e.getValue());
		}
		return m;
	}
	
	public static  String Object2JSON(Object dato){
		StringBuffer sb = new StringBuffer();
		Object2JSON(dato, sb);
		return sb.toString();
	}
	
	/**
	 * An empty property list writes nothing and returns "", not the whole object.
	 */
	public static  String Object2JSON_props(Object dato, Object propiedades){
		StringBuffer sb = new StringBuffer();
		if (isNotEmpty(propiedades)){
			Object2JSON_props(dato, propiedades, sb);
		}
		return sb.toString();
	}	
	
	// Only the keys listed in propiedades (comma separated) are written for maps
	public static void  Object2JSON_props(Object dato, Object propiedades, StringBuffer sb) {
		// The Map, Record and ContentValues branches write only the keys named in propiedades, a
		// comma-separated list matched exactly, so names must not have spaces around the commas.
		// Numbers, collections, arrays and other values are written as Object2JSON writes them,
		// and elements of collections or arrays are not filtered.
		if (dato instanceof  Number) {
			sb.append(dato.toString());
		} else if (dato instanceof  java.util.Map<?, ?>) {
			String s_propiedades = toString(propiedades);
			if (!isEmpty(s_propiedades)){
				// Wrapping the list and each key in commas makes the match whole-name. With
				// "id,name" the list becomes ",id,name,", and the key "idx" is looked up as
				// ",idx," and not found.
				String props = ","+s_propiedades+",";
				Map<Object, Object> m = (Map<Object, Object>) dato;
				sb.append("{");
				java.util.Set<Object> set = m.keySet(); 
				java.util.Iterator<Object> it = set.iterator();
				
				int i=0;
				while (it.hasNext()) {
					Object key = it.next();
					String s_key = toString(key);
					if (props.indexOf(","+s_key+",")>=0){
						if (i>0) {
							sb.append(", ");
						}
						sb.append("\"").append(key).append("\"").append(":");
						Object value = m.get(key);
						if (value!=null){
							// Selected values are written in full through Object2JSON, so nested
							// maps keep all their keys. A null value is written as the empty
							// string "" rather than JSON null.
							Object2JSON(value, sb);
						} else {
							sb.append("\"\"");
						}
						i++;
					}
				}					
				sb.append("}");
			}
		} else if (dato instanceof  Record) {
			String s_propiedades = toString(propiedades);
			if (!isEmpty(s_propiedades)){
				String props = ","+s_propiedades+",";
				Map<Object, Object> m = valueSet2Map(((Record) dato).valueSet());
				sb.append("{");
				java.util.Set<Object> set = m.keySet(); 
				java.util.Iterator<Object> it = set.iterator();
				
				int i=0;
				while (it.hasNext()) {
					Object key = it.next();
					String s_key = toString(key);
					if (props.indexOf(","+s_key+",")>=0){
						if (i>0) {
							sb.append(", ");
						}
						sb.append("\"").append(key).append("\"").append(":");
						Object value = m.get(key);
						if (value!=null){
							Object2JSON(value, sb);
						} else {
							sb.append("\"\"");
						}
						i++;
					}
				}					
				sb.append("}");
			}
		} else if (dato instanceof  ContentValues) {
			String s_propiedades = toString(propiedades);
			if (!isEmpty(s_propiedades)){
				String props = ","+s_propiedades+",";
				Map<Object, Object> m = valueSet2Map(((ContentValues) dato).valueSet());
				sb.append("{");
				java.util.Set<Object> set = m.keySet(); 
				java.util.Iterator<Object> it = set.iterator();
				
				int i=0;
				while (it.hasNext()) {
					Object key = it.next();
					String s_key = toString(key);
					if (props.indexOf(","+s_key+",")>=0){
						if (i>0) {
							sb.append(", ");
						}
						sb.append("\"").append(key).append("\"").append(":");
						Object value = m.get(key);
						if (value!=null){
							Object2JSON(value, sb);
						} else {
							sb.append("\"\"");
						}
						i++;
					}
				}					
				sb.append("}");
			}
		} else if (dato instanceof  java.util.Collection<?>) {
			sb.append("[");
			java.util.Collection<Object> col = (java.util.Collection<Object>) dato; 
			if (SizeOf(col)>0){
				int i=0; 
				for (Object o : col){
					if (i>0){
						sb.append(",");
					}
					Object2JSON(o,sb);
					i++;
				} 
			}
			sb.append("]"); 
		} else if (dato instanceof Object[]) {
			Object[] it = (Object[])dato;
			sb.append("[");
			for (int i=0; i<it.length; i++){
				if (i>0){
					sb.append(",");
				}						
				Object2JSON(it[i], sb);
			}
			sb.append("]");
		} else { 			
			sb.append("\"").append(String2JSON(toString(dato))).append("\"");
		}
	}		
	
	/**
	 * Numbers are written bare, Maps, Records and ContentValues as objects, and Collections and
	 * object arrays as arrays. Anything else, Booleans and Dates included, becomes a quoted,
	 * escaped string of its toString. Keys are written from their toString without escaping, and
	 * null map values become "".
	 */
	public static void  Object2JSON(Object dato, StringBuffer sb) {
		if (dato instanceof  Number) {
			sb.append(dato.toString());
		} else {
			if (dato instanceof  java.util.Map<?, ?>) {
				Map<Object, Object> m = (Map<Object, Object>) dato;
				sb.append("{");
				java.util.Set<Object> set = m.keySet(); 
				java.util.Iterator<Object> it = set.iterator();
				
				int i=0;
				while (it.hasNext()) {
					Object key = it.next();
					if (i>0) {
						sb.append(", ");
					}
					sb.append("\"").append(key).append("\"").append(":");
					Object value = m.get(key);
					if (value!=null){
						Object2JSON(value, sb);
					} else {
						sb.append("\"\"");
					}
					i++;
				}
				sb.append("}");
				return;
			}
			
			if (dato instanceof  Record) {
				java.util.Set<Map.Entry<String, Object>> set = ((Record)dato).valueSet(); 
				sb.append("{");
				
				int i=0;
				java.util.Iterator<Map.Entry<String, Object> > it = set.iterator();
				while (it.hasNext()) {
					Map.Entry<String, Object> item = it.next();
					if (i>0) {
						sb.append(", ");
					}
					sb.append("\"").append(item.getKey()).append("\"").append(":");
					Object value = item.getValue();
					if (value!=null){
						Object2JSON(value, sb);
					} else {
						sb.append("\"\"");
					}
					i++;
				}
				sb.append("}");
				return;
			}			
			if (dato instanceof  ContentValues) {
				Map<Object, Object> m = valueSet2Map(((ContentValues) dato).valueSet());
				sb.append("{");
				java.util.Set<Object> set = m.keySet(); 
				java.util.Iterator<Object> it = set.iterator();
				
				int i=0;
				while (it.hasNext()) {
					Object key = it.next();
					if (i>0) {
						sb.append(", ");
					}
					sb.append("\"").append(key).append("\"").append(":");
					Object value = m.get(key);
					if (value!=null){
						Object2JSON(value, sb);
					} else {
						sb.append("\"\"");
					}
					i++;
				}
				sb.append("}");
				return;
			}			
			if (dato instanceof  java.util.Collection<?>) {
				sb.append("[");
				java.util.Collection<Object> col = (java.util.Collection<Object>) dato; 
				if (SizeOf(col)>0){
					int i=0; 
					for (Object o : col){
						if (i>0){
							sb.append(",");
						}
						Object2JSON(o,sb);
						i++;
					} 
				}
				sb.append("]"); 
			}else{
				if (dato instanceof Object[]) {
					Object[] it = (Object[])dato;
					sb.append("[");
					for (int i=0; i<it.length; i++){
						if (i>0){
							sb.append(",");
						}						
						Object2JSON(it[i], sb);
					}
					sb.append("]");
					return;
				} else{ 			
					// A null entry inside a collection or array also lands here and is written as
					// "", because toString(null) is null and String2JSON turns that into an empty
					// string.
					sb.append("\"").append(String2JSON(toString(dato))).append("\"");
				}
			}
		}
	}
	
	/**
	 * Returns the first longitud characters, clipped to the length: ("abcdef", 3) gives "abc" and
	 * ("ab", 5) gives "ab". Null or "" gives null, not "".
	 */
	public static String getCadenaIzq(String cadena, int longitud){
		if (Util.isEmptyString(cadena)){
			return null;
		} else {
			int new_longitud=longitud;
			if (longitud>cadena.length()){
				new_longitud=cadena.length();
			}
			return cadena.substring(0, new_longitud);
		}
	}
	
	/**
	 * Returns the last longitud characters, clipped the same way: ("abcdef", 2) gives "ef".
	 */
	public static String getCadenaDer(String cadena, int longitud){
		if (Util.isEmptyString(cadena)){
			return null;
		} else {
			int len_actual = cadena.length();
			int new_longitud=longitud;
			
			if (longitud>len_actual){
				new_longitud=cadena.length();
			}
			
			return cadena.substring(len_actual-new_longitud);
		}
	}	
	
	/**
	 * Replaces every literal occurrence of find, left to right and without overlap; find has no
	 * regular-expression meaning. ("aaa", "aa", "b") gives "ba". When find does not occur, subject
	 * is returned as it is.
	 */
	public static String reemplazar(String subject, String find, String replace) {
        String string=subject;
        int i=0;
        if ((i=string.indexOf(find, i))!=-1) {
            StringBuffer buf=new StringBuffer();
            int l=find.length();
            int s=0;
            // s marks the end of the last match. Each search restarts there, so replaced text is
            // not searched again.
            for (;i!=-1; i=string.indexOf(find, s)) {
                buf.append(string.substring(s, i));
                buf.append(replace);
                s=i+l;
            }
            buf.append(string.substring(s));
            string=buf.toString();
        }

        return string;
    }	
	
	/**
	 * Repeats cadena numero_veces times with separador between copies: ("ab", 3, "-") gives
	 * "ab-ab-ab". A zero or negative count gives "".
	 */
	public static String Replica(String cadena, int numero_veces, String separador){
		StringBuffer sbuf = new StringBuffer();
		for (int i=0; i<numero_veces; i++){
			if (i>0 && Util.isNotEmptyString(separador)){
				sbuf.append(separador);
			}
			sbuf.append(cadena);
		}
		return sbuf.toString();
	}
	
	public static String NullToBlank(Object dato){
		return dato==null ? "" : toString(dato); 
	}	
	
	/**
	 * Writes the text "null" for a null dato, whereas NullToBlank writes "" for it.
	 */
	public static String NullToNull(Object dato){
		return dato==null ? "null" : toString(dato); 
	}
	
	/**
	 * Treats "" like null: Nvl("", "x") gives "x".
	 */
	public static String Nvl(String	cadena1, String cadena2 ){
		return !isEmptyString(cadena1) ? cadena1 : cadena2; 
	}	
	
	/**
	 * Uses the same emptiness test as Nvl, but only to choose between valor1 and valor2.
	 */
	public static String Nvl2(String	cadena, String valor1, String valor2 ){
		return !isEmptyString(cadena) ? valor1 : valor2; 
	}	
	
	/**
	 * Allocates an array of the size the file reports and requires it to be filled completely. The
	 * stream is closed in finally whether the read succeeds or throws.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            // Get the size of the file
            long length = file.length();

            // Create the byte array to hold the data
            byte[] bytes = new byte[(int)length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop keeps reading from offset until
            // the array is full or read returns -1 at end of stream.
            while (offset < bytes.length
                   && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "+file.getName());
            }

            return bytes;
        } finally {
            // Close the input stream
            is.close();
        }
    }
	
	/**
	 * Recognises yes, y, true, t, si, s and 1 in any case; anything else, null included, gives
	 * false.
	 */
	public static boolean getBooleanTrue(String valor){
		boolean resultado = false;
		if (valor!=null){
			if ("yes".equalsIgnoreCase(valor) ||
					"y".equalsIgnoreCase(valor) ||
					"true".equalsIgnoreCase(valor) ||
					"t".equalsIgnoreCase(valor) ||
					"si".equalsIgnoreCase(valor) ||
					"s".equalsIgnoreCase(valor) ||
					"1".equalsIgnoreCase(valor)){
				resultado = true;
			}else{
				resultado = false;
			}
		}
		return resultado;
	}	
	
	/**
	 * Recognises no, n, false, f and 0 in any case. The two methods are not complements: "maybe"
	 * or null is recognised by neither, so both return false.
	 */
	public static boolean getBooleanFalse(String valor){
		boolean resultado = false;
		if (valor!=null){
			if ("no".equalsIgnoreCase(valor) ||
					"n".equalsIgnoreCase(valor) ||
					"false".equalsIgnoreCase(valor) ||
					"f".equalsIgnoreCase(valor) ||
					"0".equalsIgnoreCase(valor)){
				resultado = true;
			}else{
				resultado = false;
			}
		}
		return resultado;
	}
	
	/**
	 * Resolution order is Record, ContentValues, Map, then reflection. A missing key, an
	 * unreadable property and a reflection error all give null, so callers cannot tell a missing
	 * property from a null value.
	 */
	public static Object beanPropertyValueObject(Object bean, String name){
		if (bean!=null){
			if (bean instanceof Record) {
				return ((Record)bean).get(name);
			}else{
				if (bean instanceof ContentValues) {
					return ((ContentValues)bean).get(name);
				}else{
					if (bean instanceof Map<?, ?>) {
						return ((Map<?, ?>)bean).get(name);
					}else{
						Method reader = null;
						Object[] params = null; 
						
						// Looks for a get(Object) or get(String) method, then for a public field
						try {
							// getMethod and getField see only public members, inherited ones
							// included. A get(Object) method wins over get(String), and a public
							// field named after the property is read only when neither method
							// exists.
							reader = bean.getClass().getMethod("get", Object.class );
							params = new Object[]{name};
						} catch (NoSuchMethodException e) {
							try {
								reader = bean.getClass().getMethod("get", String.class );
								params = new Object[]{name};
							} catch (NoSuchMethodException ee) {
								try {
									Field field = bean.getClass().getField( name );
									if (field != null){
										return field.get(bean);
									} else {
										reader = null;
									}
								} catch (Exception eeee){
									reader = null;
								}
							}
						}

						// Exceptions from the getter are swallowed here, and the method falls
						// through to return null.
						if (reader!=null){
							try {
								return reader.invoke( bean,  params );
							} catch (IllegalAccessException ele) {
							} catch (IllegalArgumentException ele2) {
							} catch (InvocationTargetException ele3) {
							}
						}
					}					
				}
			}
		}

		return null;
	}	
	
	/**
	 * Arrays of any element type, primitive ones included via java.lang.reflect.Array, become one
	 * string per element, with null elements kept as null. A single value becomes a one-element
	 * array, and a null or unreadable property gives null.
	 */
	public static String[] beanPropertyValues(Object bean, String name) throws Exception{
		Object value = beanPropertyValueObject(bean, name);
		
		if (value!=null){
			String[] values = null;
			if (value.getClass().isArray()){
				int n = Array.getLength(value);
				values = new String[n];
				for(int i=0 ; i<n ; i++) {
					Object o = Array.get(value, i);
					values[i]= o!=null ? o.toString() : null;
				}
				return values;
			}else{
				values = new String[] {value.toString()};
				return values;
			}
		}else{
			return null;
		}
	}	
	
	/**
	 * Keeps, in order, the elements whose property text equals valor exactly and case-sensitively.
	 * A null valor matches nothing, since getBoolean treats a null reference as false, and a datos
	 * that is not a Collection gives null.
	 */
	public static List<?> filterlist(Object datos, Object propiedad, Object valor)  throws Exception {
		if (datos instanceof  java.util.Collection<?>) {
			String l_propiedad = toString(propiedad);
			String l_valor = toString(valor);
			List list = new ArrayList();
			
			Collection<Object> datos2 = (Collection<Object>)datos;
			
			for (Object dato: datos2){				
				Object v = Util.beanPropertyValueObject(dato, l_propiedad);
				
				if (Util.getBoolean(toString(v), l_valor)){
					list.add(dato);
				}
			}
			return list;
		}else{
			return null;
		}
	}
	
	/**
	 * Case-insensitive substring search. valor is trimmed and upper-cased, and an element is kept
	 * when any of the given properties (one name, a Collection of names or an array of names)
	 * contains it; " ana " matches "Banana". Each element is added at most once, and a
	 * non-Collection datos gives null.
	 */
	public static List<?> filterlistByProps(Object datos, Object propiedad, Object valor)  throws Exception {
		List list = null;
		if (datos instanceof  java.util.Collection<?>) {
			if (isNotEmpty(propiedad) && isNotEmpty(valor)){
				String l_valor = toString(valor).trim().toUpperCase();
				list = new ArrayList();
				Collection<Object> datos2 = (Collection<Object>)datos;
				
				for (Object dato: datos2){
					if (propiedad instanceof  java.util.Collection<?>) {
						for (Object l_propiedad :  (java.util.Collection<?>)propiedad){
							if (isNotEmpty(l_propiedad)){
								Object v = Util.beanPropertyValueObject(dato, l_propiedad.toString());
								if (isNotEmpty(v) && toString(v).toUpperCase().contains(l_valor)){
									list.add(dato);
									break;
								}
							}
						}
					}else{
						if (propiedad instanceof Object[]){
							for (Object l_propiedad : (Object[])propiedad){
								if (isNotEmpty(l_propiedad)){
									Object v = Util.beanPropertyValueObject(dato, l_propiedad.toString());
									if (isNotEmpty(v) && toString(v).toUpperCase().contains(l_valor)){
										list.add(dato);
										break;
									}
								}
							}
						}else{
							String l_propiedad = propiedad.toString();
							Object v = Util.beanPropertyValueObject(dato, l_propiedad);
							if (isNotEmpty(v) && toString(v).toUpperCase().contains(l_valor)){
								list.add(dato);
							}
						}
					}
				}
			}else{
				// With no property or no value there is nothing to filter, so a copy of the whole
				// collection is returned.
				list = new ArrayList((Collection<?>)datos);
			}
		}
		return list;
	}		
	
	/**
	 * Applies the same exact, case-sensitive test as filterlist to two properties, and both must
	 * match.
	 */
	public static List<Object> filterlist2(Object datos, Object propiedad1, Object valor1, Object propiedad2, Object valor2)  throws Exception {
		if (datos instanceof  java.util.Collection<?>) {
			String l_propiedad1 = toString(propiedad1);
			String l_valor1 = toString(valor1);
			String l_propiedad2 = toString(propiedad2);
			String l_valor2  = toString(valor2);
			
			List<Object> list = new ArrayList<Object>();
			
			@SuppressWarnings("unchecked")
			Collection<Object> datos2 = (Collection<Object>)datos;

			for (Object dato: datos2){
				Object v1 = Util.beanPropertyValueObject(dato, l_propiedad1);
				Object v2 = Util.beanPropertyValueObject(dato, l_propiedad2);
				
				if (Util.getBoolean(toString(v1), l_valor1) && Util.getBoolean(toString(v2), l_valor2)){
					list.add(dato);
				}
			}
			return list;
		}else{
			return null;
		}
	}
	

	/**
	 * Returns the first element whose property text equals valor under getEquals, so a null valor
	 * finds the first element whose property is null or missing. An empty list or a null propiedad
	 * gives null.
	 */
	public static Object findobject(List<?> datos, Object propiedad, Object valor)  throws Exception {

		if (SizeOf(datos)==0 || propiedad ==null){
			return null;
		}
		
		String p_valor = toString(valor);
		List<Object> datos2 = (List<Object>)datos;

		for (Object dato: datos2){
			String valor1 = toString(beanPropertyValueObject(dato, toString(propiedad)));
			if (Util.getEquals(valor1, p_valor)){
				return dato;
			}
		}		
		
		return null;

	}	


	/**
	 * Works like findobject with two properties that must both match; a null name for either
	 * property gives null.
	 */
	public static Object findobject2(List<?> datos, String prop1, Object valor1, String prop2, Object valor2)  throws Exception {

		if (SizeOf(datos)==0 || prop1 ==null || prop2==null){
			return null;
		}
		
		String p_valor1 = toString(valor1);
		String p_valor2 = toString(valor2);
		List<Object> datos2 = (List<Object>)datos;

		for (Object dato: datos2){
			String valor_1 = toString(beanPropertyValueObject(dato, prop1));
			String valor_2 = toString(beanPropertyValueObject(dato, prop2));
			
			if (Util.getEquals(valor_1, p_valor1) && Util.getEquals(valor_2, p_valor2)){
				return dato;
			}
		}		
		
		return null;

	}			
	
	/**
	 * Unlike the ?: operator, both branches are evaluated by the caller before the call. The
	 * result is obj1 when valor is true.
	 */
	public static Object iff(boolean valor, Object obj1, Object obj2){
		return valor == false ? obj2 : obj1;
	}	
	

	/**
	 * Collects the distinct text values of one property in first-seen order. It compares through
	 * ListContaintsString, so ignoreCase decides whether "A" and "a" count once. Null or empty
	 * datos, or a type that is neither a Collection nor an array, gives null.
	 */
	public static List<String> create_distinct_prop(Object datos, Object propiedad, boolean ignoreCase){
		List<String> resultado = null;
		
		if (!isEmpty(datos)){
			if (datos instanceof  java.util.Collection<?>) {
				String l_propiedad1 = toString(propiedad);
				resultado = new ArrayList<String>();
				
				@SuppressWarnings("unchecked")
				Collection<Object> datos2 = (Collection<Object>)datos;
				
				for (Object dato: datos2){				
					Object v1 = Util.beanPropertyValueObject(dato, l_propiedad1);
					String l_v1=toString(v1);
					
					// In the Collection branch a null property value is skipped rather than added.
					if (!ListContaintsString(resultado, l_v1, ignoreCase) && v1!=null){
						resultado.add(l_v1);
					}
				}
			}else{
				if (datos instanceof  Object[]) {
					String l_propiedad1 = toString(propiedad);
					resultado = new ArrayList<String>();
					
					Object[] datos2 = (Object[])datos;
					
					for (Object dato: datos2){				
						Object v1 = Util.beanPropertyValueObject(dato, l_propiedad1);
						String l_v1=toString(v1);
						
						if (!ListContaintsString(resultado, l_v1, ignoreCase)){
							resultado.add(l_v1);
						}
					}
				}
			}
		}
		return resultado;		
	}		
	
	/**
	 * Looks the view up in the activity and sets its text only if it is a TextView, which includes
	 * subclasses such as Button. A null texto is shown as "", and a null activity or an unknown id
	 * leaves everything unchanged.
	 */
	public static void SetTextView (Activity context, int id, String texto) {
		if (context!=null){
			View text = context.findViewById(id);
			// isNotEmpty reduces to a null check here, since a View is none of the types isEmpty
			// treats specially.
			if (Util.isNotEmpty(text)){
				if (text instanceof TextView){
					((TextView) text).setText(Util.NullToBlank(texto));
				}
			}
		}
	}

    public static void setLog(String cadena) {
    }	
	
	/**
	 * These four methods pass tag, message and throwable unchanged to android.util.Log.
	 */
	public static void Log_i(String tag, String msg){
		Log.i(tag, msg);
	}
	public static void Log_d(String tag, String msg){
		Log.d(tag, msg);
	}
	public static void Log_e(String tag, String msg){
		Log.e(tag, msg);
	}
	public static void Log_e(String tag, String msg, Throwable e){
		Log.e(tag, msg, e);
	}	
	
	/**
	 * false uses INVISIBLE rather than GONE, so the hidden view keeps its space in the layout.
	 */
	public static void SetViewVisible(View view, boolean visible){
		if (view!=null){
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public static void SetViewEnabled(View view, boolean enabled){
		if (view!=null){
			view.setEnabled(enabled);
		}
	}	
	
	public static void SetButtonEnabledSelected(Button view, boolean enabled, boolean selected){
		if (view!=null){
			view.setEnabled(enabled);
			view.setSelected(selected);
		}
	}	
	
	/**
	 * getInstallerPackageName throws IllegalArgumentException for a package that is not installed,
	 * so reaching the next line means the package is present. Any exception, including one from a
	 * null context, gives false.
	 */
	public static boolean isAppInstaled(Context context, String nombre_package){
		boolean resultado = false;
		
		try {
			PackageManager pm = context.getPackageManager();
			pm.getInstallerPackageName(nombre_package);
			resultado = true;
	    } catch( Exception e ) {
	          // do nothing
	    }

		return resultado;
	}	
	
	/**
	 * Checks one fixed package name through isAppInstaled.
	 */
	public static boolean isObsaraManagerInstaler(Context context){
		return isAppInstaled(context, "com.obsara.android.baracodamanager");
	}
	
	/**
	 * Null or "" gives "" rather than null. Only the first character is changed, so "hELLO"
	 * becomes "HELLO" and the rest keeps its case.
	 */
	public static String capitalize(final String line) {
	   if (line==null || line.length()==0)
		   return "";
	  char first = line.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return line;
	  } else {
	    return Character.toUpperCase(first) + line.substring(1);
	  }
	}	
}

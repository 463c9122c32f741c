package com.dorrito.mobile.lib;

import android.annotation.SuppressLint;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Wraps one Calendar and formats its fields as Spanish names and zero-padded text. Every getter
 * reads the Calendar's current state.
 */
public class Fecha
{
    /**
     * This Calendar is shared, not copied, when passed to Fecha(Calendar) or returned by
     * getCalendar.
     */
    Calendar calendar = null;
    static final int FEBRUARY = 1;
    int[] DaysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    
    public Fecha()
    {
        calendar = Calendar.getInstance();
        Date trialTime = new Date();
        calendar.setTime(trialTime);
    }
    /**
     * millis are epoch milliseconds, read in the default time zone.
     */
    public Fecha(long millis)
    {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
    }
    
    @SuppressLint("SimpleDateFormat")
	public Fecha(String fecha) throws ParseException {
		super();
		calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
        calendar.setTime(sdf.parse(fecha));
	}
    
    public Fecha(Calendar fecha)
    {
        // Keeps the caller's Calendar itself, so sumaDias and the other adders also change it for
        // the caller.
        calendar = fecha;
    }

    public Fecha(Date fecha)
    {
        calendar = Calendar.getInstance();
        calendar.setTime(fecha);
    }

    public void setFecha1(Date fecha)
    {
        calendar.setTimeInMillis(fecha.getTime());
    }

    public void setTime1(Time time)
    {
        calendar.setTimeInMillis(time.getTime());
    }

    public void setMillis(long millis)
    {
        calendar.setTimeInMillis(millis);
    }
    
    public long getMillis()
    {
    	return calendar.getTimeInMillis();
    }

    public Calendar getCalendar()
    {
        // Returns the live Calendar, so changes to it change this Fecha.
        return calendar;
    }
    
    /**
     * Output is 'yyyy-MM-dd HH:mm:ss', which Fecha(String) reads back; milliseconds are lost on
     * that round trip.
     */
    public static String Long2Str(long pTime)
    {
        Fecha f = new Fecha(pTime);

        return f.getDateYYYY_MM_SSHH_NN_SS();
    }

    public static String Fecha2StrDD_MM_YYYY(Date fecha)
    {
        Fecha f = new Fecha(fecha);
        return f.getDateDD_MM_YYYY();
    }

    public static String Fecha2StrYYYYMMDD(Date fecha)
    {
        Fecha f = new Fecha(fecha);
        return f.getDateYYYYMMDD();
    }

    public static String Fecha2StrDD_MM_YYYY_HH_MM_SS(Date fecha)
    {
        Fecha f = new Fecha(fecha);
        return f.getDateDD_MM_YYYY() + " " + f.getTimeHH_NN_SS();
    }

    public static String Fecha2StrDD_MM_YYYY_HH_MM_SS_MS(Date fecha)
    {
        Fecha f = new Fecha(fecha);
        return f.getDateDD_MM_YYYY() + " " + f.getTimeHH_NN_SS_MS();
    }

    public static String Fecha2Hora(Date fecha)
    {
        Fecha f = new Fecha(fecha);
        StringBuffer sf = new StringBuffer();
        sf.append(f.getHour()); sf.append(":"); sf.append(f.getMinute());
        return sf.toString();
    }

    public int getYear() { return calendar.get(Calendar.YEAR); }
    public String getMonthName()
    {
        int m = getMonthInt();
        String[] months = { "Enero","Febrero","Marzo","Abril",
                           "Mayo","Junio","Julio","Agosto",
                           "Septiembre","Octubre","Noviembre","Diciembre" };
        return m > 12 ? "Desconocido" : months[m - 1];
    }

    public String getMonthNameMayus()
    {
    	return this.getMonthName().toUpperCase();
    }
    public static String getNombreMes(int m)
    {
    	String[] months = { "Enero","Febrero","Marzo","Abril",
				 	        "Mayo","Junio","Julio","Agosto",
				 	        "Septiembre","Octubre","Noviembre","Diciembre" };
    	// m is 1-based. Anything outside 1..12 gives 'Desconocido' instead of an index error.
    	return m > 12 || m < 1 ? "Desconocido" : months[m - 1];
    }
    public String getMonthNameShort()
    {
        int m = getMonthInt();
        String[] months = { "ene","feb","mar","abr",
                           "may","jun","jul","ago",
                           "sep","oct","nov","dic" };
        return m > 12 ? "Desconocido" : months[m - 1];
    }
    public String getDayName()
    {
        int x = getDayOfWeek();

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), which is why the array starts with
        // Domingo.
        String[] days = { "Domingo", "Lunes", "Martes", "Miercoles", 
                          "Jueves", "Viernes", "Sabado"};
        return x > 7 ? "Desconocido" : days[x - 1];
    }
    public boolean getEsLUN() { return this.getDayOfWeek() == Calendar.MONDAY;}
    public boolean getEsMAR() { return this.getDayOfWeek() == Calendar.TUESDAY;}
    public boolean getEsMIE() { return this.getDayOfWeek() == Calendar.WEDNESDAY;}
    public boolean getEsJUE() { return this.getDayOfWeek() == Calendar.THURSDAY;}
    public boolean getEsVIE() { return this.getDayOfWeek() == Calendar.FRIDAY;}
    public boolean getEsSAB() { return this.getDayOfWeek() == Calendar.SATURDAY;}
    public boolean getEsDOM() { return this.getDayOfWeek() == Calendar.SUNDAY;}
    
    /**
     * m is 1-based (1..12). Other values throw ArrayIndexOutOfBoundsException.
     */
    public int getDaysOfMonth(int m)
    {
        if (m - 1 == FEBRUARY && new GregorianCalendar().isLeapYear(getYear())) return 29;
        return DaysInMonth[m - 1];
    }
    public int getMonthInt()
    {
        // Calendar.MONTH is zero-based. Adding 1 gives 1..12, which every formatter and name
        // lookup here expects.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Each part below 10 gets a leading zero, so month 3, day 7 prints as '03/07/' followed by the
     * year.
     */
    public String getDateMM_DD_YYYY()
    {
        StringBuffer sb = new StringBuffer();

        if (getMonthInt() < 10) { sb.append("0");}      sb.append(getMonthInt());
        sb.append("/");
        if (getDayOfMonth() < 10) { sb.append("0"); }   sb.append(getDayOfMonth());
        sb.append("/");
                                                        sb.append(getYear());

        return sb.toString();
    }
    
    /**
     * separador goes between all three parts. With '-' this gives the 'yyyy-MM-dd' form used by
     * Long2Str.
     */
    public String getDateYYYY_MM_DD(String separador)
    {
        StringBuffer sb = new StringBuffer();

                                                        sb.append(getYear());
        sb.append(separador);
        if (getMonthInt() < 10) { sb.append("0");}      sb.append(getMonthInt());
        sb.append(separador);
        if (getDayOfMonth() < 10) { sb.append("0"); }   sb.append(getDayOfMonth());

        return sb.toString();
    }

    public String getDateDD_MM_YYYY()
    {
        int dia = getDayOfMonth();
        int mes = getMonthInt();
        StringBuffer ft = new StringBuffer();

        if (dia < 10) ft.append("0");           ft.append(dia);
        ft.append("/");
        if (mes < 10) ft.append("0");           ft.append(mes);
        ft.append("/");
                                                ft.append(getYear());
        return ft.toString();
    }

    /**
     * No separators: a four-digit year gives 8 digits, so these strings sort in date order.
     */
    public String getDateYYYYMMDD()
    {
        int dia = getDayOfMonth();
        int mes = getMonthInt();
        StringBuffer ft = new StringBuffer();

        ft.append(getYear());
        if (mes < 10) ft.append("0");           ft.append(mes);
        if (dia < 10) ft.append("0");           ft.append(dia);

        return ft.toString();
    }

    /**
     * Uses the 24-hour clock with each part zero-padded: 9 h 5 min 3 s gives '09:05:03'.
     */
    public String getTimeHH_NN_SS()
    {
        int hora = getHour();
        int min = getMinute();
        int seg = getSecond();
        StringBuffer ft = new StringBuffer();

        if (hora < 10) ft.append("0");          ft.append(hora);
        ft.append(":");
        if (min < 10) ft.append("0");           ft.append(min);
        ft.append(":");
        if (seg < 10) ft.append("0");           ft.append(seg);

        return ft.toString();
    }

    public String getTimeHH_NN_SS_MS()
    {
        int hora = getHour();
        int min = getMinute();
        int seg = getSecond();

        StringBuffer ft = new StringBuffer();
        
        
        if (hora < 10) ft.append("0");		 ft.append(hora);
        ft.append(":");
        if (min < 10) ft.append("0");		 ft.append(min);
        ft.append(":");
        if (seg < 10) ft.append("0");		 ft.append(seg);
        ft.append(".");                      if (getMillisecond() < 100) ft.append("0"); if (getMillisecond() < 10) ft.append("0"); ft.append(getMillisecond());

        return ft.toString();
    }

    public String getTimeHH_NN()
    {
        int hora = getHour();
        int min = getMinute();
        StringBuffer ft = new StringBuffer();

        if (hora < 10) ft.append("0");  ft.append(hora);
        ft.append(":");
        if (min < 10) ft.append("0");   ft.append(min);

        return ft.toString();
    }

    /**
     * Returns 'yyyy-MM-dd HH:mm:ss'; the third date field is the day of the month.
     */
    public String getDateYYYY_MM_SSHH_NN_SS()
    {
        return getDateYYYY_MM_DD("-") + " " + getTimeHH_NN_SS();
    }

    public int getDayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
    public int getDayOfYear() {
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
    public int getWeekOfYear() {
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }
    public int getWeekOfMonth() {
        return calendar.get(Calendar.WEEK_OF_MONTH);
    }
    public int getDayOfWeek() {
        return calendar.get(Calendar.DAY_OF_WEEK);
    }
    public int getFirstDayOfWeek() {
        return calendar.getFirstDayOfWeek();
    }
    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }
    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }
    public int getMillisecond() {
        return calendar.get(Calendar.MILLISECOND);
    }
    public int getEra() {
        return calendar.get(Calendar.ERA);
    }

    public String getUSTimeZone()
    {
        String zones[] = {"Hawaii","Alaskan","Pacific","Mountain","Central","Eastern"};
        return zones[getZoneOffset() + 10];
    }
    /**
     * Whole hours only: integer division drops the remainder, so a +5:30 zone gives 5.
     */
    public int getZoneOffset() {
        return calendar.get(Calendar.ZONE_OFFSET)/(60*60*1000);
    }
    /**
     * Truncated to whole hours like getZoneOffset. It is 0 when daylight saving is not in effect.
     */
    public int getDSTOffset() {
        return calendar.get(Calendar.DST_OFFSET)/(60*60*1000);
    }
    public int getAMPM() {
        return calendar.get(Calendar.AM_PM);
    }
    
    /**
     * Milliseconds from fecha1 until now, positive when fecha1 lies in the past.
     */
    public static long milisegundos_entre(Date fecha1)
    {
    	Date fecha2 = new Date();
    	long milis = fecha2.getTime() - fecha1.getTime();
    	long valor = milis;
    	return valor;
    }
    
    static public String getFechaMesLetra(String str_fecha) throws Exception
    {
		String strFecha = "";
		// Expects 'd/m/y' numbers split by '/'. Null gives an empty string, fewer than three parts
		// throw NoSuchElementException, and non-numeric parts throw NumberFormatException.
		if(str_fecha!=null)
		{
			StringTokenizer token = new StringTokenizer(str_fecha,"/",false);
			int dia = Integer.parseInt(token.nextToken());
			int mes = Integer.parseInt(token.nextToken());
			int anio = Integer.parseInt(token.nextToken());
			
			// The calendar is lenient, so out-of-range values roll over: day 32 of month 1 comes
			// out as 1 de Febrero.
			GregorianCalendar fecha = new GregorianCalendar(anio,mes-1,dia,0,0,0);
			strFecha = new String(fecha.get(Calendar.DAY_OF_MONTH) + " de " + getNombreMes(fecha.get(Calendar.MONTH)+1) + " de " +fecha.get(Calendar.YEAR));
		}
		return strFecha;
    }
    
    static public String Fecha2StrMesEnLetras(Date fecha) {
    	Fecha f = new Fecha(fecha);
        // The day is not padded, so the 5th prints as '5 de ...'.
        return f.getDayOfMonth() + " de " + getNombreMes(f.getMonthInt()) + " de " + f.getYear();
	}
	
	/**
	 * Método para sumar el numero de dias que entra por parametro
	 * @param n_dias
	 * @throws Exception
	 */
	public void sumaDias(int n_dias) throws Exception
	{
		// Calendar.add carries into the month and year; a negative n_dias moves back in time.
		calendar.add(Calendar.DAY_OF_MONTH, n_dias);
	}
	
	/**
	 * Método para sumar el numero de meses que entra por parametro
	 * @param n_meses
	 * @throws Exception
	 */
	public void sumaMeses(int n_meses) throws Exception
	{
		// When the target month is shorter, the day is clamped: day 31 plus one month into a
		// 30-day month gives day 30.
		calendar.add(Calendar.MONTH, n_meses);	
	}
	
	/**
	 * Método para sumar el numero de años que entra por parametro
	 * @param n_anios
	 * @throws Exception
	 */
	public void sumaAnios(int n_anios) throws Exception
	{
		// 29 February moved into a non-leap year becomes 28 February.
		calendar.add(Calendar.YEAR, n_anios);					
	}
	
	/**
	 * Funcion que convierte una instancia de Date o un String a un String con el formato de fecha que se le pasa por parametro.
	 * 
	 * @param fecha Objeto Date o String con el valor de la fecha.
	 * @param patron Patron de la fecha.
	 * @return Cadena de texto con la fecha en el formato indicado o null si no es una fecha válida.
	 */
	@SuppressWarnings("deprecation")
	static public String formatoDate(Object fecha, String patron) {
		Date fecha_date = null;
		// Only Date and String are accepted. Null and any other type return null.
		if(fecha instanceof Date) {
			fecha_date = (Date) fecha;
		} else if(fecha instanceof String) {
			// A String is parsed by Util.getDateTime, and a null result from it also ends in null
			// here.
			fecha_date = Util.getDateTime((String) fecha);
		}
		
		if(fecha_date == null) {
			return null;
		}
				
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. An invalid
		// patron throws IllegalArgumentException.
		SimpleDateFormat formato = new SimpleDateFormat(patron);
		return formato.format(fecha_date);
	}

	/**
	 * Funcion que convierte una instancia de Date o un String a un String con el formato dd/mm/aaaa.
	 * 
	 * @param fecha Objeto Date o String con el valor de la fecha.
	 * @return Cadena de texto con la fecha en el formato indicado o null si no es una fecha válida.
	 */
	static public String formatoDateDD_MM_YYYY(Object fecha) {
		return formatoDate(fecha, "dd/MM/yyyy");
	}
	
	/**
	 * Funcion que convierte una instancia de Date o un String a un String con el formato dd/mm/aaaa hh:mi.
	 * 
	 * @param fecha Objeto Date o String con el valor de la fecha.
	 * @return Cadena de texto con la fecha en el formato indicado o null si no es una fecha válida.
	 */
	static public String formatoDateDD_MM_YYYY_HH_MM(Object fecha) {
		return formatoDate(fecha, "dd/MM/yyyy HH:mm");
	}

	/**
	 * Funcion que convierte una instancia de Date o un String a un String con el formato dd/mm/aaaa hh:mm:ss.
	 * 
	 * @param fecha Objeto Date o String con el valor de la fecha.
	 * @return Cadena de texto con la fecha en el formato indicado o null si no es una fecha válida.
	 */
	static public String formatoDateDD_MM_YYYY_HH_MM_SS(Object fecha) {
		return formatoDate(fecha, "dd/MM/yyyy HH:mm:ss");
	}
	
	/**
	 * Funcion que convierte una instancia de Date o un String a un String con el formato hh:mi.
	 * 
	 * @param fecha Objeto Date o String con el valor de la fecha.
	 * @return Cadena de texto con la fecha en el formato indicado o null si no es una fecha válida.
	 */
	static public String formatoDateHH_MM(Object fecha) {
		return formatoDate(fecha, "HH:mm");
	}

}

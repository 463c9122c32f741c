/*
 * Carries a failure message with optional SQL text and parameters, and logs a built message
 * through Util.setLog as soon as any constructor runs. getMessage and getMessageError later
 * rebuild the text from the stored fields and the cause.
 */
package com.dorrito.mobile.lib;

/**
 * La excepcion general de la capa Daedalus
 */
public class ExceptionDaedalus extends Exception {

	private static final long serialVersionUID = -3334029439816247419L;

	protected String sql;
	protected String params_sql;
	
	/**
	 * Constructor
	 */
	public ExceptionDaedalus( String msg ){
		super(msg);
		Util.setLog( buildMessage( msg, null ) );
	}
	public ExceptionDaedalus( String msg, String sql, String params_sql ){
		super(msg);
		this.sql = sql;
		this.params_sql = params_sql;
		// The logged text holds only msg; sql and params_sql are stored for the message getters.
		Util.setLog( buildMessage( msg, null ) );
	}

	/**
	 * Constructor
	 * @param msg
	 * @param cause
	 */
	public ExceptionDaedalus( String msg, Throwable cause ) {
		super(msg,cause);
		Util.setLog( buildMessage( msg, cause ) );
	}
	public ExceptionDaedalus( String msg, String sql, String params_sql, Throwable cause ) {
		super(msg,cause);
		this.sql = sql;
		this.params_sql = params_sql;
		Util.setLog( buildMessage( msg, sql, params_sql, cause ) );
	}
	/**
	 * Constructor
	 * @param cause
	 */
	public ExceptionDaedalus( Throwable cause ) {
		super(cause);
		Util.setLog( buildMessage( null, cause ) );
	}
	
	public String getSql() {
		return sql;
	}
	public String getParams_sql() {
		return params_sql;
	}

	public void setSql(String valor) {
		this.sql = valor;
	}
	public void setParams_sql(String valor) {
		this.params_sql = valor;
	}
	
	/**
	 * Anade al mensaje la excepcion anidada, si la hay.
	 * 
	 * @param message
	 * @param cause
	 * @return
	 */
	public static String buildMessage( String message, Throwable cause ){
		// Without a cause the message is returned unchanged, null included; with one, e.g. "fail"
		// and cause X, the result is "fail\nnested exception is X".
		if( cause!=null ){
			StringBuffer buf = new StringBuffer();
			if( message!=null ) buf.append(message).append("\n");
			buf.append("nested exception is ").append(cause);
			message = buf.toString();
		}
		return message;
	}
	
	public static String buildMessage( String message, String sql, String params_sql, Throwable cause ){
		
		if( cause!=null ){
			StringBuffer buf = new StringBuffer();
			// The sql and params_sql lines are written only when a message is present.
			if( message!=null ){
				buf.append(message).append("\n");
				if( Util.isNotEmpty(sql) ) 
					buf.append("sql: ").append(sql).append("\n");
				if( Util.isNotEmpty(params_sql) )
					buf.append("params_sql: ").append(params_sql).append("\n");
			}
			buf.append("nested exception is ").append(cause);
			message = buf.toString();
		}else{
			// Without a cause sql is not added; only the text Util.Nvl2 picks for params_sql is
			// appended.
			message += Util.Nvl2(params_sql, "\nparams_sql="+params_sql, "");
		}
		return message;
	}
	
	@Override
	public String getMessage(){
		// Combines the base message, sql and params_sql through Util.Nvl and Util.Nvl2, then lets
		// buildMessage append the cause text.
		String lMessage = Util.Nvl(super.getMessage(),"")
				+Util.Nvl2( getSql(), " " + getSql(), "" )
				+Util.Nvl2( getParams_sql(), " " + getParams_sql(), "" );
		return buildMessage(lMessage, getCause() );
	}
	public String getMessageError(){
		// Passes null for sql, so of the stored fields only params_sql reaches the four-argument
		// buildMessage.
		return buildMessage( super.getMessage(), null, getParams_sql(), getCause() );
	}
	
}

package com.dorrito.mobile.lib;

/**
 * Interfaz para los Web Services
 *
 */
public interface IWebService {

	public void setEndpoint(String url);
	
	/**
	 * Connect and read timeouts are set separately, in that order.
	 */
	public void setTimeout(int connectTimeOut, int readTimeOut);
	
}

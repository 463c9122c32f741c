/*
 * Holds the endpoint address and the two timeout values for a web service; the constructor sets
 * all three, and the setters replace them later.
 */
package com.dorrito.mobile.lib;

public class WebService implements IWebService {
	protected String mEndpoint;
	protected int mTimeout;
	protected int mLongTimeout;
	
	public WebService (String pEndpoint, int pTimeout, int pLongTimeout) {
		mEndpoint = pEndpoint;
		mTimeout = pTimeout;
		mLongTimeout = pLongTimeout;
	}

	@Override
	public void setTimeout (int pTimeout, int pLongTimeout) {
		mTimeout = pTimeout;
		mLongTimeout = pLongTimeout;
	}
	
	@Override
	public void setEndpoint (String pEndpoint) {
		mEndpoint = pEndpoint;
	}
}

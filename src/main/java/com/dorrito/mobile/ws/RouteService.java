/*
 * Factory for IRouteService: each call builds a new RestRouteService from the endpoint and
 * connection settings.
 */
package com.dorrito.mobile.ws;

public class RouteService {

    public static IRouteService getInstance(String pEndPoint, boolean pWsHttpConnection, int pWsHttpConnectionBufferSize) {
        IRouteService lInstance = new RestRouteService(pEndPoint, pWsHttpConnection, pWsHttpConnectionBufferSize);
        return lInstance;
    }

}

/*
 * Looks up postal codes through the GeoNames REST API, using the shared RestWebService client.
 * findByPostalCode packs the country, postal code and account name into a Record and sends them as
 * GET parameters to the postalCodeLookupJSON operation. It then returns the "postalcodes" list
 * from the reply.
 */
package com.dorrito.mobile.ws;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.RestWebService;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

import java.util.List;

public class RestGeonamesService extends RestWebService {

    public RestGeonamesService(boolean pWsHttpConnection, int pWsHttpConnectionBufferSize) {
        super("http://api.geonames.org", pWsHttpConnection, pWsHttpConnectionBufferSize);
    }

    public List<Record> findByPostalCode(String pCountry, String pPostalCode) throws Throwable {
        // Stays null when the reply is empty, so callers must handle null as well as an empty
        // list.
        List<Record> lResult = null;
        try {
            Record lParameters = new Record();
            lParameters.put("country", pCountry);
            lParameters.put("postalcode", pPostalCode);
            lParameters.put("username", "YOUR_GEONAMES_USERNAME");
            Record lReturn = super.operation("postalCodeLookupJSON", lParameters, RestWebService.OPT_GET_PARAMETERS, mTimeout);
            if (Util.isNotEmpty(lReturn)) {
                lResult = lReturn.getAsListRecord("postalcodes");
            }
            return lResult;
        } catch (Throwable e) {
            // The error is logged and rethrown unchanged, so callers still receive the original
            // Throwable.
            Logs.add(Logs.ERROR, "ResoGeoNamesService.findByPostalCode", null, e);
            throw e;
        }
    }

}

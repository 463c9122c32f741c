/*
 * Fragment base that keeps the RouteApplication when attached to one of the two Route activity
 * bases.
 */
package com.dorrito.mobile;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class RouteFragment extends Fragment {
	public RouteApplication mApplication;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		// Any other host leaves mApplication null.
		if (activity instanceof RouteActionBarActivity || activity instanceof RouteActivity) {
			mApplication = (RouteApplication) activity.getApplication();
		}
    }
}

// Stand-in for the store's billing service: the full version is never bought here. A purchase
// request answers "not bought" and unlocks nothing.
package com.obdavik.tech.monetization;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class BillingService {
	private static boolean s_purchased = false;

	public static boolean isPurchased(Context context) {
		return s_purchased;
	}

	public static void purchase(Activity activity) {
		Toast.makeText(activity, "Purchase not completed", Toast.LENGTH_SHORT).show();
	}
}

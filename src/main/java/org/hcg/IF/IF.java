/*
 * The game's main activity: onCreate publishes itself as the static instance, starts the global
 * publish channel and opens the billing source with two callbacks. The first callback gets each
 * purchase result. A null purchase is only logged, a purchase of the SUBSCRIPTION product is
 * logged as delivered without being consumed, and any other product is consumed. The second
 * callback logs a purchase once it has been consumed.
 */
package org.hcg.IF;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.mellaren.of.publish.GlobalPublishImpl;
import com.mellaren.of.util.BillingDataSource;

import org.hcg.stac.empire.publish.AbstractPublishImpl;

/** The game's activity: it holds the publish channel that the engine calls, and the payment. */
public class IF extends Activity {
	private static final String SUBSCRIPTION = "ctw_card_2";
	private static IF instance;

	public AbstractPublishImpl m_publishImpl;
	public BillingDataSource m_payment;

	public static IF getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first, so getInstance already returns this activity while the channel and
		// billing start.
		instance = this;
		m_publishImpl = new GlobalPublishImpl();
		m_publishImpl.initlize();
		m_payment = BillingDataSource.getInstance(this, (result, purchase) -> {
			if (purchase == null) {
				Log.d("COK", "purchase ended without goods: " + result.getResponseCode());
			} else if (purchase.getProducts().contains(SUBSCRIPTION)) {
				Log.d("COK", "delivered " + purchase.getProducts());
			} else {
				m_payment.consumePurchase(purchase);
			}
		}, (result, purchase) -> Log.d("COK", "delivered " + purchase.getProducts()));
	}
}

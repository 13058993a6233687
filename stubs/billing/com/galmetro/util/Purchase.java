/* Stand-in for an in-app billing purchase (see IabHelper). */
package com.galmetro.util;

public class Purchase
{
	private final String sku;
	private final int purchaseState;

	public Purchase(String sku, int purchaseState)
	{
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public String getSku()
	{
		return sku;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}
}

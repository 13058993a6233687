/* Stand-in for the in-app billing inventory (see IabHelper): the store holds no purchase. */
package com.galmetro.util;

public class Inventory
{
	public Purchase getPurchase(String sku)
	{
		return null;
	}
}

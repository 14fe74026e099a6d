/*
 * The product a share is about; every field starts null.
 */
package com.cyveria;

import org.json.JSONObject;

/**
 * The product a product share is about.
 */
public class ProductDetails {
	public String productCode, productName, productImgUrl, productCategory;
	public JSONObject extraInfo;

	public ProductDetails() {
	}
}

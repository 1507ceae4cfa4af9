/*
 * Jackson binding for a response whose products key holds a ProductList; other keys are skipped
 * because unknown properties are ignored.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastResponseData {
	
	@JsonProperty(value = "products")
	ProductList products;

	public ProductList getProducts() {
		return products;
	}

	public void setProducts(ProductList products) {
		this.products = products;
	}

	
	
}

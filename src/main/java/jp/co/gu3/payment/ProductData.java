package jp.co.gu3.payment;

/**
 * A product as native receives it.
 */
public class ProductData {
	public String localizedTitle;
	public String localizedDescription;
	public String localizedPrice;
	public float price;
	public String id;
	public String currency;
}

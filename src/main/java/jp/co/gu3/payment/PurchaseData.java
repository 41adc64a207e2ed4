package jp.co.gu3.payment;

/**
 * A purchase as native receives it; data is the Base64 of the purchase JSON.
 */
public class PurchaseData {
	public String orderId;
	public String productId;
	public String signature;
	public String data;
}

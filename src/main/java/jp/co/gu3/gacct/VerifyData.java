package jp.co.gu3.gacct;

/**
 * The verified purchase handed to the native callback.
 */
public class VerifyData {
    public String productId;
    public String orderId;
}

package jp.co.gu3.payment;

/**
 * Billing events reported to native; native receives the ordinal.
 */
public enum DelegateType {
	SETUP_SUCCEEDED,
	SETUP_FAILED,
	QUERY_INVENTORY_FAILED,
	PURCHASE_ALREADY_OWNED,
	PURCHASE_CANCELED,
	PURCHASE_FAILED,
}

// Stand-in for the game's native code behind Delegate's native methods (the engine is not
// rebuilt here): a Robolectric shadow that logs each call and its arguments under the tag "Native".
package jp.co.gu3.payment;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces Delegate's static methods under Robolectric, writing each product or purchase element's
 * fields inside braces, back to back with no separator, so that a whole call fits on one debug log
 * line.
 */
@Implements(Delegate.class)
public class ShadowDelegate {
    @Implementation
    protected static void callbackMessage(String message, int type) {
        Log.d("Native", "Delegate.callbackMessage(" + message + ", " + type + ")");
    }

    @Implementation
    protected static void updateProductDetails(ProductData[] productDetails) {
        StringBuilder sb = new StringBuilder("Delegate.updateProductDetails(");
        for (ProductData p : productDetails) {
            sb.append("{").append(p.id).append(", ").append(p.localizedTitle).append(", ").append(p.localizedDescription).append(", ")
                    .append(p.localizedPrice).append(", ").append(p.price).append(", ").append(p.currency).append("}");
        }
        Log.d("Native", sb.append(")").toString());
    }

    @Implementation
    protected static void purchaseSucceeded(PurchaseData[] purchaseDatas) {
        StringBuilder sb = new StringBuilder("Delegate.purchaseSucceeded(");
        for (PurchaseData p : purchaseDatas) {
            sb.append("{").append(p.orderId).append(", ").append(p.productId).append(", ").append(p.signature).append(", ")
                    .append(p.data).append("}");
        }
        Log.d("Native", sb.append(")").toString());
    }

    @Implementation
    protected static void purchaseFinished(boolean success) {
        Log.d("Native", "Delegate.purchaseFinished(" + success + ")");
    }
}

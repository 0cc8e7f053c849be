/*
 * One purchased item: a name and an int quantity, which stays 0 until set.
 */
package agate.analytics.messages.data;

import androidx.annotation.Keep;

@Keep
public class ItemPurchaseData {
    private String ItemName;
    private int ItemQty;

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public int getItemQty() {
        return ItemQty;
    }

    public void setItemQty(int itemQty) {
        ItemQty = itemQty;
    }
}

/*
 * Builds one purchase record. A constructor fixes the currency, value, optional payment channel,
 * time and the current user and session IDs. Additem then appends bought items, and
 * GetTransactionData hands back the live record for sending or saving.
 */
package agate.analytics.helpers;

import agate.analytics.messages.TransactionMessage;
import agate.analytics.messages.data.ItemPurchaseData;

import java.util.ArrayList;
import java.util.Date;

/**
 * Helper class to manage user purchase
 */
public class UserPurchaseManager {

    private TransactionMessage _transactionData;

    public UserPurchaseManager(String currencyCode, double transactionValue, String paymentChannel)
    {
        _transactionData = new TransactionMessage();
        _transactionData.setUserID(Settings.USER_ID);
        // Copied at construction, so a purchase begun before a session exists keeps a null session
        // ID.
        _transactionData.setSessionID(Settings.SESSION_ID);
        _transactionData.setCurrencyCode(currencyCode);
        _transactionData.setTransactionValue(transactionValue);
        _transactionData.setPaymentChannel(paymentChannel);
        // This is the time of construction, not the time the last item was added.
        _transactionData.setTransactionTime(new Date());
        _transactionData.setItemsBought(new ArrayList<ItemPurchaseData>());

    }

    public UserPurchaseManager(String currencyCode, double transactionValue)
    {
        _transactionData = new TransactionMessage();
        _transactionData.setUserID(Settings.USER_ID);
        _transactionData.setSessionID(Settings.SESSION_ID);
        _transactionData.setCurrencyCode(currencyCode);
        _transactionData.setTransactionValue(transactionValue);
        // The two-argument form leaves the payment channel null.
        _transactionData.setPaymentChannel(null);
        _transactionData.setTransactionTime(new Date());
        _transactionData.setItemsBought(new ArrayList<ItemPurchaseData>());

    }

    /**
     * Add purchasable item
     * @param name Item name
     * @param count Item qty
     */
    public void Additem(String name, int count)
    {
        ItemPurchaseData _data = new ItemPurchaseData();
        _data.setItemName(name);
        _data.setItemQty(count);

        // Items with the same name are kept as separate entries, not merged.
        _transactionData.getItemsBought().add(_data);
    }

    public TransactionMessage GetTransactionData()
    {
        // The same object is returned each time, so items added later show up in it.
        return _transactionData;
    }
}

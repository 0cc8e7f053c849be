/*
 * Record of one purchase: user and session IDs, a currency code, a double total value, the items
 * bought with quantities, the time as a Date and a payment channel. Setters store each value as
 * passed, and unset objects stay null.
 */
package agate.analytics.messages;

import agate.analytics.messages.data.ItemPurchaseData;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Date;

@Keep
public class TransactionMessage {
    private String UserID;
    private String SessionID;
    private String CurrencyCode;
    /**
     * Stored as a double apart from CurrencyCode; nothing here checks that the two agree.
     */
    private double TransactionValue;
    /**
     * Each ItemPurchaseData pairs an item name with an int quantity; the list is kept by
     * reference.
     */
    private ArrayList<ItemPurchaseData> ItemsBought;
    /**
     * A mutable Date kept by reference, so later changes by the caller show here.
     */
    private Date TransactionTime;
    private String PaymentChannel;

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public String getCurrencyCode() {
        return CurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        CurrencyCode = currencyCode;
    }

    public double getTransactionValue() {
        return TransactionValue;
    }

    public void setTransactionValue(double transactionValue) {
        TransactionValue = transactionValue;
    }

    public ArrayList<ItemPurchaseData> getItemsBought() {
        return ItemsBought;
    }

    public void setItemsBought(ArrayList<ItemPurchaseData> itemsBought) {
        ItemsBought = itemsBought;
    }

    public Date getTransactionTime() {
        return TransactionTime;
    }

    public void setTransactionTime(Date transactionTime) {
        TransactionTime = transactionTime;
    }

    public String getPaymentChannel() {
        return PaymentChannel;
    }

    public void setPaymentChannel(String paymentChannel) {
        PaymentChannel = paymentChannel;
    }
}

/*
 * Data holder that pairs a client secret key and an analytic ID with four lists: event entries,
 * sessions, transactions and custom sessions. Each setter stores the reference it is given, so
 * later changes to a passed list show through the getter. Any field that is never set stays null.
 */
package agate.analytics.messages;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public class BatchMessage {
    private String ClientSecretKey;

    public String getAnalyticID() {
        return AnalyticID;
    }

    public void setAnalyticID(String analyticID) {
        AnalyticID = analyticID;
    }

    /**
     * Declared after its accessors; order does not matter for fields in Java.
     */
    private String AnalyticID;
    /**
     * Each EventEntryMessage groups event batches under one user and session ID.
     */
    private ArrayList<EventEntryMessage> EventMessage;
    private ArrayList<SessionMessage> SessionMessage;
    /**
     * Transactions each carry their own user, session, value and item list.
     */
    private ArrayList<TransactionMessage> TransactionMessage;
    /**
     * Named with its full package while the field shares the simple class name.
     */
    private ArrayList<agate.analytics.messages.CustomSessionMessage> CustomSessionMessage;

    public String getClientSecretKey() {
        return ClientSecretKey;
    }

    public void setClientSecretKey(String clientSecretKey) {
        ClientSecretKey = clientSecretKey;
    }

    public ArrayList<EventEntryMessage> getEventMessage() {
        return EventMessage;
    }

    public void setEventMessage(ArrayList<EventEntryMessage> eventMessage) {
        EventMessage = eventMessage;
    }

    public ArrayList<SessionMessage> getSessionMessage() {
        return SessionMessage;
    }

    public void setSessionMessage(ArrayList<SessionMessage> sessionMessage) {
        SessionMessage = sessionMessage;
    }

    public ArrayList<TransactionMessage> getTransactionMessage() {
        return TransactionMessage;
    }

    public void setTransactionMessage(ArrayList<TransactionMessage> transactionMessage) {
        TransactionMessage = transactionMessage;
    }

    public ArrayList<agate.analytics.messages.CustomSessionMessage> getCustomSessionMessage() {
        return CustomSessionMessage;
    }

    public void setCustomSessionMessage(ArrayList<agate.analytics.messages.CustomSessionMessage> customSessionMessage) {
        CustomSessionMessage = customSessionMessage;
    }
}

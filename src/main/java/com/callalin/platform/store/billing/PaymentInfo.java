/*
 * The product and user ids are fixed by the constructor. Every other field keeps its Java default
 * (null, false or 0) until its setter runs. Setters change this object in place and store values
 * as given, without comparing quantity with maxQuantity. Getters return the stored references, so
 * later changes to a JSONObject passed in show through them.
 */
package com.callalin.platform.store.billing;

import org.json.JSONObject;

/**
 * What the store's purchase flow is asked to buy, made by NXPPaymentInfo.createPaymentInfo. The
 * setters return this for chaining.
 */
public class PaymentInfo {
    private final String productId;
    private final String userId;
    /**
     * Kept by reference; GameExample passes an object holding the event name.
     */
    private JSONObject meta;
    private JSONObject servicePayload;
    private String itemId;
    private String characterId;
    /**
     * False unless setIsServerless is called.
     */
    private boolean isServerless;
    /**
     * 0 until setQuantity is called; GameExample sets 2 with a maximum of 5.
     */
    private int quantity;
    private int maxQuantity;
    private boolean multiQuantityEnabled;

    public PaymentInfo(String productId, String userId) {
        this.productId = productId;
        this.userId = userId;
    }

    public PaymentInfo setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public PaymentInfo setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public PaymentInfo setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public PaymentInfo setCharacterId(String characterId) {
        this.characterId = characterId;
        return this;
    }

    public PaymentInfo setIsServerless(boolean isServerless) {
        this.isServerless = isServerless;
        return this;
    }

    public PaymentInfo setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public PaymentInfo setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
        return this;
    }

    public PaymentInfo setMultiQuantityEnabled(boolean multiQuantityEnabled) {
        this.multiQuantityEnabled = multiQuantityEnabled;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public String getItemId() {
        return itemId;
    }

    public String getCharacterId() {
        return characterId;
    }

    public boolean isServerless() {
        return isServerless;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public boolean isMultiQuantityEnabled() {
        return multiQuantityEnabled;
    }
}

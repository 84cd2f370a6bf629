/*
 * Collects the details of a purchase request for one product and turns them into a platform
 * PaymentInfo for a given user. Each setter returns this same object, so calls can be chained in
 * any order. createPaymentInfo reads whatever values the fields hold at that moment, and toString
 * gives a log-friendly view that leaves out the two JSON fields.
 */
package kr.co.callalin.npaccount.billing;

import com.callalin.platform.store.billing.PaymentInfo;

import org.json.JSONObject;

/**
 * The class is mutable and checks nothing: every setter stores its argument as given, including
 * null.
 */
public class NXPPaymentInfo {

    private String productId;
    private JSONObject meta;
    private JSONObject servicePayload;
    private String itemId;
    private boolean isServerless;
    private int quantity;
    private int maxQuantity;
    private boolean multiQuantityEnabled;
    private String characterId;

    /**
     * Starts with quantity 1, maxQuantity 0 and multi-quantity off. meta, servicePayload, itemId
     * and characterId stay null, and isServerless stays false, until they are set.
     */
    public NXPPaymentInfo(String productId) {
        this.productId = productId;
        this.quantity = 1;
        this.maxQuantity = 0;
        this.multiQuantityEnabled = false;
    }

    public NXPPaymentInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public NXPPaymentInfo setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public NXPPaymentInfo setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public NXPPaymentInfo setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public NXPPaymentInfo setCharacterId(String characterId) {
        this.characterId = characterId;
        return this;
    }

    public NXPPaymentInfo setIsServerless(boolean isServerless) {
        this.isServerless = isServerless;
        return this;
    }

    /**
     * Zero or negative values are accepted and passed unchanged into createPaymentInfo.
     */
    public NXPPaymentInfo setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public NXPPaymentInfo setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
        return this;
    }

    public NXPPaymentInfo setMultiQuantityEnabled(boolean multiQuantityEnabled) {
        this.multiQuantityEnabled = multiQuantityEnabled;
        return this;
    }

    public String getProductId() {
        return productId;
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

    public String getCharacterId() {
        return characterId;
    }

    /**
     * userId is used only for this call and is never stored here. Calling setters after this point
     * does not affect the call already made, so set every field first.
     */
    public PaymentInfo createPaymentInfo(final String userId) {
        return new PaymentInfo(productId, userId)
                .setMeta(meta)
                .setServicePayload(servicePayload)
                .setItemId(itemId)
                .setCharacterId(characterId)
                .setIsServerless(isServerless)
                .setQuantity(quantity)
                .setMaxQuantity(maxQuantity)
                .setMultiQuantityEnabled(multiQuantityEnabled);
    }

    @Override
    public String toString() {
        // meta and servicePayload always print as the literal word hidden. Other fields print as
        // they are, and a null field prints as null.
        return "NXPPaymentInfo {"
                + " productId:" + productId
                + ",\nmeta:" + "hidden"
                + ",\nservicePayload:" + "hidden"
                + ",\nitemId:" + itemId
                + ",\ncharacterId:" + characterId
                + ",\nisServerless:" + isServerless
                + ",\nquantity:" + quantity
                + ",\nmaxQuantity:" + maxQuantity
                + ",\nmultiQuantityEnabled:" + multiQuantityEnabled
                + " }";
    }

}

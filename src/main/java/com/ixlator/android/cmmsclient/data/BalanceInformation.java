/*
 * Account balance read from JSON: id, billing model, amount, expiration, currency string, recharge
 * value, and the currency display name and code taken from a nested currencyInfo object. Only
 * billing model, amount and expiration are written back out. The amount is read from the key
 * value; toJsonString writes it under value as well, but toJsonObject writes it under balance.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class BalanceInformation extends BaseJsonObject implements Jsonable {

    BalanceInformation(JSONObject jsonObject) throws JSONException {
        this.id = getJsonStringValue(jsonObject, "id");
        // The JSON key read here is billing_model, while both writers use billingModel.
        this.billingModel = getJsonStringValue(jsonObject, "billing_model");
        this.balance = getJsonDoubleValue(jsonObject, "value");
        this.expiration = getJsonStringValue(jsonObject, "expiration");

        // displayName and code are read from currencyInfo, not from the top-level object; whatever
        // getJsonObjectValue returns when that key is absent is passed straight to the next two
        // reads.
        JSONObject currencyInfo = getJsonObjectValue(jsonObject, "currencyInfo");
        this.displayName = getJsonStringValue(currencyInfo, "displayName");
        this.code = getJsonStringValue(currencyInfo, "code");
        this.currency = getJsonStringValue(jsonObject, "currency");
        this.rechargeValue = getJsonDoubleValue(jsonObject, "rechargeValue");
    }

    private final String id;
    private final String billingModel;
    private final double balance;
    private final String expiration;
    private final String displayName;
    private final String code;
    private final String currency;
    private final double rechargeValue;

    public String getId() {
        return id;
    }

    public String getBillingModel() {
        return billingModel;
    }

    public double getBalance() {
        return balance;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCode() {
        return code;
    }

    public double getRechargeValue() { return rechargeValue; }

    public String getCurrency() { return currency; }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("billingModel", billingModel);
        jsonObject.put("balance", balance);
        jsonObject.put("expiration", expiration);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder jsonStr = new StringBuilder();

        jsonStr.append("{");
        jsonStr.append("\"billingModel\":\"").append(billingModel).append("\",");
        jsonStr.append("\"value\":").append(balance).append(",");
        // Expiration is quoted as it is; a null expiration becomes the text null inside quotes.
        jsonStr.append("\"expiration\":").append("\"").append(expiration).append("\"");
        jsonStr.append("}");

        return jsonStr.toString().replace("/", "\\/");
    }

    /**
     * Prints billingModel after the label currency=, then expiration; the other fields don't
     * appear.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BalanceInformation");
        sb.append("{currency='").append(billingModel).append('\'');
        sb.append(", expiration='").append(expiration).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

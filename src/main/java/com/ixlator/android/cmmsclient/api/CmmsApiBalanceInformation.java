package com.ixlator.android.cmmsclient.api;

/**
 * Balance as handed to the application. The no-argument form is an empty balance: null texts and
 * zero amounts.
 */
public class CmmsApiBalanceInformation extends BaseCmmsObject {

    private final String id;
    private final String billingModel;
    /**
     * Amounts are doubles and the expiration is a string. Nothing here parses or rounds them.
     */
    private final double balance;
    private final String expiration;
    private final String displayName;
    private final String code;
    private final double rechargeValue;
    private final String currency;

    /**
     * Zero amounts here match a real zero balance. Only the null texts set the empty form apart.
     */
    public CmmsApiBalanceInformation() {
        this(null, null, 0, null, null, null, 0, null);
    }

    /**
     * Takes eight positional values, with the two doubles third and seventh. Mixing up the many
     * strings still compiles.
     */
    public CmmsApiBalanceInformation(String id, String billingModel, double balance, String expiration,
                                     String displayName, String code, double rechargeValue,
                                     String currency) {
        this.id = id;
        this.billingModel = billingModel;
        this.balance = balance;
        this.expiration = expiration;
        this.displayName = displayName;
        this.code = code;
        this.rechargeValue = rechargeValue;
        this.currency = currency;
    }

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

    public double getRechargeValue() {
        return rechargeValue;
    }

    public String getCurrency() {
        return currency;
    }
}

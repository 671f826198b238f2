package com.oblezo.android.dbcontacttest;

public class NativeAddress
{
    private int addressType;
    private String fullAddress;
    private String addressTypeStr;
    private String typeStr;
    /**
     * The id is -1 for an address built locally, and the id of the data row when it was read from
     * the provider.
     */
    public final long _id;
    public boolean deleted;
    public boolean edited;

    /**
     * typeStr may be null; getAddressTypeStr then falls back to the label derived from
     * addressType.
     */
    public NativeAddress(long _id, int addressType, String fullAddress, String typeStr)
    {
        this.addressType = addressType;
        // The label is looked up once, here, from the platform's postal address type names, and
        // there is no setter to change the type afterwards.
        this.addressTypeStr = NativeContactUtils.getTypeAsString(addressType, android.R.array.postalAddressTypes);
        this.fullAddress = fullAddress;
        this._id = _id;
        this.typeStr = typeStr;
    }

    public int getAddressType()
    {
        return addressType;
    }

    public String getFullAddress()
    {
        return fullAddress;
    }

    public String getTypeStr()
    {
        return typeStr;
    }

    public String getAddressTypeStr()
    {
        // The raw label from the provider takes precedence over the derived label.
        return typeStr != null ? typeStr : addressTypeStr;
    }
}

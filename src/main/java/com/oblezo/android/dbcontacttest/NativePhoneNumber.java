package com.oblezo.android.dbcontacttest;

public class NativePhoneNumber {
	private int phoneType;
	private String number;
	private String phoneTypeStr;
	private String typeStr;
	public final long _id;
	public boolean deleted;
	public boolean edited;
	
	public NativePhoneNumber(){
		_id = -1;
	}

	/**
	 * These values match the type codes of ContactsContract Phone rows and are not contiguous; for
	 * example, OTHER is 7 and MAIN is 12.
	 */
	public static final int PHONE_TYPE_CUSTOM 	= 0;
    public static final int PHONE_TYPE_HOME 	= 1;
    public static final int PHONE_TYPE_MOBILE 	= 2;
    public static final int PHONE_TYPE_WORK 	= 3;
    public static final int PHONE_TYPE_MAIN  	= 12;
    public static final int PHONE_TYPE_OTHER  	= 7;
	
	
	/**
	 * phoneObject constructor
	 * @param number
	 */
	public NativePhoneNumber(int phoneType, String number) {
		this.phoneType = phoneType;
        this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);
		this.number = number;
		this._id = -1;
	}
	
	
	public NativePhoneNumber(long _ID ,int phoneType, String number, String typeStr) {
		this.phoneType = phoneType;
		this.number = number;
		this._id = _ID;
		this.typeStr = typeStr;
        this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);
	}
	
	/**
	 * get phoneType (Mobile, Home, Work, ect)
	 * @return number phone type
	 */
	public int getPhoneType() {
		return phoneType;
	}
	
	/**
	 * set number phone type
	 * @param phoneType
	 */
	public void setPhoneType(int phoneType) {
		this.phoneType = phoneType;
        this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);
	}
	
	/**
	 * get phone type as a string
	 * @return string
	 */
	public String getTypeStr() {
		return typeStr;
	}
	
	public String getPhoneTypeStr() {
		// The custom label from the provider takes precedence over the label derived from
		// phoneType.
		return typeStr != null ? typeStr : phoneTypeStr;
	}

	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}

	/**
	 * This overrides only the derived label; a non-null typeStr still wins in getPhoneTypeStr.
	 */
	public void setPhoneTypeStr(String typeStr) {
		this.phoneTypeStr = typeStr;
	}

	/**
	 * get number according to type
	 * @return phone number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * set a number for selected type
	 * @param number
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "NativePhoneNumberObject [phoneType=" + phoneType + ", _ID=" + this._id
				+ ", phoneTypeStr=" + phoneTypeStr  + ", number=" + number + "]";
	}
}

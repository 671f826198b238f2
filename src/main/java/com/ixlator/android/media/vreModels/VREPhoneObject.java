package com.ixlator.android.media.vreModels;

import android.content.Context;

import com.ixlator.android.media.R;
import com.ixlator.android.media.service.AcNlpServiceConnection;

/**
 * Class that resembles the phone parts of contacts needed for the VRE
 */

public class VREPhoneObject {

    /**
     * Enum for differentiating between phone types
     */
    public enum DeviceType {
        /**
         * NONE is returned for any type string that matches none of the localized names, including
         * custom labels.
         */
        MOBILE, WORK, HOME, NONE
    }

    // a custom label
    public static final int PHONE_TYPE_CUSTOM = 0;
    // a telephone number at a person's home
    public static final int PHONE_TYPE_HOME = 1;
    // a cellular or mobile telephone number.
    public static final int PHONE_TYPE_MOBILE = 2;
    // a telephone number at a place of work.
    public static final int PHONE_TYPE_WORK = 3;
    // a telephone number with type not categorized above.
    public static final int PHONE_TYPE_OTHER = 7;

    /**
     * Not handled in getTypeName, so a main number is labelled with the "other" name and getType
     * reports NONE for it.
     */
    public static final int PHONE_TYPE_MAIN = 12;

    // type number
    private int type;
    // string representation of the type
    private String phoneType;
    //phone number
    private String number;

    public VREPhoneObject() {
    }

    /**
     * The type name is resolved at construction, so the service connection must already hold an
     * application context here.
     */
    public VREPhoneObject(int type, String number) {
        this.type = type;
        this.phoneType = getTypeName(type);
        this.number = number;
    }

    /**
     * gets the phone number type even if it is custom.
     *
     * @return a string representing the phone type.
     */
    public String getPhoneType() {
        return phoneType;
    }

    /**
     * sets the phone number type even if it is custom.
     */
    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    /**
     * gets the phone number.
     *
     * @return a string representing the phone number.
     */
    public String getNumber() {
        return number;
    }

    /**
     * sets the phone number.
     *
     * @param number represents the number to set.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Extracts the type of number by comparing the type name with the localized type names
     *
     * @return the DeviceType corresponding to the phone type
     */
    public DeviceType getType() {
        // Classification depends on the current locale's strings, so the same object can give
        // different results if the app language changes after construction.
        Context context = AcNlpServiceConnection.getInstance().getAppContext();
        // Only phoneType is lowercased, so this matches only when the localized resource strings
        // are themselves lowercase. A null phoneType, as left by the no-argument constructor,
        // throws NullPointerException.
        if (phoneType.toLowerCase().equals(context.getString(R.string.phone_type_name_extension)) ||
                phoneType.toLowerCase().equals(context.getString(R.string.phone_type_name_work))) {
            return DeviceType.WORK;
        } else if (phoneType.toLowerCase().equals(context.getString(R.string.phone_type_name_mobile))) {
            return DeviceType.MOBILE;
        } else if (phoneType.toLowerCase().equals(context.getString(R.string.phone_type_name_home))) {
            return DeviceType.HOME;
        } else {
            return DeviceType.NONE;
        }
    }

    /**
     * Helper function to create the phone type string based on the corresponding type number
     *
     * @param type int of the phone type, use public static final ints of this class to determine type
     * @return a string representation of the type, unknown types map to other
     */
    private String getTypeName(int type) {
        String typeName;
        Context context = AcNlpServiceConnection.getInstance().getAppContext();
        switch (type) {
            case PHONE_TYPE_HOME:
                typeName = context.getString(R.string.phone_type_name_home);
                break;
            case PHONE_TYPE_MOBILE:
                typeName = context.getString(R.string.phone_type_name_mobile);
                break;
            case PHONE_TYPE_WORK:
                typeName = context.getString(R.string.phone_type_name_work);
                break;
            default:
            // The default label falls through to the same branch as PHONE_TYPE_OTHER, so unknown
            // codes such as 0 or 12 get the "other" name.
            case PHONE_TYPE_OTHER:
                typeName = context.getString(R.string.phone_type_name_other);
                break;
        }
        return typeName;
    }

    /**
     * @return a nicely formatted string representation of the phone
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VREPhoneObject{");
        sb.append("type=").append(type);
        sb.append(", phoneType='").append(phoneType).append('\'');
        sb.append(", number='").append(number).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * function to get the correctly translated type name
     *
     * @return a string of the correct translated type
     */
    public String getTypeByLangugae() {
        String type;
        // This reads phone_type_* strings for display, which are separate from the
        // phone_type_name_* strings used for matching.
        switch (getType()) {
            case WORK:
                type = AcNlpServiceConnection.getInstance().getAppContext().getString(R.string.phone_type_work);
                break;
            case HOME:
                type = AcNlpServiceConnection.getInstance().getAppContext().getString(R.string.phone_type_home);
                break;
            case MOBILE:
                type = AcNlpServiceConnection.getInstance().getAppContext().getString(R.string.phone_type_mobile);
                break;
            //this covers NONE
            default:
                type = AcNlpServiceConnection.getInstance().getAppContext().getString(R.string.phone_type_other);
        }
        return type;
    }

    /**
     * overridden equality check
     *
     * @param o object to compare against
     * @return true if the objects are the same or if type, phone type and number match
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        VREPhoneObject that = (VREPhoneObject) o;

        // Equality calls getType(), which needs the application context, so equals and hashCode
        // cannot run before the service connection is set up.
        if (getType() != that.getType())
            return false;
        // The integer type field is not compared, so a code-0 and a code-7 phone with the same
        // name and number are equal.
        if (getPhoneType() != null ? !getPhoneType().equals(that.getPhoneType()) : that.getPhoneType() != null)
            return false;
        return getNumber() != null ? getNumber().equals(that.getNumber()) : that.getNumber() == null;

    }

    /**
     * overridden hash code based on type, phone type and number
     *
     * @return hash code of the object
     */
    @Override
    public int hashCode() {
        // The enum ordinal is used so that equal objects share a hash, matching the getType()
        // check in equals. For example, MOBILE has ordinal 0, so the hash is 31*31*0 plus the
        // phoneType and number terms.
        int result = getType().ordinal();
        result = 31 * result + (getPhoneType() != null ? getPhoneType().hashCode() : 0);
        result = 31 * result + (getNumber() != null ? getNumber().hashCode() : 0);
        return result;
    }
}

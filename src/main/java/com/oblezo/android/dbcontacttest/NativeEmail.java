/*
 * Holds one email entry of a contact, with its numeric type and two labels. emailTypeStr is
 * derived from the type through the platform emailAddressTypes array, and typeStr is a label
 * passed in from the data row. getEmailTypeStr prefers typeStr when it is set.
 */
package com.oblezo.android.dbcontacttest;

public class NativeEmail
{
    private int emailType;
    private String email;
    private String emailTypeStr;
    private String typeStr;
    /**
     * -1 marks an entry built without a data-row id.
     */
    public final long _id;
    public boolean deleted;
    public boolean edited;

    //constructors
    public NativeEmail()
    {
        _id = -1;
    }

    public NativeEmail(int emailType, String email)
    {
        this.emailType = emailType;
        // Deriving the label needs a context from AndroidAdapter, so these constructors and
        // setType work only once one is available.
        this.emailTypeStr = NativeContactUtils.getTypeAsString(emailType, android.R.array.emailAddressTypes);
        this.email = email;
        this._id = -1;
    }

    public NativeEmail(long _id, int emailType, String email, String emailTypeStr)
    {
        this.emailType = emailType;
        this.emailTypeStr = NativeContactUtils.getTypeAsString(emailType, android.R.array.emailAddressTypes);
        this.email = email;
        this._id = _id;
        this.typeStr = emailTypeStr;
    }

    public int getEmailType()
    {
        return emailType;
    }

    public void setType(int emailType)
    {
        this.emailType = emailType;
        // Recomputes the derived label so it follows the new type; typeStr is left unchanged and
        // still wins in getEmailTypeStr.
        this.emailTypeStr = NativeContactUtils.getTypeAsString(emailType, android.R.array.emailAddressTypes);
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getTypeStr()
    {
        return typeStr;
    }

    public void setTypeStr(String typeStr)
    {
        this.typeStr = typeStr;
    }

    public String getEmailTypeStr()
    {
        return typeStr != null ? typeStr : emailTypeStr;
    }

    @Override
    public String toString()
    {
        return "NativeEmailObject [_ID=" + _id + ", type=" + emailTypeStr + ", email=" + email + "]";
    }
}

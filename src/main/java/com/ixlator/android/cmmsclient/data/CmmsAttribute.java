package com.ixlator.android.cmmsclient.data;

/**
 * One name-value pair of CmmsAttributes. Gson writes the fields by name, so the JSON is
 * {"name":...,"value":...}.
 */
class CmmsAttribute
{
    /**
     * Never read in Java. Gson reads these fields by reflection, so renaming them changes the
     * JSON.
     */
    private final String name;
    private final String value;

    CmmsAttribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
}

/*
 * Collects name/value pairs and serializes itself to JSON with Gson, which reflects over the
 * fields.
 */
package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CmmsAttributes
{
    /**
     * Gson uses this field name as the JSON key, so renaming it changes the output.
     */
    List<CmmsAttribute> attributes = new ArrayList<>();

    public void addAttribute(String name, String value)
    {
        attributes.add(new CmmsAttribute(name, value));
    }

    public String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}

/*
 * A JSON-convertible wrapper around an ordered list of BlackListManipulationInstruction values
 * held under the key "instructions". It is either built by copying a caller's list or parsed from
 * JSON. The parser accepts that key holding either a single instruction object or an array of
 * them, and delegates each element to the instruction's own JSON constructor. Callers only get a
 * read-only view of the list.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BlackListManipulationList extends BaseJsonObject implements Jsonable
{
    private final List<BlackListManipulationInstruction> instructions = new ArrayList<>();

    /**
     * Copies the elements, so later changes to the caller's list do not affect this object. A null
     * list makes addAll throw NullPointerException.
     */
    BlackListManipulationList(List<BlackListManipulationInstruction> instructions)
    {
        this.instructions.addAll(instructions);
    }

    BlackListManipulationList(JSONObject jsonObject) throws JSONException
    {
        Object obj = getObjectValue(jsonObject, "instructions");
        // With no value for the key, nothing is added and the list stays empty.
        if (obj != null) {
            if (obj instanceof JSONObject) {
                JSONObject instructionObj = (JSONObject) obj;
                BlackListManipulationInstruction instruction = new BlackListManipulationInstruction(instructionObj);
                instructions.add(instruction);
            } else {
                // Any value that is not a single JSONObject is cast to JSONArray, so another type
                // such as a string raises ClassCastException.
                JSONArray array = (JSONArray) obj;
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws JSONException for an element that is not an object,
                    // which aborts the whole parse.
                    JSONObject instructionObj = array.getJSONObject(i);
                    BlackListManipulationInstruction instruction = new BlackListManipulationInstruction(instructionObj);
                    instructions.add(instruction);
                }
            }
        }
    }

    List<BlackListManipulationInstruction> getInstructions()
    {
        // An unmodifiable view backed by the internal list, not a copy.
        return Collections.unmodifiableList(instructions);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        writeList(jsonObject, "instructions", instructions);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // An empty list produces "{}" with no instructions key at all.
        if(!instructions.isEmpty())
        {
            sb.append("\"instructions\":");
            sb.append(jsonCollectionStr(instructions, true));
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("BlackListManipulationList");
        sb.append(", instructions=").append(instructions);
        sb.append('}');
        return sb.toString();
    }
}

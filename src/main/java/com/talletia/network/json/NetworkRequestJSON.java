/*
 * Base for requests whose response is a JSON envelope with an integer code. The final
 * parseResult(String) checks the envelope, and only for code 0 passes the object to the subclass's
 * parseResult(JSONObject). It records the outcome in mResult. Callers receive either the parsed
 * object or a message string, so they should check mResult rather than the return type alone.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkRequestJSON extends NetworkRequest
{
	public NetworkRequestJSON(NetworkClient client, int requestCode)
	{
		super(client, requestCode);
	}

	@Override
	protected final Object parseResult(String result)
	{
	    // A null or empty response skips parsing and falls through to the fixed fallback message.
	    if (result != null && result.length() > 0)
        {
            try
            {
                JSONObject json = new JSONObject(result);
                int code = json.getInt("code");
                if (code == 0)
                {
                    // mResult is set to 0 only after the subclass parse succeeds. If that parse
                    // throws, the exception is caught below, mResult keeps its earlier value, and
                    // the fallback message is returned.
                    Object object = parseResult(json);
                    mResult = 0;
                    return object;
                }
                
                // A nonzero code is stored even when the error text turns out to be missing or
                // empty, in which case the fallback message is returned alongside that code.
                mResult = code;
                
                // getString throws when error is absent, and that path also ends at the fallback
                // message.
                String error = json.getString("error");
                if (error != null && error.length() > 0)
                {
                    return error;
                }
            } 
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
	    
	    // This one literal is returned for empty responses, malformed JSON, missing keys and code
	    // failures without error text.
	    return "请求失败";
	}

	protected abstract Object parseResult(JSONObject result)throws JSONException;
}

/*
 * Asks the server whether a newer app build exists. setData stores the installed version code,
 * sendRequest posts it as {"version_code": n} without any token, and parseResult copies the
 * reply's message and path into an UpdateModel.
 */
package com.talletia.network.json;

import com.talletia.model.UpdateModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateRequest extends NetworkRequestJSON {
    
    public static final String URL = "http://203.0.113.10:9002/checkUpdate";

    /**
     * Stays 0 when setData is never called, and that 0 is then posted as-is.
     */
    private int mVersionCode;

    public CheckUpdateRequest(NetworkClient client, int requestCode) {
        super(client, requestCode);
    }
    
    public void setData(int versionCode) {
        mVersionCode = versionCode;
    }

    @Override
    protected String sendRequest() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("version_code", mVersionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return HttpTools.httpPostRequest(URL, obj.toString());
    }

    @Override
    protected Object parseResult(JSONObject result) throws JSONException {
        UpdateModel update = new UpdateModel();
        // Both keys are required; a reply lacking either throws JSONException and no UpdateModel
        // is returned.
        update.message = result.getString("message");
        update.path = result.getString("path");

        return update;
    }
    
}

/*
 * Requests a verification code for a password reset. It reuses the inherited mPhone and the
 * inherited result parsing, and replaces only sendRequest, which posts {"phone": ...} to the reset
 * endpoint without any token.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetResetPwdVerifyCodeRequest extends GetVerifyCodeRequest {
    
    /**
     * Private to this class and used only by its own sendRequest.
     */
    private static final String URL = "http://203.0.113.10:9002/getResetPwdVerifyCode";

    public GetResetPwdVerifyCodeRequest(NetworkClient client, int requestCode) {
        super(client, requestCode);
    }

    @Override
    protected String sendRequest() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("phone", mPhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return HttpTools.httpPostRequest(URL, obj.toString());
    }

}

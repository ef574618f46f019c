/*
 * Exchanges an authorization type, type id and token for a logged-in user. setData stores the
 * three values, putting the token through the inherited setToken. sendRequest posts them as a JSON
 * body to the authorize endpoint, and parseResult turns the reply into a LoginModel with a nested
 * UserInfoModel. parseResult also registers the returned uid as a push alias before returning, so
 * a successful parse has that side effect too.
 */
package com.talletia.network.json;

import com.talletia.Talletia_i.TalletiaApplication;
import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeRequest extends NetworkRequestJSON {
    public static final String URL = "http://203.0.113.10:9002/authorize";

    private String mType;
    private String mTypeId;


    public AuthorizeRequest(NetworkClient client, int requestCode) {
        super(client, requestCode);
    }

    /**
     * Must run before sendRequest, because sendRequest reads mToken back from the base class that
     * setToken writes it to.
     */
    public void setData(String type, String typeId, String token) {
        setToken(token, null);
        mType = type;
        mTypeId = typeId;
    }

    @Override
    protected String sendRequest() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", mToken);
            obj.put("type", mType);
            obj.put("type_id", mTypeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return HttpTools.httpPostRequest(URL, obj.toString());
    }

    @Override
    protected Object parseResult(JSONObject result) throws JSONException {

        LoginModel model = new LoginModel();
        model.userinfo = new UserInfoModel();
        // Every key read with getString or getInt is required: a missing key throws JSONException
        // and no model is returned. The reply uses "typeId" while the request sends "type_id".
        model.type = result.getString("type");
        model.typeId = result.getString("typeId");
        model.token = result.getString("token");
        model.userinfo.uid = result.getInt("uid");
        model.userinfo.name = result.getString("name");
        model.userinfo.avatar_url = result.getString("avatar_url");
        model.userinfo.gender = result.getInt("gender");
        
        // Register the user id as push alias
        try {
            PushAgent pushAgent = PushAgent.getInstance(TalletiaApplication.getApplication());
            pushAgent.addAlias(String.valueOf(model.userinfo.uid), "TALLETIA_UID");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        return model;
    }
}

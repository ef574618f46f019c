/*
 * Logs in through a third-party account. It sends the provider type, the account id and the
 * provider's token, and receives the same LoginModel shape as a phone login. After parsing, the
 * uid is registered as a push alias, with any failure printed and ignored. No session token is
 * appended to the URL.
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

public class OauthRequest extends NetworkRequestJSON
{
    private final String URL = "http://203.0.113.1:9002/oauth";
    String mType;
    String mTypeId;
    /**
     * This field hides the inherited mToken. Inside this class, mToken is the provider token given
     * to setData, and that value is what goes into the body.
     */
    String mToken;

    public OauthRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    public void setData(String type, String typeId, String token)
    {
        mType = type;
        mTypeId = typeId;
        mToken = token;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("type", mType);
            data.put("typeId", mTypeId);
            data.put("token", mToken);
        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        return HttpTools.httpPostRequest(URL, data.toString());
    }

    @Override
    protected Object parseResult(JSONObject result) throws JSONException
    {
        LoginModel model = new LoginModel();
        model.userinfo = new UserInfoModel();

        model.token = result.getString("token");
        // Unlike a phone login, type and typeId come from the server. typeId is optional and
        // becomes an empty string when absent.
        model.type = result.getString("type");
        model.typeId = result.optString("typeId");
        model.userinfo.uid = result.getInt("uid");
        model.userinfo.name = result.getString("name");
        model.userinfo.avatar_url = result.getString("avatar_url");
        model.userinfo.gender = result.getInt("gender");

        try
        {
            // Registration happens only after all required fields were read, so a response missing
            // one of them never creates an alias.
            PushAgent pa = PushAgent.getInstance(TalletiaApplication.getApplication());
            pa.addAlias(String.valueOf(model.userinfo.uid),
                    "TALLETIA_UID");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return model;
    }
}

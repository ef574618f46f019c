/*
 * Uploads an image file as the user's avatar through HttpTools.uploadAvatar, with the session
 * token in the URL. It returns the URL of the stored picture.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAvatarRequest extends NetworkRequestJSON
{
    private File mFile;
    private final String URL = "http://203.0.113.1:9002/uploadAvatar?token=";
    
    public UploadAvatarRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    public void setData(File file)
    {
        mFile = file;
    }

    @Override
    protected String sendRequest()
    {
        // The file object is passed through untouched, so reading and encoding it are left to
        // HttpTools.
        return HttpTools.uploadAvatar(URL + mToken, mFile);
    }
    
    @Override
    protected Object parseResult(JSONObject data)
            throws JSONException
    {
        // The caller receives pic_url as a String, and a reply without it gives the fallback
        // message instead.
        return data.getString("pic_url");
    }
}

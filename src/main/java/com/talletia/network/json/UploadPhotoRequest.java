/*
 * Uploads a new photo through HttpTools.uploadPhoto, with the session token in the URL, and
 * returns a PhotoModel built from the server's reply. It differs from UpdatePhotoRequest only in
 * endpoint and helper.
 */
package com.talletia.network.json;

import com.talletia.model.PhotoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotoRequest extends NetworkRequestJSON
{
    private PhotoModel mPhoto;
    private final String URL = "http://203.0.113.1:9002/uploadPhoto?token=";
    
    public UploadPhotoRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    public void setData(PhotoModel photo)
    {
        mPhoto = photo;
    }
    
    @Override
    protected String sendRequest()
    {
        // The model is handed over as-is, so HttpTools decides which of its fields are uploaded.
        return HttpTools.uploadPhoto(URL + mToken, mPhoto);
    }
    
    @Override
    protected void onPreExecute()
    {
        // This adds nothing beyond the parent's pre-execution step.
        super.onPreExecute();
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        return new PhotoModel(data);
    }

}

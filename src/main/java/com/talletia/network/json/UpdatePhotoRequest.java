/*
 * Sends an edited photo through HttpTools.updatePhoto, with the session token in the URL, and
 * returns the server's version of the photo as a new PhotoModel.
 */
package com.talletia.network.json;

import com.talletia.model.PhotoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhotoRequest extends NetworkRequestJSON
{
    private final String URL = "http://203.0.113.1:9002/updatePhoto?token=";
    private PhotoModel mPhoto;
    
    public UpdatePhotoRequest(NetworkClient client, int requestCode)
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
        // The upload and its encoding belong to HttpTools. This class only builds the URL and
        // hands over the model set in setData.
        return HttpTools.updatePhoto(URL + mToken, mPhoto);
    }
    
    @Override
    protected void onPreExecute()
    {
        // This only delegates to the parent and adds no behaviour.
        super.onPreExecute();
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        // A fresh PhotoModel is built from the reply, not the one that was sent, so the caller
        // should use the returned object.
        return new PhotoModel(data);
    }
}

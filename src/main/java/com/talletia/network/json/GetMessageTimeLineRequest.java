/*
 * Retrieves the user's message timeline relative to a given message id. setData stores that id,
 * and sendRequest posts it as last_id with the token appended to the URL. parseResult wraps the
 * reply's "messages" array in a MessageListModel whose list holds one MessageModel per element, in
 * reply order.
 */
package com.talletia.network.json;

import com.talletia.model.MessageListModel;
import com.talletia.model.MessageModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageTimeLineRequest extends NetworkRequestJSON {
    
    private final String URL = "http://203.0.113.10:9002/getMessageTimeLine?token=";

    private int mLastId;

    public GetMessageTimeLineRequest(NetworkClient client, int requestCode) {
        super(client, requestCode);
    }

    public void setData(int lastId) {
        // Posted as last_id; it is 0 if setData was never called.
        mLastId = lastId;
    }

    @Override
    protected String sendRequest() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("last_id", mLastId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return HttpTools.httpPostRequest(URL + mToken, obj.toString());
    }

    @Override
    protected Object parseResult(JSONObject result) throws JSONException {
        MessageListModel messageListModel = new MessageListModel();
        // Created before the array is read, so an empty "messages" array still returns a model
        // with an empty, non-null list.
        messageListModel.messageList = new ArrayList<MessageModel>();
        // Throws JSONException when "messages" is missing, so no partial model reaches the caller.
        JSONArray jsonArray = result.getJSONArray("messages");
        if (jsonArray != null && jsonArray.length() > 0) {
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                messageListModel.messageList.add(new MessageModel(jsonArray.getJSONObject(i)));
            }
        }

        return messageListModel;
    }
}

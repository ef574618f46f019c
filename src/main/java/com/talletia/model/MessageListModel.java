/*
 * Holds a list of MessageModel entries, with no behaviour of its own.
 */
package com.talletia.model;

import java.util.ArrayList;

public class MessageListModel {
	public ArrayList<MessageModel> messageList;
}

/*
 * Holds a list of comments together with an integer count, and has no behaviour of its own.
 */
package com.talletia.model;

import java.util.ArrayList;

public class CommentListModel {
	public ArrayList<CommentModel> list;
	public int count;
}

/*
 * Holds a like count and a state integer, with no behaviour of its own.
 */
package com.talletia.model;

public class LikeModel {
	public int count;
	public int state;
}

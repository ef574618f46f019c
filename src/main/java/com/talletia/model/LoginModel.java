/*
 * Holds the result of a login: the user's profile, a token and two type strings.
 */
package com.talletia.model;

public class LoginModel {
	public UserInfoModel userinfo;
	public String token;
	public String type;
	public String typeId;
}

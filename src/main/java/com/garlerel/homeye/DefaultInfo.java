/*
 * Returns the fixed default login name and password, and the policy page address.
 */
package com.garlerel.homeye;

public class DefaultInfo {
	public static String getAdmin() {
		return "admin";
	}

	public static String getAdminPw() {
		return "admin";
	}

	public static String getPolicyURL() {
		return "https://homeye.example/policy.html";
	}
}

package com.brivatro.crouchingpanda;

// SKELETON so the tree compiles: to be written for real.
public class Petshow {
	public static class UserInfo { public String email; public String password; }
	public static String curUploadTmpFile;
	public static UserInfo loadUserInfo() { return null; }
	public static String loadLangFilter() { return ""; }
}

package com.jalriro.base.core.dto;

/**
 * The signed-in vendor account, stored as JSON by UserSession; sid is the session the server gave.
 */
public class UserInfo {
    public String systemUserId;
    public String account;
    public String name;
    public String photoUrl;
    public String app;
    public String sid;
}

/*
 * Carries an app key, a message and a success flag.
 */
package com.torvito.sdk.backend.model;

public class NoticeCredential {
    public String app_key;
    public String msg;
    public boolean success;
}

package com.torvito.sdk.backend.model;

/**
 * The enable object of the notice response; no field of it is read.
 */
public class NoticeEnable {
}

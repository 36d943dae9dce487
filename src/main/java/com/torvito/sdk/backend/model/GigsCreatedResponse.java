/*
 * Carries a created gig's title, submission and task ids, coins and automated flag.
 */
package com.torvito.sdk.backend.model;

public class GigsCreatedResponse {
    public String title;
    public String submitted_id;
    public int coin;
    public int task_id;
    public boolean automated;
}

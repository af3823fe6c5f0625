package com.facebook;

/** Stand-in for Facebook's Graph API response. */
public class GraphResponse {
}

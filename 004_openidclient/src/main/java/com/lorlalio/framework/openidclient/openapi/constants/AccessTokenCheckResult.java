/*
 * Outcomes of checking an access token: valid, not valid, or expired.
 */
package com.lorlalio.framework.openidclient.openapi.constants;

public enum AccessTokenCheckResult{
    CheckOK,
    NotValidAccessToken,
    AccessTokenExpired;
}

/* Stand-in for MSAL's IAccount. */
package com.microsoft.identity.client;

import java.util.Map;

public interface IAccount {
    String getUsername();

    String getAuthority();

    Map<String, ?> getClaims();
}

/* Stand-in for MSAL's Prompt. */
package com.microsoft.identity.client;

public enum Prompt {
    LOGIN
}

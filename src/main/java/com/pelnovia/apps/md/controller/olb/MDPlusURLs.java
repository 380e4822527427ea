/*
 * Each constant is a service endpoint whose full https URL is built once in the constructor by
 * appending its path to one fixed base.
 */
package com.pelnovia.apps.md.controller.olb;

import java.net.URI;
import java.net.URISyntaxException;

public enum MDPlusURLs {
    REGISTER_PUBKEY("register_key"),
    KEY_STATUS_BASE("get_status"),
    SHOW_ACCOUNT("me"),
    EXCHANGE_SIG_FOR_TOKEN("get_token"),
    GET_NONCE("get_nonce"),
    PLAID_LINK("plaid_link"),
    REMOVE_KEY_PAYLOAD("del_key_payload"),
    SET_TOKEN_COOKIE("set_token");

    private final String url;

    MDPlusURLs(String path) {
        this.url = "https://api.vendor.example/svc/" + path;
    }

    public String getURL() {
        return this.url;
    }

    /**
     * A new URI is parsed from the stored string on each call.
     */
    public URI getURI() throws URISyntaxException {
        return new URI(this.getURL());
    }
}

/*
 * Each constant maps an endpoint path to a full URL under one fixed API base, and the URI getter
 * parses that URL again on each read.
 */
package com.pelnovia.apps.md.controller.olb

import java.net.URI
import java.net.URISyntaxException

enum class MDPlusURLs(path: String) {
    REGISTER_PUBKEY("register_key"),
    KEY_STATUS_BASE("get_status"),
    SHOW_ACCOUNT("me"),
    EXCHANGE_SIG_FOR_TOKEN("get_token"),
    GET_NONCE("get_nonce"),
    PLAID_LINK("plaid_link"),
    REMOVE_KEY_PAYLOAD("del_key_payload"),
    SET_TOKEN_COOKIE("set_token");

    val URL = "https://service.example/api/$path"

    @get:Throws(URISyntaxException::class)
    val URI: URI
        get() = URI(URL)
}

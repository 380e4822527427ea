/*
 * Supplies the proxy user name and password stored in the app preferences whenever Java networking
 * asks for credentials.
 */
package com.pelnovia.apps.md.controller

/** provide proxy name / password to authenticator  */
internal class MainProxyAuthenticator(private val main: Main) : java.net.Authenticator() {

    override fun getPasswordAuthentication(): java.net.PasswordAuthentication? {
        // Requests that are not for a proxy get null, so server logins are not answered with these
        // settings.
        if (requestorType != java.net.Authenticator.RequestorType.PROXY) return null
        val user = main.preferences!!.getSetting("net.proxy_user", "")
        val pass = main.preferences!!.getSetting("net.proxy_pass", "")
        val passchars = pass!!.toCharArray()
        return java.net.PasswordAuthentication(user, passchars)
    }

}

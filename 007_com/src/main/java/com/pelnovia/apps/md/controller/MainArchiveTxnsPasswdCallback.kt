/*
 * Answers secret-key requests with the encryption key of the book whose transactions are being
 * archived, whatever hint or data name is passed.
 */
package com.pelnovia.apps.md.controller

import com.pelnovia.security.SecretKeyCallback
import com.pelnovia.security.SecretKeyVerifier

/**
 * provides the password of the book whose transactions are being archived
 */
internal class MainArchiveTxnsPasswdCallback(private val fromBookWrapper: AccountBookWrapper) : SecretKeyCallback {

    /**
     * The verifier is ignored, so the key is returned without being checked here.
     */
    override fun setVerifier(verifier: SecretKeyVerifier?) {
    }

    override fun getPassphrase(hint: String?): String? {
        return this.fromBookWrapper.getEncryptionKey()
    }

    override fun getPassphrase(dataName: String?, hint: String?): String? {
        return this.fromBookWrapper.getEncryptionKey()
    }

}

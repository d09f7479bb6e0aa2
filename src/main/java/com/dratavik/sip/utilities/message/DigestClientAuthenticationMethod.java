package com.dratavik.sip.utilities.message;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * Computes the client's answer to a digest challenge (RFC 2617): MD5(HA1 ":" nonce ":" HA2)
 * without qop, and MD5(HA1 ":" nonce ":" nc ":" cnonce ":auth:" HA2) for qop auth, with
 * HA1 = MD5(username ":" realm ":" password) and HA2 = MD5(method ":" uri), each in lowercase hex.
 */
public class DigestClientAuthenticationMethod {

    private static final Logger log = Logger.getLogger(DigestClientAuthenticationMethod.class);

    /** The nonce count of the one answer given to each challenge. */
    public static final String NONCE_COUNT = "00000001";
    /** The qop value answered whenever a challenge offers qop. */
    public static final String QOP_AUTH = "auth";

    private String realm;
    private String userName;
    private String uri;
    private String nonce;
    private String password;
    private String method;
    private String cnonce;
    private MessageDigest messageDigest;

    /**
     * Takes the challenge's values and the digest of the named algorithm.
     * @param realm
     * @param userName
     * @param uri
     * @param nonce
     * @param password
     * @param method
     * @param cnonce the client's nonce for qop auth, or null without qop
     * @param algorithm such as "MD5"
     * @throws Exception when the algorithm is unavailable
     */
    public void initialize(String realm, String userName, String uri, String nonce, String password,
                           String method, String cnonce, String algorithm) throws Exception {
        this.realm = realm;
        this.userName = userName;
        this.uri = uri;
        this.nonce = nonce;
        this.password = password;
        this.method = method;
        this.cnonce = cnonce;
        this.messageDigest = MessageDigest.getInstance(algorithm);
    }

    /**
     * @return the value of the <code>response</code> parameter, in lowercase hex
     */
    public String generateResponse() {
        if (log.isDebugEnabled()) {
            log.debug("DigestClientAuthenticationMethod.generateResponse() - realm: " + realm + ", uri: " + uri + ", method: " + method);
        }
        String ha1 = hash(userName + SipUtil.COLON + realm + SipUtil.COLON + password);
        String ha2 = hash(method + SipUtil.COLON + uri);
        if (cnonce != null) {
            return hash(ha1 + SipUtil.COLON + nonce + SipUtil.COLON + NONCE_COUNT + SipUtil.COLON + cnonce + SipUtil.COLON + QOP_AUTH + SipUtil.COLON + ha2);
        }
        return hash(ha1 + SipUtil.COLON + nonce + SipUtil.COLON + ha2);
    }

    private String hash(String value) {
        return SipUtil.toHexString(messageDigest.digest(value.getBytes(StandardCharsets.UTF_8)));
    }
}

package com.dratavik.sip.utilities.message;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * Simple utility class for common sip stack tasks that are used across several areas in the system.
 */
public class SipUtil {

    private static final Logger log = Logger.getLogger(SipUtil.class);

    public static final String BRANCH_MAGIC_COOKIE = "z9hG4bK";
    public static final String SIP_PROTOCOL = "sip";
    public static final String COLON = ":";
    public static final String FORWARD_SLASH = "/";
    public static final String SEMI_COLON = ";";
    public static final String AT = "@";
    public static final String EMPTY = "";
    public static final String SIP_PROTOCOL_HEADER = SIP_PROTOCOL + COLON;

    private static final String MESSAGE_DIGEST = "MD5";
    /**
     * The prefix begins with BRANCH_MAGIC_COOKIE, so every generated branch id carries it ahead of
     * the digest.
     */
    private static final String BRANCH_PREFIX = BRANCH_MAGIC_COOKIE + "-independent-";
    private static MessageDigest messageDigest;
    private static final SecureRandom random = new SecureRandom();

    private static final char toHex[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f'
    };

    // Generated branch ids begin with BRANCH_MAGIC_COOKIE, followed by an MD5 hex digest.
    public static synchronized String generateBranchId() {
        // The digest input is a random 0–9999 followed by the current milliseconds. This makes
        // repeated calls within the same millisecond still likely to differ.
        String b = getRandomId() + System.currentTimeMillis();
        try {
            if (messageDigest == null) {
                messageDigest = MessageDigest.getInstance(MESSAGE_DIGEST);
            }
            // The string is encoded with the platform default charset. MD5 yields 16 bytes, so the
            // id ends in 32 hex characters.
            byte[] bid = messageDigest.digest(b.getBytes());
            return BRANCH_PREFIX + toHexString(bid);
        } catch (NoSuchAlgorithmException ex) {
        }
        // Null is reached only when the MD5 algorithm is unavailable.
        return null;
    }

    /**
     * Each byte becomes two lowercase hex characters, high nibble first. Masking with 0x0F drops
     * sign extension, so byte -1 gives "ff" rather than an index error. An empty array gives "".
     */
    public static String toHexString(byte b[]) {
        int pos = 0;
        char[] c = new char[b.length*2];
        for (int i = 0; i < b.length; i++) {
            c[pos++] = toHex[(b[i] >> 4) & 0x0F];
            c[pos++] = toHex[b[i] & 0x0f];
        }
        return new String(c);
    }

    /**
     * Utility for generating a new call id.
     * @param userAtHost Will be used to build the new callID with the format: randomId+randomId2:userAtHost
     * @return newly generated call id.
     */
    public static String getNewCallId(String userAtHost) {
        // Random ids are not zero-padded, so the length varies. For example, "4821" + "37" + ":" +
        // "user@host" gives "482137:user@host".
        return SipUtil.getRandomId().concat(SipUtil.getRandomId()).concat(COLON).concat(userAtHost);
    }

    public static String prepareURI(String contactURI) {
        // Only adds "sip:" when the string does not already start with it.
        if (! contactURI.startsWith(SIP_PROTOCOL_HEADER)) {
            contactURI = buildSipUserAtHost(contactURI);
        }
        return contactURI;
    }

    public static String buildSipUserAtHost(SipURI uri) {
        return buildSipUserAtHost(buildUserAtHost(uri));
    }

    public static String buildSipUserAtHost(String contactURI) {
        return SIP_PROTOCOL_HEADER + contactURI;
    }

    public static String buildSipUserAtHost(URI uri) {
        return SIP_PROTOCOL_HEADER + buildUserAtHost(uri);
    }

    public static String buildUserAtHost(SipURI uri) {
        return buildUserAtHost(uri.getUser(), uri.getHost());
    }

    /**
     * Utility for returning a <strong>user@host</strong> text
     * from a URI object.
     *
     * @param uri The URI object such as a SipURI.
     * @return user@host format (IP address)
     */
    public static String buildUserAtHost(URI uri) {
        return buildUserAtHost(getUserFromURI(uri), getHostFromURI(uri));
    }

    /**
     * Retrieves the user portion of a URI
     *
     * @param uri The URI object such as a SipURI.
     * @return The value of the user.
     */
    public static String getUserFromURI(URI uri) {
        String uriString = uri.toString();
        uriString = uriString.substring(1, uriString.length() - 1);
        int firstColonIndex = uriString.indexOf(COLON);
        int atIndex = uriString.indexOf(AT);
        String user = EMPTY;
        if (firstColonIndex > -1 && firstColonIndex < atIndex) {
            user = uriString.substring(firstColonIndex + 1, atIndex);
        } else if (atIndex > -1) {
            user = uriString.substring(0, atIndex);
        }
        return user;
    }

    public static String getHostFromURI(URI uri) {
        String uriString = uri.toString();
        uriString = uriString.substring(1, uriString.length()); // Get rid of <
        int lastColonIndex = uriString.lastIndexOf(COLON);
        int atIndex = uriString.indexOf(AT);
        if (atIndex == -1) {
            // With no user part the host follows the scheme's colon.
            atIndex = uriString.indexOf(COLON);
        }
        String host = EMPTY;
        if (lastColonIndex > atIndex) {
            host = uriString.substring(atIndex + 1, lastColonIndex);
        } else {
            host = uriString.substring(atIndex + 1);
        }
        return host;
    }

    public static String buildUserAtHost(String user, String host) {
        return user + AT + host;
    }

    /**
     * Retrieves the appropriate URI from a request header.  Checks for From or To for header types.
     *
     * @param request - request to pull the address from
     * @return URI of the header's address
     */
    public static URI getURIFromHeader(Request request, String headerType) {
        Address address = getAddressFromHeader(request, headerType);
        return address.getURI();
    }

    public static URI getURIFromHeader(Response response, String headerType) {
        Address address = getAddressFromHeader(response, headerType);
        return address.getURI();
    }

    /**
     * @param request request to read the header from
     * @return Address of the From or To header, or null for other header types.
     */
    public static Address getAddressFromHeader(Request request, String headerType) {
        // Only From and To are handled. Any other header type returns null, and getURIFromHeader
        // then fails on address.getURI().
        Header header = request.getHeader(headerType);
        Address address = null;
        if (headerType.equals(FromHeader.NAME)) {
            FromHeader fromHeader = (FromHeader) header;
            address = fromHeader.getAddress();
        } else if (headerType.equals(ToHeader.NAME)) {
            ToHeader toHeader = (ToHeader) header;
            address = toHeader.getAddress();
        }
        return address;
    }


    public static Address getAddressFromHeader(Response response, String headerType) {
        Header header = response.getHeader(headerType);
        Address address = null;
        // Only From and To are handled for responses. Any other type returns null.
        if (headerType.equals(FromHeader.NAME)) {
            FromHeader fromHeader = (FromHeader) header;
            address = fromHeader.getAddress();
        } else if (headerType.equals(ToHeader.NAME)) {
            ToHeader toHeader = (ToHeader) header;
            address = toHeader.getAddress();
        }
        return address;
    }

    public static String getUserFromURI(String uri, int terminalOffset) {

        if (log.isDebugEnabled()) {
            log.debug("SipUtil.getUserFromURI() - uri: " + uri);
        }

        // terminalOffset moves the end of the cut. For "user@host", 0 gives "user" and 1 gives
        // "user@".
        return uri.substring(0, uri.indexOf(AT) + terminalOffset);
    }

    public static String getHostFromURI(String uri, int terminalOffset) {

        if (log.isDebugEnabled()) {
            log.debug("SipUtil.getHostFromURI() - uri: " + uri);
        }

        // A negative terminalOffset trims trailing characters. For "user@host>", -1 gives "host".
        return uri.substring(uri.indexOf(AT) + 1, uri.length() + terminalOffset);
    }

    /**
     * For simple tests of an empty or null string
     */
    public static boolean isNull(String string) {
        return string == null || EMPTY.equals(string);
    }

    public static boolean matchesContent(ContentTypeHeader header, String contentType, String contentSubtype) {
        if (header == null) {
            return false;
        }

        String type = header.getContentType();
        if (contentType == null) {
            return false;
        }
        String subtype = header.getContentSubType();

        return type.equals(contentType) && subtype.equals(contentSubtype);
    }

    /**
     * Generates a random number, returned as a string.
     * @return A random number, from 0 up to but excluding 10,000.
     */
    public static String getRandomId() {
        return getRandomId(10000);
    }

    /**
     * Generates a random number, returned as a string.
     * @param   bound   The exclusive upper bound of the number to generate.
     * @return A random number, from 0 up to but excluding <code>bound</code>.
     */
    public static String getRandomId(int bound) {
        // nextDouble is in [0, 1), so truncation gives 0 to bound-1. For example, 0.48213 × 10000
        // gives "4821".
        return Integer.toString((int) (random.nextDouble() * bound));
    }

    /**
     * @return The local host string.
     */
    public static String getLocalHost() {
        String localHostName = null;
        try {
            // Returns null when the local host name cannot be resolved.
            localHostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {}
        return localHostName;
    }

}

/*
 * Checks the static SipUtil helpers: branch and call ids, random ids, hex text, splitting and
 * building URI strings, header address lookup, null and content-type checks, and the local host
 * name. Each test stands alone. Three tests borrow the Loopback factories only to build URIs,
 * requests and headers.
 */
package com.dratavik.sip.utilities.message;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Test;

import static org.junit.Assert.*;

public class SipUtilTest {

    @Test
    public void branchIdsAndHex() throws Exception {
        String branchId = SipUtil.generateBranchId();
        // A branch is the RFC 3261 magic cookie, a fixed word, then 32 lowercase hex digits, and
        // two calls must differ.
        assertTrue(branchId, branchId.matches("z9hG4bK-independent-[0-9a-f]{32}"));
        assertNotEquals(branchId, SipUtil.generateBranchId());
        // Several threads at once, over the one shared digest
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<Future<?>>();
        for (int t = 0; t < 4; t++) {
            // Four workers make 10000 calls each at the same time; run.get() rethrows any worker
            // exception, so a failure in the shared digest fails the test.
            runs.add(threads.submit(() -> { for (int i = 0; i < 10000; i++) SipUtil.generateBranchId(); return null; }));
        }
        for (Future<?> run : runs) {
            run.get();
        }
        threads.shutdown();
        // Each byte becomes two lowercase digits with zero padding: -1 gives "ff" and 10 gives
        // "0a"; no bytes give an empty string.
        assertEquals("ff0a", SipUtil.toHexString(new byte[] {-1, 10}));
        assertEquals("", SipUtil.toHexString(new byte[0]));
    }

    @Test
    public void callIdsAndRandomIds() {
        assertTrue(SipUtil.getNewCallId("user@host").matches("\\d+:user@host"));
        for (int i = 0; i < 50; i++) {
            // Over 50 draws, a bound of 2 only ever yields 0 or 1, so the bound is exclusive.
            int id = Integer.parseInt(SipUtil.getRandomId(2));
            assertTrue(id == 0 || id == 1);
        }
    }

    @Test
    public void uriText() throws Exception {
        Loopback loopback = Loopback.get();
        SipURI sipURI = loopback.addressFactory.createSipURI("user", "host");
        URI withPort = loopback.addressFactory.createURI("sip:user@host:5060");
        // The "sip:" prefix is added only when it is missing.
        assertEquals("sip:user@host", SipUtil.prepareURI("user@host"));
        assertEquals("sip:user@host", SipUtil.prepareURI("sip:user@host"));
        assertEquals("sip:user@host", SipUtil.buildSipUserAtHost("user@host"));
        assertEquals("sip:user@host", SipUtil.buildSipUserAtHost(sipURI));
        assertEquals("sip:user@host", SipUtil.buildSipUserAtHost((URI) sipURI));
        assertEquals("user@host", SipUtil.buildUserAtHost(sipURI));
        // The port is dropped from user@host.
        assertEquals("user@host", SipUtil.buildUserAtHost(withPort));
        assertEquals("user@host", SipUtil.buildUserAtHost("user", "host"));
        assertEquals("user", SipUtil.getUserFromURI((URI) sipURI));
        assertEquals("host", SipUtil.getHostFromURI((URI) sipURI));
        assertEquals("user", SipUtil.getUserFromURI(withPort));
        assertEquals("host", SipUtil.getHostFromURI(withPort));
        URI hostOnly = loopback.addressFactory.createURI("sip:host:5060");
        // A URI with no user gives an empty string, not null.
        assertEquals("", SipUtil.getUserFromURI(hostOnly));
        assertEquals("host", SipUtil.getHostFromURI(hostOnly));
        // The offset moves the cut around the '@': 0 gives the user alone, while 1 keeps the '@'.
        assertEquals("user", SipUtil.getUserFromURI("user@host", 0));
        assertEquals("user@", SipUtil.getUserFromURI("user@host", 1));
        assertEquals("host", SipUtil.getHostFromURI("user@host", 0));
        // With offset -1, the trailing '>' is cut from the host.
        assertEquals("host", SipUtil.getHostFromURI("user@host>", -1));
    }

    @Test
    public void headerAddresses() throws Exception {
        Loopback loopback = Loopback.get();
        Request request = loopback.alice.createMessageRequest(loopback.aliceURI, Loopback.BOB, "hi");
        Response response = loopback.messageFactory.createResponse(Response.OK, request);
        assertEquals("sip:" + Loopback.ALICE, SipUtil.getURIFromHeader(request, FromHeader.NAME).toString());
        assertEquals("sip:" + Loopback.BOB, SipUtil.getURIFromHeader(request, ToHeader.NAME).toString());
        assertEquals("sip:" + Loopback.ALICE, SipUtil.getURIFromHeader(response, FromHeader.NAME).toString());
        assertEquals("sip:" + Loopback.BOB, SipUtil.getURIFromHeader(response, ToHeader.NAME).toString());
        // CSeq holds no address, so the lookup yields null for both request and response instead
        // of failing.
        assertNull(SipUtil.getAddressFromHeader(request, CSeqHeader.NAME));
        assertNull(SipUtil.getAddressFromHeader(response, CSeqHeader.NAME));
    }

    @Test
    public void checks() throws Exception {
        assertTrue(SipUtil.isNull(null));
        assertTrue(SipUtil.isNull(""));
        assertFalse(SipUtil.isNull("text"));
        ContentTypeHeader sdp = Loopback.get().headerFactory.createContentTypeHeader("application", "sdp");
        assertTrue(SipUtil.matchesContent(sdp, "application", "sdp"));
        assertFalse(SipUtil.matchesContent(sdp, "application", "xml"));
        // A null header or a null type gives false rather than an exception.
        assertFalse(SipUtil.matchesContent(null, "application", "sdp"));
        assertFalse(SipUtil.matchesContent(sdp, null, "sdp"));
    }

    @Test
    public void localHost() throws Exception {
        // The expected value is the canonical name of the local host.
        assertEquals(InetAddress.getLocalHost().getCanonicalHostName(), SipUtil.getLocalHost());
    }
}

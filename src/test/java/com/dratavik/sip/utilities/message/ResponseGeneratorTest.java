/*
 * Drives the response generator through a loopback pair of SIP endpoints, with alice sending
 * requests and bob answering them. The tests check status codes, Contact and Record-Route copying,
 * Call-Info, To-tag choice, INVITE 200 bodies and actual sending. Before each test, setUp takes
 * the Loopback and its bob generator. Tests that need a real dialog or server transaction first
 * send a request from alice, then take the event bob received and its transaction from the
 * loopback.
 */
package com.dratavik.sip.utilities.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CallInfoHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ResponseGeneratorTest {

    private Loopback loopback;
    private ResponseGenerator bob;

    @Before
    public void setUp() throws Exception {
        loopback = Loopback.get();
        bob = loopback.bob;
    }

    @Test
    public void tagRulesAndNamedResponses() throws Exception {
        Request request = loopback.alice.createInviteRequest(loopback.aliceURI, Loopback.BOB, Loopback.SDP);
        List<String> recordRoutes = Arrays.asList("sip:one;lr", "sip:two;lr");
        for (String recordRoute : recordRoutes) {
            request.addLast(loopback.headerFactory.createRecordRouteHeader(loopback.addressFactory.createAddress(recordRoute)));
        }
        // A second generator is built with a Call-Info URL so its busy response carries that
        // header, while bob's busy response at the end of this test must have none.
        ResponseGenerator busy = new ResponseGenerator(loopback.messageFactory, loopback.headerFactory, loopback.addressFactory,
                "bob", "http://" + Loopback.ADDRESS + "/busy", Loopback.ADDRESS, Loopback.BOB_PORT);
        Response trying = bob.generateTryingResponse(request);
        // Ringing is built from the trying response, and the To-tag checks below require it to
        // reuse the tag that trying got.
        Response ringing = bob.generateRingingResponse(request, trying);
        Response busyHere = busy.generateBusyResponse(request);
        Response[] responses = {trying, ringing, bob.generateRingingResponse(request), busyHere,
            bob.generateRequestTerminatedResponse(request), bob.generateByeOkResponse(request), bob.generateCancelOkResponse(request),
            bob.generateMessageOkResponse(request), bob.generateNotifyOkResponse(request),
            bob.generateMessageNotAcceptableResponse(request), bob.generateInviteTemporarilyUnavailable(request)};
        // Codes line up index by index with the responses array; for example index 3 is busyHere,
        // so it must be 486.
        int[] statusCodes = {100, 180, 180, 486, 487, 200, 200, 200, 200, 406, 480};
        for (int i = 0; i < responses.length; i++) {
            assertEquals(statusCodes[i], responses[i].getStatusCode());
            assertEquals("sip:bob@" + Loopback.ADDRESS + ":" + Loopback.BOB_PORT,
                    ((ContactHeader) responses[i].getHeader(ContactHeader.NAME)).getAddress().getURI().toString());
            // The status code is the failure message, so a mismatch names the response that lost a
            // Record-Route; each must list both routes in the request's order.
            assertEquals(statusCodes[i] + "", recordRoutes, recordRoutes(responses[i]));
        }
        assertEquals("http://" + Loopback.ADDRESS + "/busy", ((CallInfoHeader) busyHere.getHeader(CallInfoHeader.NAME)).getInfo().toString());
        assertNull(bob.generateBusyResponse(request).getHeader(CallInfoHeader.NAME));

        assertTrue(tag(trying).matches("\\d+"));
        assertEquals(tag(trying), tag(ringing));
        // These calls pin the To-tag rules: with the fourth argument true and no tag on the
        // request, no tag is set; with it false, the given tag is used, and a null tag leaves
        // none.
        assertNull(tag(bob.generateResponse(Response.OK, request, false, true, "default")));
        assertEquals("default", tag(bob.generateResponse(Response.OK, request, false, false, "default")));
        assertNull(tag(bob.generateResponse(Response.OK, request, false, false, null)));
        ((ToHeader) request.getHeader(ToHeader.NAME)).setTag("requested");
        // Once the request's To carries a tag, the fourth argument keeps it, while the third
        // argument set to true replaces it.
        assertEquals("requested", tag(bob.generateResponse(Response.OK, request, false, true, "default")));
        assertNotEquals("requested", tag(bob.generateResponse(Response.OK, request, true, true, "default")));
    }

    /**
     * Gathers Record-Route URIs in header order; a message with none gives an empty list.
     */
    private static List<String> recordRoutes(Message message) {
        List<String> uris = new ArrayList<String>();
        for (ListIterator<?> headers = message.getHeaders(RecordRouteHeader.NAME); headers.hasNext(); ) {
            uris.add(((RecordRouteHeader) headers.next()).getAddress().getURI().toString());
        }
        return uris;
    }

    /**
     * Yields the To tag, or null when the response has none.
     */
    private static String tag(Response response) {
        return ((ToHeader) response.getHeader(ToHeader.NAME)).getTag();
    }

    @Test
    public void inviteOk() throws Exception {
        RequestEvent offer = invite(Loopback.SDP);
        ServerTransaction transaction = loopback.transaction(offer);
        Dialog dialog = transaction.getDialog();
        // Before any response has been sent on the dialog, the 200 gets a numeric generated tag;
        // after a 180 tagged "local" is sent, the 200 must reuse "local", so the send must come
        // first.
        assertTrue(tag(bob.generateInviteOkResponse(offer.getRequest(), dialog, "v=0\r\n")).matches("\\d+"));
        bob.sendResponse(bob.generateResponse(Response.RINGING, offer.getRequest(), false, false, "local"), transaction);
        Response ok = bob.generateInviteOkResponse(offer.getRequest(), dialog, "v=0\r\n");
        assertEquals("local", tag(ok));
        assertEquals("v=0\r\n", new String(ok.getRawContent()));
        assertEquals(offer.getRequest().getHeader(ContentTypeHeader.NAME), ok.getHeader(ContentTypeHeader.NAME));

        // An INVITE without SDP must yield a 200 with neither body nor Content-Type, even though a
        // body string is passed.
        RequestEvent bare = invite(null);
        Response bareOk = bob.generateInviteOkResponse(bare.getRequest(), loopback.transaction(bare).getDialog(), "v=0\r\n");
        assertNull(bareOk.getRawContent());
        assertNull(bareOk.getHeader(ContentTypeHeader.NAME));
    }

    /**
     * Sends the INVITE from alice and returns the event as bob received it, so callers can take
     * its server transaction.
     */
    private RequestEvent invite(String sdp) throws Exception {
        Request invite = loopback.alice.createInviteRequest(loopback.aliceURI, Loopback.BOB, sdp);
        loopback.alice.sendRequest(invite, null, null, true, false);
        return loopback.received(invite);
    }

    @Test
    public void sendResponse() throws Exception {
        Request message = loopback.alice.createMessageRequest(loopback.aliceURI, Loopback.BOB, "hi");
        loopback.alice.sendRequest(message, null, null, true, false);
        RequestEvent event = loopback.received(message);
        bob.sendResponse(bob.generateMessageOkResponse(event.getRequest()), loopback.transaction(event));
        // The loopback then confirms that alice's side got a 200 for this MESSAGE.
        loopback.answered(message, Response.OK);
    }
}

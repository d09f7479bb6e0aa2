/*
 * Tests RequestGenerator against the shared Loopback fixture. Some tests only inspect built
 * requests: Request-URI, To, Route, Expires, Event, Accept, bodies and Content-Type. Others send
 * over UDP and wait on Loopback's queues, with bob answering through his ResponseGenerator, so
 * that REGISTER, MESSAGE, a call with BYE and a cancelled INVITE are seen to arrive and be
 * answered. The digest test gives createRequestWithAuthentication hand-made 401 and 407 challenges
 * and checks the Authorization headers it adds, recomputing the qop auth answer here with MD5.
 */
package com.dratavik.sip.utilities.message;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class RequestGeneratorTest {

    private Loopback loopback;
    private RequestGenerator alice;
    private ResponseGenerator bob;
    private SipURI aliceURI;

    @Before
    public void setUp() throws Exception {
        // Every test gets the same Loopback and generators, so alice's CSeq numbering and her
        // allowToHeaderPort setting carry over from one test to the next.
        loopback = Loopback.get();
        alice = loopback.alice;
        bob = loopback.bob;
        aliceURI = loopback.aliceURI;
    }

    @Test
    public void invite() throws Exception {
        Request invite = alice.createInviteRequest(aliceURI, Loopback.BOB, Loopback.SDP);
        // The Request-URI carries bob's port while To does not, and the Route points at bob's
        // address and port.
        assertEquals("sip:" + Loopback.BOB + ":" + Loopback.BOB_PORT, invite.getRequestURI().toString());
        assertEquals("sip:" + Loopback.BOB, ((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress().getURI().toString());
        assertEquals("sip:" + Loopback.ADDRESS + ":" + Loopback.BOB_PORT, ((RouteHeader) invite.getHeader(RouteHeader.NAME)).getAddress().getURI().toString());
        assertEquals("application/sdp", contentType(invite));
        assertEquals(Loopback.SDP, new String(invite.getRawContent()));

        // With a null SDP the INVITE gets neither a body nor a Content-Type header.
        Request bare = alice.createInviteRequest(aliceURI, Loopback.BOB, null);
        assertNull(bare.getRawContent());
        assertNull(bare.getHeader(ContentTypeHeader.NAME));
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        Request subscribe = alice.createSubscribeRequest(aliceURI, Loopback.BOB, 600);
        assertEquals(600, ((ExpiresHeader) subscribe.getHeader(ExpiresHeader.NAME)).getExpires());
        assertEquals("presence", ((EventHeader) subscribe.getHeader(EventHeader.NAME)).getEventType());
        AcceptHeader accept = (AcceptHeader) subscribe.getHeader(AcceptHeader.NAME);
        assertEquals("application/xpidf+xml", accept.getContentType() + "/" + accept.getContentSubType());
        // The Request-URI names the transport given to alice's generator.
        assertEquals("udp", ((SipURI) subscribe.getRequestURI()).getTransportParam());

        // An unsubscribe must carry exactly one Expires header, with value 0; hasNext being false
        // rules out a second one.
        ListIterator<?> expires = alice.createUnsubscribeRequest(aliceURI, Loopback.BOB).getHeaders(ExpiresHeader.NAME);
        assertEquals(0, ((ExpiresHeader) expires.next()).getExpires());
        assertFalse(expires.hasNext());
    }

    @Test
    public void registerAndUnregister() throws Exception {
        Request register = alice.createRegisterRequest(aliceURI, 600);
        assertEquals(600, ((ExpiresHeader) register.getHeader(ExpiresHeader.NAME)).getExpires());
        assertEquals("registration", ((EventHeader) register.getHeader(EventHeader.NAME)).getEventType());
        Request unregister = alice.createUnregisterRequest(aliceURI);
        assertEquals(0, ((ExpiresHeader) unregister.getHeader(ExpiresHeader.NAME)).getExpires());
        for (Request request : Arrays.asList(register, unregister)) {
            // Both requests go to bob's address and port, with alice in both From and To.
            assertEquals("sip:" + Loopback.ADDRESS + ":" + Loopback.BOB_PORT, request.getRequestURI().toString());
            assertEquals(aliceURI, ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI());
            assertEquals(aliceURI, ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI());
            alice.sendRequest(request, null, null, true, false);
            // Each request is sent and found at bob by Call-ID and method, and its Request-URI
            // must arrive unchanged.
            assertEquals(request.getRequestURI(), loopback.received(request).getRequest().getRequestURI());
        }
    }

    @Test
    public void message() throws Exception {
        // The non-ASCII character checks the encoding: the header must name UTF-8, and decoding
        // the body as UTF-8 must give back the same text.
        Request message = alice.createMessageRequest(aliceURI, Loopback.BOB, "h\u00e9llo");
        assertEquals("Content-Type: text/plain;charset=UTF-8", message.getHeader(ContentTypeHeader.NAME).toString().trim());
        assertEquals("h\u00e9llo", new String(message.getRawContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void byeInsideDialog() throws Exception {
        // call returns the 200's event, and its client transaction holds the dialog the BYE is
        // built on.
        Dialog dialog = loopback.call(alice.createInviteRequest(aliceURI, Loopback.BOB, Loopback.SDP)).getClientTransaction().getDialog();
        Request bye = alice.createByeRequest(dialog, Loopback.ALICE, Loopback.BOB);
        alice.sendRequest(bye, dialog, null, true, false);
        RequestEvent event = loopback.received(bye);
        // Bob answers the BYE on its server transaction, and the test passes once that 200 reaches
        // alice.
        bob.sendResponse(bob.generateByeOkResponse(event.getRequest()), loopback.transaction(event));
        loopback.answered(bye, Response.OK);
    }

    @Test
    public void cancelPendingInvite() throws Exception {
        Request invite = alice.createInviteRequest(aliceURI, Loopback.BOB, null);
        // The INVITE is sent with a client transaction, because the CANCEL is built from that
        // transaction.
        ClientTransaction inviteTransaction = alice.sendRequest(invite, null, null, true, false);
        RequestEvent inviteEvent = loopback.received(invite);
        ServerTransaction inviteServer = loopback.transaction(inviteEvent);
        // A CANCEL may only be sent once a provisional response has arrived, so bob sends a 180
        // and alice waits for it before cancelling.
        bob.sendResponse(bob.generateRingingResponse(inviteEvent.getRequest()), inviteServer);
        loopback.answered(invite, Response.RINGING);

        Request cancel = alice.createCancelRequest(inviteTransaction);
        alice.sendRequest(cancel, null, null, true, false);
        RequestEvent cancelEvent = loopback.received(cancel);
        // The CANCEL gets its 200 on its own transaction, and only then is the still-pending
        // INVITE closed with 487 on the first transaction.
        bob.sendResponse(bob.generateCancelOkResponse(cancelEvent.getRequest()), loopback.transaction(cancelEvent));
        loopback.answered(cancel, Response.OK);
        bob.sendResponse(bob.generateRequestTerminatedResponse(inviteEvent.getRequest()), inviteServer);
        loopback.answered(invite, Response.REQUEST_TERMINATED);
    }

    @Test
    public void ackAndDialogRouteSet() throws Exception {
        ResponseEvent ok = loopback.call(alice.createInviteRequest(aliceURI, Loopback.BOB, Loopback.SDP));
        // A Contact with no port gives a Request-URI with none
        ((SipURI) ((ContactHeader) ok.getResponse().getHeader(ContactHeader.NAME)).getAddress().getURI()).removePort();
        assertEquals("sip:bob@" + Loopback.ADDRESS, alice.createSuccessfulAckRequst(ok.getClientTransaction(), ok.getResponse()).getRequestURI().toString());

        String bobHop = "sip:" + Loopback.ADDRESS + ":" + Loopback.BOB_PORT;
        // With ;lr the one Record-Route becomes the only Route and is kept as it is.
        assertEquals(Arrays.asList(bobHop + ";lr"), routes(ackThrough(bobHop + ";lr")));
        // Strict routing: the remote target follows the route set
        assertEquals(Arrays.asList(bobHop, "sip:bob@" + Loopback.ADDRESS + ":" + Loopback.BOB_PORT), routes(ackThrough(bobHop)));
    }

    /**
     * The Record-Route is added to the INVITE before the call, and the ACK built for the resulting
     * 200 is returned so that its Route headers can be checked.
     */
    private Request ackThrough(String recordRoute) throws Exception {
        Request invite = alice.createInviteRequest(aliceURI, Loopback.BOB, Loopback.SDP);
        invite.addHeader(loopback.headerFactory.createRecordRouteHeader(loopback.addressFactory.createAddress(recordRoute)));
        ResponseEvent ok = loopback.call(invite);
        return alice.createSuccessfulAckRequst(ok.getClientTransaction(), ok.getResponse());
    }

    private static List<String> routes(Request request) {
        List<String> uris = new ArrayList<String>();
        // The order of the Route headers is kept, so comparisons check the order as well as the
        // URIs.
        for (RouteHeader route : RequestGenerator.getRouteHeaderList(request)) {
            uris.add(route.getAddress().getURI().toString());
        }
        return uris;
    }

    @Test
    public void digestChallenges() throws Exception {
        // proxyPort 5082 puts the digest uri at sip:127.0.0.1:5082
        RequestGenerator registrar = new RequestGenerator(loopback.messageFactory, loopback.headerFactory, loopback.addressFactory,
                null, "bob", "bob@biloxi.com", Loopback.ADDRESS, "udp", Loopback.ADDRESS, Loopback.ALICE_PORT, 5082);
        Request register = alice.createRegisterRequest(aliceURI, 600);
        // ProxyAuthenticateHeader extends WWWAuthenticateHeader, so one list holds a 407-style and
        // a 401-style challenge. Both get the same realm, nonce and opaque, so both turns expect
        // the same response value.
        for (WWWAuthenticateHeader challenge : Arrays.asList(loopback.headerFactory.createProxyAuthenticateHeader("Digest"),
                loopback.headerFactory.createWWWAuthenticateHeader("Digest"))) {
            challenge.setRealm("biloxi.com");
            // The authorization header is added to the register request passed in, which the test
            // then reads; the same request serves both turns of the loop.
            registrar.createRequestWithAuthentication("bob", "zanzibar", "127.0.0.1", challenged(register, challenge), register);
            // A 407 is answered with Proxy-Authorization, a 401 with Authorization
            ListIterator<?> authorizations = register.getHeaders(challenge instanceof ProxyAuthenticateHeader ? ProxyAuthorizationHeader.NAME : AuthorizationHeader.NAME);
            AuthorizationHeader authorization = (AuthorizationHeader) authorizations.next();
            assertEquals("5608c314ca3891e4ce4f1d697ec92526", authorization.getResponse());
            assertEquals("5ccc069c403ebaf9f0171e9517f40e41", authorization.getOpaque());
            // Only one header of the expected name may be present on the request.
            assertFalse(authorizations.hasNext());
        }

        // qop auth: the digest takes nonce count 1 and the client's own cnonce
        Request withQop = alice.createRegisterRequest(aliceURI, 600);
        WWWAuthenticateHeader qopChallenge = loopback.headerFactory.createWWWAuthenticateHeader("Digest");
        qopChallenge.setRealm("biloxi.com");
        qopChallenge.setQop("auth");
        registrar.createRequestWithAuthentication("bob", "zanzibar", "127.0.0.1", challenged(withQop, qopChallenge), withQop);
        AuthorizationHeader answer = (AuthorizationHeader) withQop.getHeader(AuthorizationHeader.NAME);
        assertEquals("auth", answer.getQop());
        assertEquals(1, answer.getNonceCount());
        assertNotNull(answer.getCNonce());
        // The expected value is rebuilt from the header's own cnonce, because the client chooses
        // it, and uses the digest uri derived from proxy port 5082.
        assertEquals(md5(md5("bob:biloxi.com:zanzibar") + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:" + answer.getCNonce()
                + ":auth:" + md5("REGISTER:sip:127.0.0.1:5082")), answer.getResponse());

        Request unchanged = alice.createRegisterRequest(aliceURI, 600);
        // Neither a 407 whose challenge has no realm nor a 401 with no challenge header at all may
        // leave a Proxy-Authorization on the request.
        registrar.createRequestWithAuthentication("bob", "zanzibar", "127.0.0.1",
                challenged(unchanged, loopback.headerFactory.createProxyAuthenticateHeader("Digest")), unchanged);
        registrar.createRequestWithAuthentication("bob", "zanzibar", "127.0.0.1",
                loopback.messageFactory.createResponse(Response.UNAUTHORIZED, unchanged), unchanged);
        assertNull(unchanged.getHeader(ProxyAuthorizationHeader.NAME));
    }

    private Response challenged(Request request, WWWAuthenticateHeader challenge) throws Exception {
        challenge.setNonce("dcd98b7102dd2f0e8b11d0f600bfb0c093");
        challenge.setOpaque("5ccc069c403ebaf9f0171e9517f40e41");
        boolean proxy = challenge instanceof ProxyAuthenticateHeader;
        // The status follows the header type: Proxy-Authenticate gives 407 and WWW-Authenticate
        // gives 401, so each header sits in a response of its own kind.
        Response response = loopback.messageFactory.createResponse(proxy ? Response.PROXY_AUTHENTICATION_REQUIRED : Response.UNAUTHORIZED, request);
        response.setHeader(challenge);
        return response;
    }

    private static String md5(String text) throws Exception {
        // Uses the same SipUtil hex form as the code under test, so the expected and actual
        // strings compare directly.
        return SipUtil.toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void sendRequestWithTransactionAndStatelessly() throws Exception {
        Request message = alice.createMessageRequest(aliceURI, Loopback.BOB, "one");
        // Sending with a transaction returns that transaction, whose request is the very object
        // that was sent.
        assertSame(message, alice.sendRequest(message, null, null, true, false).getRequest());
        loopback.received(message);
        for (boolean useSipProvider : new boolean[] {true, false}) {
            Request stateless = alice.createMessageRequest(aliceURI, Loopback.BOB, "two");
            // Sending without a transaction returns null either way, through the provider or not,
            // and bob must still receive the request.
            assertNull(alice.sendRequest(stateless, null, null, false, useSipProvider));
            loopback.received(stateless);
        }
    }

    @Test
    public void routeListsAndOptions() throws Exception {
        Request request = alice.createMessageRequest(aliceURI, Loopback.BOB, "hi");
        List<RouteHeader> routeHeaders = Arrays.asList(
                loopback.headerFactory.createRouteHeader(loopback.addressFactory.createAddress("sip:one;lr")),
                loopback.headerFactory.createRouteHeader(loopback.addressFactory.createAddress("sip:two;lr")));
        RequestGenerator.setRouteHeaderList(request, routeHeaders);
        // Reading the Route headers back gives the same headers in the same order.
        assertEquals(routeHeaders, RequestGenerator.getRouteHeaderList(request));
        RecordRouteHeader first = loopback.headerFactory.createRecordRouteHeader(loopback.addressFactory.createAddress("sip:one;lr"));
        RecordRouteHeader second = loopback.headerFactory.createRecordRouteHeader(loopback.addressFactory.createAddress("sip:two;lr"));
        request.addLast(first);
        request.addLast(second);
        // addLast puts each Record-Route after the ones already present, and
        // getRecordRouteHeaderList returns them in that order.
        assertEquals(Arrays.asList(first, second), RequestGenerator.getRecordRouteHeaderList(request));

        // The setting is restored in finally, because the shared generator would otherwise keep it
        // for later tests.
        alice.allowToHeaderPort(true);
        try {
            Request next = alice.createMessageRequest(aliceURI, Loopback.BOB, "hi");
            assertEquals("sip:" + Loopback.BOB + ":" + Loopback.BOB_PORT, ((ToHeader) next.getHeader(ToHeader.NAME)).getAddress().getURI().toString());
            // No other request is built between the two, so the new request's CSeq must be exactly
            // one above the previous one.
            assertEquals(cseq(request) + 1, cseq(next));
        } finally {
            alice.allowToHeaderPort(false);
        }
    }

    private static long cseq(Request request) {
        return ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
    }

    private static String contentType(Request request) {
        // The request must have a Content-Type header, which this reads.
        ContentTypeHeader header = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        return header.getContentType() + "/" + header.getContentSubType();
    }
}

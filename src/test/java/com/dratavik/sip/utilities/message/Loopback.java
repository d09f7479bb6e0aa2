/*
 * Provides a test fixture, created once per JVM, of two NIST JAIN SIP stacks on UDP at one
 * address: alice sends with a RequestGenerator, bob answers with a ResponseGenerator. This one
 * instance is the listener on both providers, and it puts incoming requests and responses into two
 * blocking queues. Tests take events from these queues with received and answered, which skip
 * events of another Call-ID, method or status and fail the test after five quiet seconds. call
 * runs a whole INVITE, 180, 200 and ACK exchange on top of them. Because the instance is shared,
 * events a test leaves behind stay queued until a later wait skips past them.
 */
package com.dratavik.sip.utilities.message;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import static org.junit.Assert.assertNotNull;

/**
 * The tests' shared fixture: alice's RequestGenerator sends to bob (her outbound proxy), whose
 * ResponseGenerator answers, on the address and ports of the settings sip.address, alice.port and
 * bob.port. One listener on both providers queues what arrives.
 */
class Loopback implements SipListener {

    /**
     * These values are read once, when the class loads; changing the system properties later has
     * no effect.
     */
    static final String ADDRESS = System.getProperty("sip.address", "127.0.0.1");
    static final int ALICE_PORT = Integer.getInteger("alice.port", 5070);
    static final int BOB_PORT = Integer.getInteger("bob.port", 5080);
    static final String ALICE = "alice@" + ADDRESS;
    static final String BOB = "bob@" + ADDRESS;
    static final String SDP = "v=0\r\no=alice 1 1 IN IP4 " + ADDRESS + "\r\ns=-\r\nt=0 0\r\nm=audio 49170 RTP/AVP 0\r\n";

    /**
     * The instance is created lazily by get and never reset, so both stacks keep their ports bound
     * for the rest of the run.
     */
    private static Loopback instance;

    final MessageFactory messageFactory;
    final HeaderFactory headerFactory;
    final AddressFactory addressFactory;
    final SipProvider aliceProvider;
    final SipProvider bobProvider;
    final RequestGenerator alice;
    final ResponseGenerator bob;
    final SipURI aliceURI;
    private final BlockingQueue<RequestEvent> requests = new LinkedBlockingQueue<RequestEvent>();
    private final BlockingQueue<ResponseEvent> responses = new LinkedBlockingQueue<ResponseEvent>();

    /**
     * Synchronized so that two first calls cannot build two Loopbacks, which would try to bind the
     * same ports twice.
     */
    static synchronized Loopback get() throws Exception {
        if (instance == null) {
            instance = new Loopback();
        }
        return instance;
    }

    private Loopback() throws Exception {
        SipFactory sipFactory = SipFactory.getInstance();
        // The path name is set before the factories and stacks are created from it.
        sipFactory.setPathName("gov.nist");
        messageFactory = sipFactory.createMessageFactory();
        headerFactory = sipFactory.createHeaderFactory();
        addressFactory = sipFactory.createAddressFactory();
        aliceProvider = createProvider(sipFactory, "alice", ALICE_PORT);
        bobProvider = createProvider(sipFactory, "bob", BOB_PORT);
        alice = new RequestGenerator(messageFactory, headerFactory, addressFactory, aliceProvider,
                "alice", ALICE, ADDRESS, "udp", ADDRESS, ALICE_PORT, BOB_PORT);
        // Bob's generator gets no provider, so each of his responses goes out on the server
        // transaction a test passes to sendResponse.
        bob = new ResponseGenerator(messageFactory, headerFactory, addressFactory, "bob", null, ADDRESS, BOB_PORT);
        // Taken from the generator itself, so tests compare From and To against the URI alice
        // actually uses.
        aliceURI = alice.getUserSipURI();
    }

    private SipProvider createProvider(SipFactory sipFactory, String name, int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", name);
        // One thread for each stack keeps each side's events in arrival order as they enter the
        // queues.
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        SipStack sipStack = sipFactory.createSipStack(properties);
        SipProvider provider = sipStack.createSipProvider(sipStack.createListeningPoint(ADDRESS, port, "udp"));
        // Both providers share this listener; requests from either provider go into requests, and
        // responses into responses.
        provider.addSipListener(this);
        return provider;
    }

    /** The next request of the sent one's Call-ID and method that reached bob. */
    RequestEvent received(Request sent) throws Exception {
        // The sent request's own method is used, so an ACK within an INVITE's call needs the
        // two-argument form, as call uses it.
        return received(sent, sent.getMethod());
    }

    RequestEvent received(Request sent, String method) throws Exception {
        while (true) {
            // Each poll waits up to 5 seconds; the wait starts again after each skipped event, so
            // a match behind several others is still found.
            RequestEvent event = requests.poll(5, TimeUnit.SECONDS);
            // A null from poll means nothing arrived within 5 seconds, and the test fails naming
            // the method.
            assertNotNull(method + " did not arrive", event);
            if (matches(event.getRequest(), sent, method)) {
                return event;
            }
        }
    }

    /** The next response with this status to the sent request that reached alice. */
    ResponseEvent answered(Request sent, int status) throws Exception {
        while (true) {
            ResponseEvent event = responses.poll(5, TimeUnit.SECONDS);
            assertNotNull(status + " did not arrive", event);
            // Both the request match and the status must hold; waiting for the 200 to an INVITE,
            // for example, skips the 180 of the same call.
            if (matches(event.getResponse(), sent, sent.getMethod()) && event.getResponse().getStatusCode() == status) {
                return event;
            }
        }
    }

    private static boolean matches(Message message, Request sent, String method) {
        // Messages are matched on Call-ID and CSeq method only; the CSeq number is not compared.
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId().equals(((CallIdHeader) sent.getHeader(CallIdHeader.NAME)).getCallId())
                && ((CSeqHeader) message.getHeader(CSeqHeader.NAME)).getMethod().equals(method);
    }

    ServerTransaction transaction(RequestEvent event) throws Exception {
        ServerTransaction transaction = event.getServerTransaction();
        // The stack's transaction is reused when the event has one; otherwise a new one is created
        // from bob's provider.
        return transaction != null ? transaction : bobProvider.getNewServerTransaction(event.getRequest());
    }

    /**
     * A whole call set up as a caller does it: the INVITE, bob's 180 and 200 with an SDP answer,
     * and alice's ACK, which bob's stack takes into the dialog.
     * @return the 200 OK's event at alice, whose transaction holds her dialog
     */
    ResponseEvent call(Request invite) throws Exception {
        alice.sendRequest(invite, null, null, true, false);
        RequestEvent event = received(invite);
        ServerTransaction transaction = transaction(event);
        // The 100 is only built, to derive the 180 from; it is never sent.
        Response trying = bob.generateTryingResponse(event.getRequest());
        bob.sendResponse(bob.generateRingingResponse(event.getRequest(), trying), transaction);
        // Bob's 200 carries the minimal body "v=0\r\n" and the dialog of the INVITE's server
        // transaction.
        bob.sendResponse(bob.generateInviteOkResponse(event.getRequest(), transaction.getDialog(), "v=0\r\n"), transaction);
        ResponseEvent ok = answered(invite, Response.OK);
        // The ACK is built from the 200's client transaction and response.
        Request ack = alice.createSuccessfulAckRequst(ok.getClientTransaction(), ok.getResponse());
        alice.sendRequest(ack, null, null, false, true);
        // The ACK is found by the INVITE's Call-ID with method ACK, and the test fails if bob's
        // stack gives it no dialog.
        assertNotNull("ACK outside the dialog", received(invite, Request.ACK).getDialog());
        return ok;
    }

    public void processRequest(RequestEvent event) {
        // This runs on a stack thread; the queue hands the event over to the waiting test thread.
        requests.add(event);
    }

    public void processResponse(ResponseEvent event) {
        responses.add(event);
    }

    public void processTimeout(TimeoutEvent event) {}
    public void processIOException(IOExceptionEvent event) {}
    public void processTransactionTerminated(TransactionTerminatedEvent event) {}
    public void processDialogTerminated(DialogTerminatedEvent event) {}
}

/*
 * Runs a SIP exchange between two NIST JAIN SIP stacks bound to one address, printing each message
 * as it arrives. Alice's RequestGenerator sends bob a MESSAGE carrying the command-line words.
 * Each 200 OK that reaches her starts her next step: an INVITE after the MESSAGE, then ACK and BYE
 * after the INVITE, and the end of the run after the BYE. Bob's listener answers each request
 * through his ResponseGenerator on a server transaction. The main thread sends only the first
 * request, then waits on a latch that alice's listener releases, and stops both stacks afterwards.
 */
package com.dratavik.sip.utilities.example;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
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
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.dratavik.sip.utilities.message.RequestGenerator;
import com.dratavik.sip.utilities.message.ResponseGenerator;

/**
 * Two user agents on one address: alice sends bob a MESSAGE, then calls him (INVITE, ACK, BYE).
 * Each side prints every message it receives. Settings: sip.address (default 127.0.0.1),
 * alice.port (default 5070) and bob.port (default 5080).
 */
public class LoopbackExample {

    public static void main(String[] args) throws Exception {
        // With no words there is nothing to send, so the program exits with status 2 before any
        // stack is created.
        if (args.length == 0) {
            System.err.println("usage: LoopbackExample <text of the MESSAGE>...");
            System.exit(2);
        }
        BasicConfigurator.configure();
        // log4j writes to the console but only at ERROR, which leaves stdout mostly to the
        // listeners' "received" lines.
        Logger.getRootLogger().setLevel(Level.ERROR);
        String address = System.getProperty("sip.address", "127.0.0.1");
        int alicePort = Integer.getInteger("alice.port", 5070);
        // Settings are read once from system properties; for example, -Dbob.port=6000 moves both
        // bob's listening point and the port alice sends to, since both use bobPort.
        int bobPort = Integer.getInteger("bob.port", 5080);

        SipFactory sipFactory = SipFactory.getInstance();
        // The path name selects the implementation that the factories and stacks below are created
        // from, so it is set before any create call.
        sipFactory.setPathName("gov.nist");
        MessageFactory messageFactory = sipFactory.createMessageFactory();
        HeaderFactory headerFactory = sipFactory.createHeaderFactory();
        AddressFactory addressFactory = sipFactory.createAddressFactory();
        SipProvider aliceProvider = createProvider(sipFactory, "alice", address, alicePort);
        // Both providers listen on UDP at the same address, so the two ports must differ.
        SipProvider bobProvider = createProvider(sipFactory, "bob", address, bobPort);

        // Alice sends with bob as her outbound proxy; bob answers.
        String aliceURI = "alice@" + address;
        String bobURI = "bob@" + address;
        RequestGenerator alice = new RequestGenerator(messageFactory, headerFactory, addressFactory, aliceProvider,
                "alice", aliceURI, address, "udp", address, alicePort, bobPort);
        // Bob's generator gets no provider: each response goes out through the server transaction
        // passed to sendResponse.
        ResponseGenerator bob = new ResponseGenerator(messageFactory, headerFactory, addressFactory,
                "bob", null, address, bobPort);
        // The latch is counted down only by alice's listener, on the 200 OK to her BYE.
        CountDownLatch done = new CountDownLatch(1);

        bobProvider.addSipListener(new Listener("bob") {
            public void processRequest(RequestEvent event) {
                Request request = event.getRequest();
                String method = request.getMethod();
                // Only a MESSAGE has its body decoded, as UTF-8; other requests print just the
                // method and CSeq.
                print(method, request, method.equals(Request.MESSAGE) ? ": " + new String(request.getRawContent(), StandardCharsets.UTF_8) : "");
                try {
                    if (method.equals(Request.ACK)) {
                        // An ACK takes no response, so the method returns before any server
                        // transaction is looked up or created.
                        return;
                    }
                    ServerTransaction transaction = event.getServerTransaction();
                    // When the event carries no server transaction, one is created from bob's
                    // provider, so the responses below have a transaction to go out on.
                    if (transaction == null) {
                        transaction = bobProvider.getNewServerTransaction(request);
                    }
                    if (method.equals(Request.MESSAGE)) {
                        bob.sendResponse(bob.generateMessageOkResponse(request), transaction);
                    } else if (method.equals(Request.INVITE)) {
                        // The INVITE is answered with 100, then a 180 built from that 100, then a
                        // 200 with bob's SDP on port 49180, in that order on one transaction; the
                        // 200 uses the transaction's dialog.
                        Response trying = bob.generateTryingResponse(request);
                        bob.sendResponse(trying, transaction);
                        bob.sendResponse(bob.generateRingingResponse(request, trying), transaction);
                        bob.sendResponse(bob.generateInviteOkResponse(request, transaction.getDialog(), sdp("bob", address, 49180)), transaction);
                    } else if (method.equals(Request.BYE)) {
                        bob.sendResponse(bob.generateByeOkResponse(request), transaction);
                    }
                } catch (Exception e) {
                    // A failed step is only printed, so the latch stays up and main reports a
                    // timeout after 10 seconds.
                    e.printStackTrace();
                }
            }
        });

        aliceProvider.addSipListener(new Listener("alice") {
            public void processResponse(ResponseEvent event) {
                Response response = event.getResponse();
                print(String.valueOf(response.getStatusCode()), response, "");
                // Only a 200 moves the exchange on: the INVITE's 100 and 180, and any error
                // response, are printed and dropped, and an error leaves main to time out.
                if (response.getStatusCode() != Response.OK) {
                    return;
                }
                try {
                    // The CSeq method tells which of alice's requests this 200 answers and
                    // therefore which step comes next.
                    String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
                    ClientTransaction transaction = event.getClientTransaction();
                    if (method.equals(Request.MESSAGE)) {
                        // Once the MESSAGE is accepted, alice starts the call with an INVITE
                        // carrying her SDP on port 49170.
                        alice.sendRequest(alice.createInviteRequest(alice.getUserSipURI(), bobURI, sdp("alice", address, 49170)), null, null, true, false);
                    } else if (method.equals(Request.INVITE)) {
                        // The ACK goes out first, then a BYE built on the INVITE transaction's
                        // dialog ends the call at once; the BYE is sent with that dialog.
                        alice.sendRequest(alice.createSuccessfulAckRequst(transaction, response), null, null, false, true);
                        Request bye = alice.createByeRequest(transaction.getDialog(), aliceURI, bobURI);
                        alice.sendRequest(bye, transaction.getDialog(), null, true, false);
                    } else if (method.equals(Request.BYE)) {
                        // The 200 to the BYE is the last step; releasing the latch lets main stop
                        // both stacks.
                        done.countDown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The body is the arguments joined by single spaces, so the arguments hello and world send
        // "hello world"; this is the only send on the main thread.
        alice.sendRequest(alice.createMessageRequest(alice.getUserSipURI(), bobURI, String.join(" ", args)), null, null, true, false);
        // await returns false when 10 seconds pass without the countdown; the stacks are stopped
        // in either case.
        boolean finished = done.await(10, TimeUnit.SECONDS);
        aliceProvider.getSipStack().stop();
        bobProvider.getSipStack().stop();
        if (!finished) {
            System.err.println("the call did not end within 10 seconds");
        }
        // The stopped stacks leave threads behind, so the program ends here.
        System.exit(finished ? 0 : 1);
    }

    /**
     * A small session description: one audio stream at the given address and port.
     */
    private static String sdp(String user, String address, int port) {
        return "v=0\r\no=" + user + " 1 1 IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address
                + "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP 0\r\n";
    }

    /**
     * Each call makes a separate stack, named by the STACK_NAME property, with one UDP listening
     * point and a provider on it.
     */
    private static SipProvider createProvider(SipFactory sipFactory, String name, String address, int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", name);
        // One thread a stack, so that each side handles its messages in the order they arrive.
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        SipStack sipStack = sipFactory.createSipStack(properties);
        return sipStack.createSipProvider(sipStack.createListeningPoint(address, port, "udp"));
    }

    /**
     * Prints what arrives; each side overrides the half it handles.
     */
    private static class Listener implements SipListener {
        private final String name;

        Listener(String name) {
            this.name = name;
        }

        /**
         * what is the method or status code to show and rest is appended as is; the message must
         * carry a CSeq header, which this reads.
         */
        void print(String what, javax.sip.message.Message message, String rest) {
            CSeqHeader cseq = (CSeqHeader) message.getHeader(CSeqHeader.NAME);
            System.out.println(name + " received " + what + " (CSeq " + cseq.getSeqNumber() + " " + cseq.getMethod() + ")" + rest);
        }

        public void processRequest(RequestEvent event) {}
        public void processResponse(ResponseEvent event) {}
        /**
         * Timeouts are printed for both sides; the remaining events are ignored unless a subclass
         * overrides them.
         */
        public void processTimeout(TimeoutEvent event) {
            System.out.println(name + ": timeout");
        }
        public void processIOException(IOExceptionEvent event) {}
        public void processTransactionTerminated(TransactionTerminatedEvent event) {}
        public void processDialogTerminated(DialogTerminatedEvent event) {}
    }
}

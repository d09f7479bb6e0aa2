/*
 * Builds JAIN SIP requests for a user agent that works through one outbound proxy, and sends them.
 * The INVITE, SUBSCRIBE, REGISTER and MESSAGE builders each turn a target into a request URI
 * through generateURI and pass it to createRequest. createRequest assembles Call-ID, CSeq, From,
 * To, Via, Max-Forwards and Contact from the instance's contact host, listening port, transport
 * and proxy port. BYE and the ACK for a 2xx are built from an existing Dialog instead, and
 * createRequestWithAuthentication adds a digest answer to a 401 or 407 challenge. The CSeq counter
 * is shared instance state and advances once per createRequest call. A finished request goes to
 * sendRequest, either inside a client transaction or straight through the provider.
 */
package com.dratavik.sip.utilities.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * Holds the factories, provider and local network settings that every builder reads. Apart from
 * the CSeq counter and the To-port flag, this state is fixed once the constructor returns.
 */
public class RequestGenerator {

    private static final Logger log = Logger.getLogger(RequestGenerator.class);
    /**
     * Starting CSeq number, picked at random for each instance and then advanced by getCseq. Every
     * request built by createRequest draws from this one counter, while an ACK reuses the number
     * of the request it acknowledges.
     */
    private int cseq = java.lang.Math.abs(new java.util.Random().nextInt());

    private MessageFactory messageFactory;
    private HeaderFactory headerFactory;
    private AddressFactory addressFactory;

    private javax.sip.SipProvider sipProvider;

    private String sipURIUser;
    private String userURI;
    private SipURI userSipURI;
    /**
     * Host placed in Via and Contact headers, paired with listeningPointPort, so peers send
     * responses and later requests back to this agent.
     */
    private String contactIPAddress;
    private String signalingTransport;
    /**
     * Host of the outbound proxy. It is the host of userSipURI, of the REGISTER request URI, of
     * the Route header createRequest can add, and of the digest uri when callers pass it as
     * proxyhost.
     */
    private String outboundProxyIPAddress;
    private int listeningPointPort;
    /**
     * Port set on request URIs when generateURI is asked for a port, joined to the proxy host in
     * the Route header and the digest uri, and, when allowToHeaderPort is on, appended to the To
     * host.
     */
    private int proxyPort;
    
    /**
     * When true, createRequest appends proxyPort to the To host if the callee shares the caller's
     * host and has no port yet. It stays false until allowToHeaderPort(true) is called.
     */
    private boolean allowToHeaderPort = false;

    /**
     * Constructor
     * @param messageFactory
     * @param headerFactory
     * @param addressFactory
     * @param sipProvider
     * @param sipURIUser
     * @param userURI
     * @param contactIPAddress
     * @param signalingTransport
     * @param outboundProxyIPAddress
     * @param listeningPointPort
     * @param proxyPort 
     */
    public RequestGenerator(MessageFactory messageFactory, HeaderFactory headerFactory, AddressFactory addressFactory, javax.sip.SipProvider sipProvider, String sipURIUser, String userURI, String contactIPAddress, String signalingTransport, 
                                String outboundProxyIPAddress, int listeningPointPort, int proxyPort) {
        
        this.messageFactory = messageFactory;
        this.headerFactory = headerFactory;
        this.addressFactory = addressFactory;
        this.sipProvider    = sipProvider;

        this.sipURIUser = sipURIUser;
        this.userURI = userURI;
        this.contactIPAddress = contactIPAddress;
        this.signalingTransport = signalingTransport;
        this.outboundProxyIPAddress = outboundProxyIPAddress;
        this.listeningPointPort = listeningPointPort;
        this.proxyPort = proxyPort;
        
        //Make one shared user SipUri
        try {
            // If the factory throws, the error is only logged and the constructor still completes.
            // userSipURI then stays null, and getUserSipURI returns null.
            userSipURI = this.addressFactory.createSipURI(this.sipURIUser, this.outboundProxyIPAddress);
        } catch(Exception e) {
            RequestGenerator.log.error("Exception constructing RequestGenerator!", e);
        }
    }

    /**
     * Post-increment hands out the current value, and the next call gets one more. For example, a
     * counter at n gives n to the first createRequest and n+1 to the second.
     */
    private int getCseq() {
        return cseq++;
    }

    /**
     * With useClientTransaction the request is sent through a client transaction, created here if
     * none was passed, and that transaction is returned so responses can be matched and a CANCEL
     * built from it. Without it, the request is handed to sipProvider.sendRequest with no
     * transaction and null is returned.
     */
    public ClientTransaction sendRequest(Request request, Dialog dialog, ClientTransaction clientTransaction, boolean useClientTransaction, boolean useSipProvider) throws Exception {
        RequestGenerator.log.debug("RequestGenerator.sendRequest()");
        if(useClientTransaction) {
            if(clientTransaction == null) {
                // The new transaction is created from this request. A transaction passed in is
                // reused as it is.
                clientTransaction = this.sipProvider.getNewClientTransaction(request);
            }
            if(RequestGenerator.log.isDebugEnabled()) {
                RequestGenerator.log.debug("about to send request:\n" + request);
            }
            if(dialog != null) {
                // Inside a dialog the send goes through Dialog.sendRequest, so the dialog sees the
                // request. Outside one, the transaction sends it directly.
                dialog.sendRequest(clientTransaction);
            } else {
                clientTransaction.sendRequest();
            }
            if(RequestGenerator.log.isDebugEnabled()) {
                RequestGenerator.log.debug("request sent:\n" + request);
            }
            return clientTransaction;
        } 

        if(useSipProvider) {
            if(RequestGenerator.log.isDebugEnabled()) {
                RequestGenerator.log.debug("about to send request:\n" + request);
            }
            sipProvider.sendRequest(request);
            if(RequestGenerator.log.isDebugEnabled()) {
                RequestGenerator.log.debug("request sent:\n" + request);
            }
        } else {
            if(RequestGenerator.log.isDebugEnabled()) {
                RequestGenerator.log.debug("about to send request:\n" + request);
            }
            sipProvider.sendRequest(request);
            if(RequestGenerator.log.isDebugEnabled()) {
                RequestGenerator.log.debug("request sent:\n" + request);
            }            
        }
        return null;
    }

    /**
     * Trims the callee string and splits it with SipUtil into the user and host parts. These are
     * rebuilt through the four-argument overload, so the port and transport options behave the
     * same for both overloads.
     */
    private SipURI generateURI(String callee, boolean addPort, boolean addTransport) throws Exception {
        String calleeURI = callee.trim();
        String user = SipUtil.getUserFromURI(calleeURI, 0);
        String host = SipUtil.getHostFromURI(calleeURI, 0);
        SipURI uri = this.generateURI(user, host, addPort, addTransport);
        if(RequestGenerator.log.isDebugEnabled()) {
            RequestGenerator.log.debug("SipURI Generated: " + uri.toString());
        }
        return uri;
    }
    
    /**
     * With addPort the port is always proxyPort, never one taken from the input. With addTransport
     * the transport parameter is signalingTransport. The REGISTER builders pass a null user to get
     * a URI holding only the host.
     */
    private SipURI generateURI(String user, String host, boolean addPort, boolean addTransport) throws Exception {
        SipURI requestURI = this.addressFactory.createSipURI(user, host);
        if(addPort) {
            requestURI.setPort(proxyPort);
        }
        if(addTransport) {
            requestURI.setTransportParam(this.signalingTransport);
        }
        if(RequestGenerator.log.isDebugEnabled()) {
            RequestGenerator.log.debug("SipURI Generated: " + requestURI.toString());
        }        
        return requestURI;
    }

    /**
     * Each call asks the provider for a fresh Call-ID, so every request from createRequest starts
     * its own call.
     */
    private CallIdHeader generateCallId() {
        return sipProvider.getNewCallId();
    }   
    
    private CSeqHeader generateCSeqHeader(int sequenceNumber, String requestName) throws Exception {
        return this.headerFactory.createCSeqHeader(sequenceNumber, requestName);
    }
    
    private FromHeader generateFromHeader(Address address, String tag) throws Exception {
        return this.headerFactory.createFromHeader(address, tag);
    }
    
    /**
     * Builds the URI, wraps it in an Address and passes it with the tag to the Address overload.
     * createRequest supplies a random id as the tag here.
     */
    private FromHeader generateFromHeader(String user, String host, boolean addPort, boolean addTransport, String tag) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.generateFromHeader()");
    	}
        SipURI fromURI = this.generateURI(user, host, addPort, addTransport);
        Address fromAddress = this.addressFactory.createAddress(fromURI);
        return this.generateFromHeader(fromAddress, tag);
    }

    private ToHeader generateToHeader(Address address, String tag) throws Exception {
        return this.headerFactory.createToHeader(address, tag);
    }
    
    /**
     * Mirrors the From builder for To. createRequest passes a null tag, because a new request
     * carries no To tag.
     */
    private ToHeader generateToHeader(String user, String host, boolean addPort, boolean addTransport, String tag) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.generateToHeader()");
    	}
        SipURI toURI = this.generateURI(user, host, addPort, addTransport);
        if(RequestGenerator.log.isDebugEnabled()) {
            RequestGenerator.log.debug("Creating Address from URI: " + toURI);
        }        
        Address toAddress = this.addressFactory.createAddress(toURI);                   
        return this.generateToHeader(toAddress, tag);
    }

    /**
     * The factory receives a null branch. When generateBranchId is true a new SipUtil branch id
     * replaces it, so each new transaction gets its own branch.
     */
    private ViaHeader generateViaHeader(String ipAddress, int port, String transport, boolean generateBranchId) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.generateViaHeader()");
    	}
        ViaHeader viaHeader = this.headerFactory.createViaHeader(ipAddress, port, transport, null);
        if (generateBranchId) {
            viaHeader.setBranch(SipUtil.generateBranchId());
        }
        return viaHeader;
    }

    /**
     * Wraps a single Via in a list, the form that MessageFactory.createRequest takes.
     */
    private List<ViaHeader> generateViaHeaderList(String ipAddress, int port, String transport, boolean generateBranchId) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.generateViaHeaderList()");
    	}
    	List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
        viaHeaders.add(this.generateViaHeader(ipAddress, port, transport, generateBranchId));                     
        return viaHeaders;
    }

    private MaxForwardsHeader generateMaxForwardsHeader(int maxForwards) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.generateMaxForwardsHeader()");
    	}      
    	return this.headerFactory.createMaxForwardsHeader(maxForwards);
    }
    
    /**
     * The Contact is built from user and host, and its port is forced to listeningPointPort. No
     * proxy port and no transport parameter end up in it.
     */
    private ContactHeader generateContactHeader(String user, String host, boolean addPort, boolean addTransport) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
            RequestGenerator.log.debug("RequestGenerator.generateContactHeader()");
        }
        SipURI contactURI = this.generateURI(user, host, false, false);
        contactURI.setPort(this.listeningPointPort);
        Address contactAddress = this.addressFactory.createAddress(contactURI);
        return this.headerFactory.createContactHeader(contactAddress);
    }
    
    /**
     * SIP request creation starts with generating the boiler plate headers:
     * <li>CallId
     * <li>Cseq
     * <li>From and To
     * <li>Via
     * <li>MaxForwards
     * <li>Contact
     * @param requestName
     * @param requestURI
     * @param callerURI
     * @param calleeURI
     * @param addProxyRouteHeader
     * @return request
     */
    public Request createRequest(String requestName, SipURI requestURI, SipURI callerURI, SipURI calleeURI, boolean addProxyRouteHeader) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createRequest()");
    	}             
        // The Call-ID is always new, and the CSeq number comes from the shared counter, with
        // requestName as its method.
        CallIdHeader callIdHeader = generateCallId();
        CSeqHeader cSeqHeader = this.generateCSeqHeader(this.getCseq(), requestName);
        // Create a new tag for this FROM header field
        FromHeader fromHeader = this.generateFromHeader(callerURI.getUser(), callerURI.getHost(), false, false, SipUtil.getRandomId());

        //Add the proxy port to the To host when caller and callee share a host
        String calleeHost = calleeURI.getHost();
        // Example: caller host pbx, callee host pbx and proxyPort 5060 give a To host of pbx:5060.
        // A callee host of pbx:5070 already holds a colon, so it is left alone. A different host
        // is also left alone.
        if(allowToHeaderPort && calleeHost.indexOf(":") == -1) {
        	 if(calleeHost.equals(callerURI.getHost())) {
        		 calleeHost = calleeHost + ":" + this.proxyPort;
        	 }
        }
        // To takes only the user and host of calleeURI, so a port set on that URI is not copied
        // unless the step above added proxyPort.
        ToHeader toHeader = this.generateToHeader(calleeURI.getUser(), calleeHost, false, false, null);

        // One Via with a fresh branch, for this agent's contact host, listening port and
        // transport.
        List<ViaHeader> viaHeaders = generateViaHeaderList(this.contactIPAddress, this.listeningPointPort, this.signalingTransport, true);
        // Max-Forwards starts at 70 hops for every request built here.
        MaxForwardsHeader maxForwardsHeader = this.generateMaxForwardsHeader(70);
        Request request = messageFactory.createRequest(requestURI, requestName, callIdHeader, cSeqHeader,
                fromHeader, toHeader, viaHeaders, maxForwardsHeader);
        
        // The Contact pairs the caller's user with this agent's own contact host, not the caller
        // URI's host, so replies come back to this listening point.
        ContactHeader contactHeader = this.generateContactHeader(callerURI.getUser(), this.contactIPAddress, false, false);
        request.addHeader(contactHeader);

        if (addProxyRouteHeader) {
        	// The proxy port is joined into the host string. For example, proxy host pbx and port
        	// 5060 give a Route of sip:pbx:5060 with no user part.
        	SipURI routeURI = this.addressFactory.createSipURI(null, this.outboundProxyIPAddress + ":" + this.proxyPort);
        	Address routeAddress = this.addressFactory.createAddress(routeURI);
        	RouteHeader routeHeader = this.headerFactory.createRouteHeader(routeAddress);
        	request.addHeader(routeHeader);
        }
        
        return request;
    }

    /**
     * Creates an INVITE request routed through the outbound proxy.
     *  
     * @param caller
     * <p>
     * Caller URI
     * @param callee
     * <p>
     * Callee User
     * @param sdp
     * <p>
     * The session description (body) of the message encoded as a String
     * @return inviteRequest
     * <p>
     * The fully formed INVITE request
     * @throws Exception
     */
    public Request createInviteRequest(SipURI caller, String callee, String sdp) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createInviteRequest()");
    	}             
        // The callee string becomes the request URI with proxyPort and no transport parameter. The
        // same URI is passed as the callee, so To takes its user and host.
        SipURI requestURI = this.generateURI(callee, true, false);
        // Passing true adds the Route header toward the outbound proxy, which only INVITE requests
        // get.
        Request invite = this.createRequest("INVITE", requestURI, caller, requestURI, true);
        
        // A null sdp leaves the INVITE with no body and no Content-Type.
        if (sdp != null) {
        	ContentTypeHeader contentTypeHeader = this.headerFactory.createContentTypeHeader("application", "sdp");
        	invite.setContent(sdp, contentTypeHeader);
        }
        
        return invite;
    }
    
    /**
     * Creates a presence SUBSCRIBE request.
     * @param caller
     * @param callee
     * @param expires
     * @return
     * @throws Exception
     */
    public Request createSubscribeRequest(SipURI caller, String callee, int expires) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createSubscribeRequest()");
    	}             
        // The request URI carries both proxyPort and the transport parameter. No Route header to
        // the proxy is added.
        SipURI requestURI = this.generateURI(callee, true, true);
    	Request subscribe = this.createRequest("SUBSCRIBE", requestURI, caller, requestURI, false);
    	// Expires, the presence Event and Accept for xpidf+xml make this a presence subscription.
    	// The body is empty, so Content-Length is 0.
    	subscribe.addHeader(this.headerFactory.createExpiresHeader(expires));
    	subscribe.addHeader(this.headerFactory.createEventHeader("presence"));
    	subscribe.addHeader(this.headerFactory.createAcceptHeader("application", "xpidf+xml"));
    	subscribe.setContentLength(this.headerFactory.createContentLengthHeader(0));
    	return subscribe;
    }

    /**
     * Creates a SUBSCRIBE request with an expiry of zero.
     * @param caller
     * @param callee
     * @return
     * @throws Exception
     */
    public Request createUnsubscribeRequest(SipURI caller, String callee) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createUnsubscribeRequest()");
    	}                     
    	SipURI requestURI = this.generateURI(callee, true, true);
    	Request subscribe = this.createRequest("SUBSCRIBE", requestURI, caller, requestURI, false);
    	// setHeader puts a single Expires of 0 on the request, which ends the subscription.
    	subscribe.setHeader(this.headerFactory.createExpiresHeader(0));
    	return subscribe;
    }

    /**
     * Creates a REGISTER request to the outbound proxy.
     * @param caller
     * @param expires
     * @return 
     * @throws Exception
     */
    public Request createRegisterRequest(SipURI caller, int expires) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createRegisterRequest()");
    	}             
    	// The request URI has no user part, only the proxy host and proxyPort. For example, proxy
    	// pbx and port 5060 give sip:pbx:5060.
    	SipURI requestURI = this.generateURI(null, this.outboundProxyIPAddress, true, false);

    	// From and To are both built from caller, the address being registered. No Route header is
    	// added.
    	Request request = this.createRequest("REGISTER", requestURI, caller, caller, false);
    	// Expires sets how long the binding should last. The body is empty, so Content-Length is
    	// 0.
    	request.addHeader(this.headerFactory.createExpiresHeader(expires));
    	request.addHeader(this.headerFactory.createEventHeader("registration"));
    	request.setContentLength(this.headerFactory.createContentLengthHeader(0));
        
        return request;
    }
    
    /**
     * Adds a digest header answering the 401 (Authorization) or 407 (Proxy-Authorization)
     * challenge in the response to the given request.
     * 
     * @param username
     * @param password
     * @param proxyhost
     * @param response
     * @param newRequest
     * @return newRequest
     */
    public Request createRequestWithAuthentication(String username, String password, String proxyhost, Response response, Request newRequest) {
        // createAuthorizationHeader returns null on any failure, including a challenge without a
        // realm. newRequest is changed in place and also returned.
        Header authHeader = this.createAuthorizationHeader(username, password, proxyhost, response);
        // If no header could be built, the request is returned as it was, and any earlier
        // Authorization or Proxy-Authorization stays.
        if (authHeader == null) {
            RequestGenerator.log.debug("IMUserAgent, processResponse(), Proxy-Authorization header is null, the request is not resent");
        } else {
            // setHeader replaces any earlier header of the same name, so repeated challenges still
            // leave exactly one.
            newRequest.setHeader(authHeader);
        }
        return newRequest;
    }
    
    /**
     * Reads the challenge from Proxy-Authenticate when present, and otherwise from
     * WWW-Authenticate. Any exception is caught, printed and turned into null. This covers a
     * response with neither header or with no CSeq.
     */
    private Header createAuthorizationHeader(String username, String password, String proxyhost, Response response) {
        try {
            ProxyAuthenticateHeader authenticateHeader = (ProxyAuthenticateHeader) response.getHeader(ProxyAuthenticateHeader.NAME);

            //get the CSeq header from the response 
            CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

            String cnonce = null;
            // The digest uri is built from proxyhost and proxyPort. For example, pbx and 5060 give
            // sip:pbx:5060. The same string is hashed and sent in the uri parameter, so the two
            // agree.
            String uri = "sip:" + proxyhost + ":" + this.proxyPort;
            // The response's CSeq names the method of the challenged request, for example
            // REGISTER, and that method enters the hash.
            String method = cseqHeader.getMethod();
            String nonce = null;
            String realm = null;
            String qop = null;
            String opaque = null;

                // get the nonce and realm from a 401 response
                if(authenticateHeader == null) {
                	WWWAuthenticateHeader wwwAuthenticateHeader = (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME);

            	    nonce = wwwAuthenticateHeader.getNonce();
                    realm = wwwAuthenticateHeader.getRealm();                    
                    // Without a realm no digest can be computed, so null is returned and the
                    // request is left as it was.
                    if(realm == null) {
                        RequestGenerator.log.debug("AuthenticationProcess, getProxyAuthorizationHeader(), ERROR: the realm is not part of the 401 response!");
                        return null;
                    }
                    qop = wwwAuthenticateHeader.getParameter("qop");
                    opaque = wwwAuthenticateHeader.getOpaque();
                } else {
                    // get the nonce and realm from a 407 response
                    nonce = authenticateHeader.getNonce();
                    realm = authenticateHeader.getRealm();                    
                    if(realm == null) {
                        RequestGenerator.log.debug("AuthenticationProcess, getProxyAuthorizationHeader(), ERROR: the realm is not part of the 407 response!");
                        return null;
                    }     
                    // Only whether qop is present matters below. Its offered value is replaced.
                    qop = authenticateHeader.getParameter("qop");
                    opaque = authenticateHeader.getOpaque();
                }                                        
            // A challenge offering qop is answered with qop auth and the client's own cnonce.
            if (qop != null) {
                qop = DigestClientAuthenticationMethod.QOP_AUTH;
                cnonce = SipUtil.getRandomId(Integer.MAX_VALUE);
            }

            // compute the response        
            DigestClientAuthenticationMethod digest = new DigestClientAuthenticationMethod();

            // cnonce is still null here when the challenge offered no qop. MD5 is both the
            // algorithm used for the hash and the one announced in the header.
            digest.initialize(realm, username, uri, nonce, password, method, cnonce, "MD5");
            // A 407 is answered with Proxy-Authorization, a 401 with Authorization
            AuthorizationHeader header = authenticateHeader != null ? this.headerFactory.createProxyAuthorizationHeader("Digest")
                    : this.headerFactory.createAuthorizationHeader("Digest");
            header.setParameter("username",username);
            header.setParameter("realm",realm);
            header.setParameter("uri",uri);
            header.setParameter("algorithm","MD5");
            // A challenge without opaque is answered with an empty opaque parameter rather than
            // none.
            header.setParameter("opaque",opaque == null ? "" : opaque);                
            header.setParameter("nonce",nonce);                
            // The hash is computed by the digest object from the values given to initialize above,
            // so it must follow that call.
            header.setParameter("response",digest.generateResponse());
            // qop, the nonce count and cnonce are sent only when the challenge offered qop.
            if (qop != null){
              header.setParameter("qop",qop);
              header.setParameter("nc",DigestClientAuthenticationMethod.NONCE_COUNT);
              header.setParameter("cnonce",cnonce);
            }

            return header;
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same request URI and the same From and To as createRegisterRequest. setHeader then
     * puts a single Expires of 0, which asks the registrar to drop the caller's binding.
     */
    public Request createUnregisterRequest(SipURI caller) throws Exception {
    	
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createUnregisterRequest()");
    	}             
    	SipURI requestURI = this.generateURI(null, this.outboundProxyIPAddress, true, false);
    	Request request = this.createRequest("REGISTER", requestURI, caller, caller, false);
    	
        request.setHeader(this.headerFactory.createExpiresHeader(0));
        request.setContentLength(this.headerFactory.createContentLengthHeader(0));
    	return request;
    }
    
    /**
     * Creates a MESSAGE request with a plain text UTF-8 body.
     * 
     * @param caller
     * @param callee
     * @param message
     * @return 
     * @throws Exception
     */
    public Request createMessageRequest(SipURI caller, String callee, String message) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createMessageRequest()");
    	}             
    	// The request URI carries proxyPort and the transport parameter. No Route header to the
    	// proxy is added.
    	SipURI requestURI = this.generateURI(callee, true, true);
    	Request request = this.createRequest("MESSAGE", requestURI, caller, requestURI, false);
    	// Create the content
        ContentTypeHeader contentTypeHeader = this.headerFactory.createContentTypeHeader("text", "plain;charset=UTF-8");
        request.setContent(message, contentTypeHeader);
    	return request;
    }
    
    /**
     * Creates a BYE request within the given dialog.
     * @param dialog
     * @param caller
     * @param callee
     * @return bye
     * @throws Exception
     */
    public Request createByeRequest(Dialog dialog, String caller, String callee) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createByeRequest()");
    	}           
        // Whether this agent started the call is decided by comparing the caller string with its
        // own userURI. The result picks whose user goes into Contact and which party the request
        // URI targets.
        boolean originatedHere = caller.equals(this.userURI);
     
        // The dialog fills in Call-ID, CSeq and its route set. The steps below then overwrite
        // Contact, From, To and the request URI.
        Request request = dialog.createRequest("BYE");
        
        // Create a ContactHeader field based upon the host's IP address and listening port
        ContactHeader contactHeader = this.generateContactHeader(SipUtil.getUserFromURI(originatedHere ? caller : callee, 0), this.contactIPAddress, false, false);
        request.setHeader(contactHeader);

        // Update the From header with the local dialog tag and party
        FromHeader newFromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
        newFromHeader.setTag(dialog.getLocalTag()); 
        newFromHeader.setAddress(dialog.getLocalParty());

        // Update the To header with the remote dialog tag and party
        ToHeader newToHeader = (ToHeader) request.getHeader(ToHeader.NAME); 
        newToHeader.setTag(dialog.getRemoteTag());
        newToHeader.setAddress(dialog.getRemoteParty());

        // Update the request URI used to route the BYE request
        if(originatedHere) {
        	request.setRequestURI(this.generateURI(callee, true, false));
        } else {
        	request.setRequestURI(this.generateURI(caller, true, false));
        }

        // Add a Via header with a new branch
        ViaHeader viaHeader = this.generateViaHeader(this.contactIPAddress, this.listeningPointPort, this.signalingTransport, true);
        request.addHeader(viaHeader);
        
        return request;
    }
    
    /**
     * Create Cancel
     * @param clientTransaction
     *
     * @throws Exception
     */
    public Request createCancelRequest(ClientTransaction clientTransaction) throws Exception {
        // The transaction builds the CANCEL from the request it holds, so the CANCEL shares that
        // request's Call-ID, CSeq number and Via branch.
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createCancelRequest()");
    	}                 	
        return clientTransaction.createCancel();
    }

    /**
     * Creates the ACK for a 2xx response to an INVITE.
     * <p/>
     * The Request-URI is taken from the Contact of the response, From and To
     * come from the dialog, and the route set of the dialog is applied.
     */
    //SUCCESSFUL CALLS ONLY
    public Request createSuccessfulAckRequst(ClientTransaction clientTransaction, Response response) throws Exception {
        if(RequestGenerator.log.isDebugEnabled()) {
    		RequestGenerator.log.debug("RequestGenerator.createSuccessfulAckRequest()");
    	}        
    	Dialog dialog = clientTransaction.getDialog();
        // The request URI comes from the first Contact of the 2xx, that is, the remote target. A
        // URI that is not a sip URI fails the cast and throws.
        SipURI toURI = (SipURI) ((ContactHeader) response.getHeader(ContactHeader.NAME)).getAddress().getURI();
    	// Host pbx with port 5070 gives pbx:5070. A port of -1 means none was given, so the host
    	// is used alone.
    	SipURI requestURI = this.generateURI(toURI.getUser(), toURI.getPort() == -1 ? toURI.getHost() : toURI.getHost() + ":" + toURI.getPort(), false, false);

    	//ACK reuses the CSeq number of the original request
    	CSeqHeader cSeq = this.generateCSeqHeader(((CSeqHeader) clientTransaction.getRequest().getHeader(CSeqHeader.NAME)).getSequenceNumber(), "ACK");
    	// From and To take the dialog's parties without tags. setHeaderTags adds the local and
    	// remote tags afterwards.
    	FromHeader fromHeader = this.generateFromHeader(dialog.getLocalParty(), null);
    	ToHeader toHeader = this.generateToHeader(dialog.getRemoteParty(), null);
    	MaxForwardsHeader maxForwardsHeader = this.generateMaxForwardsHeader(70);
    	ViaHeader viaHeader = this.generateViaHeader(this.contactIPAddress, this.listeningPointPort, this.signalingTransport, true);
        List viaHeaderList = new ArrayList();
        viaHeaderList.add(viaHeader);
    	// The Call-ID is taken from the dialog, so the ACK belongs to the same call as the INVITE.
    	Request request = messageFactory.createRequest(requestURI,
                "ACK", dialog.getCallId(), cSeq, fromHeader,
                toHeader, viaHeaderList, maxForwardsHeader);
        
        //Tags
        this.setHeaderTags(request, dialog);
          
        //If not present, set the RouteHeader
       	if(null == request.getHeader(RouteHeader.NAME)) {
        	//Set any needed dialog route header fields
        	request.removeHeader(RouteHeader.NAME);
	        // The factory-built request has no Route header yet, so the dialog's route set, when
	        // there is one, is copied here one entry at a time, in order.
	        if(dialog.getRouteSet() != null) {
		        Iterator itr = dialog.getRouteSet();
                while( itr.hasNext() ) {
                    Address routeAddress = ((RouteHeader) itr.next()).getAddress();
                    RouteHeader routeHeader = this.headerFactory.createRouteHeader(routeAddress);
	                routeHeader.setAddress(routeAddress);

                    //Copy the parameters of the matching Record-Route header
                    ListIterator itr1 = response.getHeaders ( RecordRouteHeader.NAME ) ;
                    while( itr1.hasNext() ) {
                        RecordRouteHeader recordRouteHeader = (RecordRouteHeader) itr1.next() ;
                        Address recordRouteHeaderAddress = recordRouteHeader.getAddress() ;

                        if ( routeAddress.getURI().equals( recordRouteHeaderAddress.getURI() ) ) {
                            Iterator itr2 = recordRouteHeader.getParameterNames();
                            while( itr2.hasNext() ) {
                                String name = (String) itr2.next();
                                routeHeader.setParameter(name, recordRouteHeader.getParameter(name)) ;
                            }               
                        }
                    }
                    
	                request.addHeader(routeHeader);
	            }
	        }
       	}
		// The list is empty, never null, when no route was added.
		List<RouteHeader> routeHeaderList = RequestGenerator.getRouteHeaderList(request);
        if((null != routeHeaderList) && !routeHeaderList.isEmpty()) {
            RouteHeader firstRouteHeader = routeHeaderList.get(0);
            Address firstRouteHeaderAddress = firstRouteHeader.getAddress();
            SipURI firstRouteHeaderUri = (SipURI) firstRouteHeaderAddress.getURI();
    		// A first route without the lr parameter is taken as a strict router. The dialog's
    		// remote target then goes last in the route list.
    		if (!firstRouteHeaderUri.hasLrParam()) {
            	//Strict routing: append the remote target without its transport parameter
                ((SipURI) dialog.getRemoteTarget().getURI()).removeParameter("transport");
                RouteHeader newRouteHeader = headerFactory.createRouteHeader(dialog.getRemoteTarget());
                newRouteHeader.setAddress(dialog.getRemoteTarget());
                newRouteHeader.removeParameter("transport");
                routeHeaderList.add(newRouteHeader);
                // setRouteHeaderList appends, so the Route headers already on the request are removed first.
                request.removeHeader(RouteHeader.NAME);
                RequestGenerator.setRouteHeaderList(request, routeHeaderList);
            }
        }

		// The Contact uses the configured sipURIUser, not the caller's user, with this agent's
		// contact host and listening port.
		ContactHeader contactHeader = this.generateContactHeader(this.sipURIUser, this.contactIPAddress, false, false);
		request.addHeader(contactHeader);
		
        // The ACK carries no body, so Content-Length is 0.
        ContentLengthHeader contentHeader = this.headerFactory.createContentLengthHeader(0);
        request.addHeader(contentHeader);
       
    	return request;
    }
    
    /**
     * Copies the dialog's local tag onto From and its remote tag onto To, then sets each header
     * back on the request.
     */
    private void setHeaderTags(Request request, Dialog dialog) throws Exception {
        FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
        fromHeader.setTag(dialog.getLocalTag());
        request.setHeader(fromHeader);

        ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
        toHeader.setTag(dialog.getRemoteTag());
        request.setHeader(toHeader);
    }
    
    /**
     * Collects the Record-Route headers in the order the request lists them. The list is empty
     * when there are none.
     */
    public static List<RecordRouteHeader> getRecordRouteHeaderList(Request request) {
        ListIterator recordRouteHeaderIterator = request.getHeaders(RecordRouteHeader.NAME);
        List<RecordRouteHeader> recordRouteHeaderList = new ArrayList<RecordRouteHeader>();
        while (recordRouteHeaderIterator.hasNext()) {
        	recordRouteHeaderList.add((RecordRouteHeader) recordRouteHeaderIterator.next());
        }
        return recordRouteHeaderList;
    }
    
    /**
     * @param request
     * @return
     */
    public static List<RouteHeader> getRouteHeaderList(Request request) {
        // Collects the Route headers in request order, so the first entry is the next hop. The ACK
        // builder reads that first entry.
        ListIterator routeHeaderIterator = request.getHeaders(RouteHeader.NAME);
        List<RouteHeader> routeHeaderList = new ArrayList<RouteHeader>();
        while (routeHeaderIterator.hasNext()) {
        	routeHeaderList.add((RouteHeader) routeHeaderIterator.next());
        }
        return routeHeaderList;
    }
    
    /**
     * @param request
     * @param routeHeaderList
     */
    public static void setRouteHeaderList(Request request, List<RouteHeader> routeHeaderList) {
    	// Adds the routes in list order after any Route headers already on the request. Callers
    	// that mean to replace the set remove those first.
    	for(RouteHeader rHeader : routeHeaderList) {
    		request.addHeader(rHeader);	
    	}
    }

    public javax.sip.SipProvider getSipProvider() {
        return sipProvider;
    }

    /**
     * Null if the constructor could not build it.
     */
    public SipURI getUserSipURI() {
        return userSipURI;
    }

    public String getUserURI() {
        return userURI;
    }
    
	/**
	 * @return the allowToHeaderPort
	 */
	public boolean isAllowToHeaderPort() {
		// createRequest reads the flag each time it builds a request.
		return allowToHeaderPort;
	}
	
	/**
	 * @param usePort the allowToHeaderPort to set
	 */
	public void allowToHeaderPort(boolean usePort) {
		// Takes effect for requests built after this call. Requests already built keep their To
		// host.
		this.allowToHeaderPort = usePort;
	}

}

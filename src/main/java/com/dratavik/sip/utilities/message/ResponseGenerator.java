package com.dratavik.sip.utilities.message;

import java.util.List;

import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallInfoHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * Builds SIP responses to incoming requests. Every response gets a Contact of sipURIUser at
 * contactIPAddress and listeningPointPort, a copy of the request's Record-Route headers, and a To
 * tag chosen per response type.
 */
public class ResponseGenerator {

    private static final Logger log = Logger.getLogger(ResponseGenerator.class);

    private MessageFactory messageFactory;
    private HeaderFactory headerFactory;
    private AddressFactory addressFactory;

    private String sipURIUser;
    private String httpBusyMessage;
    private String contactIPAddress;
    private int listeningPointPort;


    public ResponseGenerator(MessageFactory messageFactory, HeaderFactory headerFactory, AddressFactory addressFactory,
                             String sipURIUser, String httpBusyMessage, String contactIPAddress, int listeningPointPort) {
        this.messageFactory  = messageFactory ;
        this.headerFactory = headerFactory;
        this.addressFactory = addressFactory;
        this.sipURIUser = sipURIUser;
        this.httpBusyMessage = httpBusyMessage;
        this.contactIPAddress = contactIPAddress;
        this.listeningPointPort = listeningPointPort;
    }

    /**
     * Logs before and after sending. If the transaction throws, the exception propagates and the
     * second log line is skipped.
     */
    public void sendResponse(Response response, ServerTransaction serverTransaction)
            throws Exception{

        if (log.isDebugEnabled()) {
            log.debug("Sending response:\n" + response);
        }
        serverTransaction.sendResponse(response);
        if (log.isDebugEnabled()) {
            log.debug("Response sent:\n" + response);
        }
    }

    /**
     * To tag rules: generateTag wins and sets a fresh random tag. Otherwise useRequestTagIfFound
     * copies the request's To tag, even when that is null. Only when both flags are false is
     * defaultTag used. defaultTag is ignored whenever either flag is true. Where the pick is null,
     * the response's To carries no tag.
     */
    public Response generateResponse(int responseType, Request request, boolean generateTag,
                                     boolean useRequestTagIfFound, String defaultTag)
            throws Exception {
        Response response = this.messageFactory.createResponse(responseType, request);
        SipURI contactURI = this.addressFactory.createSipURI(this.sipURIUser, this.contactIPAddress);
        ContactHeader contactHeader = this.headerFactory.createContactHeader(this.addressFactory.createAddress(contactURI));
        contactURI.setPort(this.listeningPointPort);
        response.setHeader(contactHeader);

        // Record-Route
        List<RecordRouteHeader> recordRouteHeaders = RequestGenerator.getRecordRouteHeaderList(request);
        // The message factory copies them into some responses already, so they are set once, in
        // order. A null or empty list adds no Record-Route headers.
        response.removeHeader(RecordRouteHeader.NAME);
        if(recordRouteHeaders != null && ! recordRouteHeaders.isEmpty())
            setRecordRouteHeaders(response, recordRouteHeaders);

        String tag = defaultTag;
        if(generateTag)
            tag = SipUtil.getRandomId();
        else if (useRequestTagIfFound)
            tag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
        if(tag == null)
            ((ToHeader) response.getHeader(ToHeader.NAME)).removeParameter("tag");
        else
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);

        if(log.isDebugEnabled()) {
            log.debug("Response ToHeader: " + response.getHeader(ToHeader.NAME).toString());
        }
        return response;
    }

    public Response generateBusyResponse(Request request) throws Exception{
        // Both flags are false and defaultTag is null, so the To carries no tag.
        Response busyHere = generateResponse(Response.BUSY_HERE, request, false, false, null);
        // Call-Info is added only when a busy message is configured. The value must parse as a
        // URI, or createURI throws.
        if (this.httpBusyMessage != null) {
            CallInfoHeader callInfoHeader = this.headerFactory.createCallInfoHeader(this.addressFactory.createURI(this.httpBusyMessage));
            busyHere.addHeader(callInfoHeader);
        }
        return busyHere;
    }

    public Response generateRequestTerminatedResponse(Request request) throws Exception{
        return generateResponse(Response.REQUEST_TERMINATED, request, true, false, SipUtil.getRandomId());
    }

    public Response generateTryingResponse(Request request) throws Exception{
        return generateResponse(Response.TRYING, request, true, false, null);
    }

    public Response generateRingingResponse(Request invite, Response trying)
            throws Exception {
        // Reuses the To tag of the earlier 100 Trying, so both provisional responses carry the
        // same tag.
        return generateResponse(Response.RINGING, invite, false, false, ((ToHeader) trying.getHeader(ToHeader.NAME)).getTag());
    }

    public Response generateRingingResponse(Request invite) throws Exception {
        // The request's own To tag is used; when absent the To carries no tag. The random default
        // is never used here.
        return generateResponse(Response.RINGING, invite, false, true, SipUtil.getRandomId());
    }

    public Response generateByeOkResponse(Request bye) throws Exception{
        return generateResponse(Response.OK, bye, true, false, SipUtil.getRandomId());
    }

    public Response generateCancelOkResponse(Request cancel) throws Exception {
        return generateResponse(Response.OK, cancel, false, false, null);
    }

    public Response generateMessageOkResponse(Request message) throws Exception {
        return generateResponse(Response.OK, message, false, true, SipUtil.getRandomId());
    }

    public Response generateMessageNotAcceptableResponse(Request message) throws Exception {
        return generateResponse(Response.NOT_ACCEPTABLE, message, false, false, null);
    }

    public Response generateNotifyOkResponse(Request notify) throws Exception {
        return generateResponse(Response.OK, notify, false, true, SipUtil.getRandomId());
    }

    public Response generateInviteTemporarilyUnavailable(Request invite) throws Exception {
        return generateResponse(Response.TEMPORARILY_UNAVAILABLE, invite, true, false, SipUtil.getRandomId());
    }

    public Response generateInviteOkResponse(Request request, Dialog dialog, Object sdp) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("ResponseGenerator.generateInviteOkResponse()" );
        }

        // The dialog's local tag is reused so the 200 OK matches the dialog. A random tag is used
        // only if none is set yet.
        String localTag = dialog.getLocalTag();

        if (localTag == null || localTag.equalsIgnoreCase("")) {
            localTag = SipUtil.getRandomId();
        }

        Response ok = this.generateResponse(Response.OK, request, false, false, localTag);
        ContentTypeHeader contentTypeHeader = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        // A body is attached only when the request had a Content-Type and sdp is given. With a
        // Content-Type and no sdp only that header is set; without one, neither body nor header.
        if (contentTypeHeader != null && sdp != null) {
            ok.setContent(sdp, contentTypeHeader);
        }
        else if (contentTypeHeader != null) {
            ok.setHeader(contentTypeHeader);
        }

        if(log.isDebugEnabled()) {
            log.debug("Generated OK Response:\n");
            log.debug(ok);
        }
        return ok;
    }

    /**
     * Appends headers in list order, after any Record-Route already in the response.
     */
    public static void setRecordRouteHeaders(Response response, List<RecordRouteHeader> recordRouteHeaders) throws Exception {
        for (RecordRouteHeader rrHeader : recordRouteHeaders) {
            response.addLast(rrHeader);
        }
    }

}

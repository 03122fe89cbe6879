/*
 * Carries a request (an int id, optional details and an optional sender) to a RequestProcessor and
 * returns that processor's answer on the calling thread. Details may be a Vector, an Object[] or
 * one object, and getParmCount and getParm read them as an indexed parameter list in the same way
 * Command does.
 */
package com.jalrelin.event;

import java.util.Vector;

public final class Request {

    private int requestId;
    private RequestProcessor target;
    private Object requestDetails;
    private Object sender;

    public Request(int requestId, RequestProcessor target) {
        this(requestId, target, null, null);
    }

    public Request(int requestId, RequestProcessor target, Object requestDetails) {
        this(requestId, target, requestDetails, null);
    }

    public Request(int requestId, RequestProcessor target, Object requestDetails, Object sender) {
        this.requestId = requestId;
        this.target = target;
        this.requestDetails = requestDetails;
        this.sender = sender;
    }

    /**
     * Synchronously sends the requests to the target specified in the constructor.
     */
    public Object send() {
        // With no target, nothing is processed and the result is null.
        if (target != null) {
            try {
                return target.processRequest(this);
            }
            catch (Exception e) {
                // An exception thrown by the processor is returned, not thrown, so a caller sees
                // failure only by testing whether the result is an Exception.
                return e;
            }
        }

        return null;
    }

    public RequestProcessor getTarget() {
        return target;
    }

    public int getRequestId() {
        return requestId;
    }

    public Object getRequestDetails() {
        return requestDetails;
    }

    public Object getSender() {
        return sender;
    }

    /**
     * A Vector gives its size, an array its length, null gives 0 and any other object gives 1.
     */
    public int getParmCount() {
        if (requestDetails instanceof Vector)
            return ((Vector)requestDetails).size();

        if (requestDetails instanceof Object[])
            return ((Object[])requestDetails).length;

        return requestDetails == null ? 0 : 1;
    }

    public Object getParm(int n) {
        // Indexes outside 0 to getParmCount() minus 1 return null instead of throwing.
        if (n < 0 || n >= getParmCount())
            return null;

        if (requestDetails instanceof Vector)
            return ((Vector)requestDetails).elementAt(n);

        if (requestDetails instanceof Object[])
            return ((Object[])requestDetails)[n];

        return n == 0 ? requestDetails : null;
    }

    public void setTarget(RequestProcessor target) {
        this.target = target;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setRequestDetails(Object requestDetails) {
        this.requestDetails = requestDetails;
    }

    public void setSender(Object sender) {
        this.sender = sender;
    }

    public String toString() {
        return "Request [id=" +requestId +",target=" +target +",details=" +requestDetails +",sender=" +sender + "]";
    }
}

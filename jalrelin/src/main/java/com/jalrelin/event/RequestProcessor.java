/*
 * Handler that answers a Request; its return value becomes Request.send's result.
 */
package com.jalrelin.event;

public interface RequestProcessor {

    public Object processRequest(Request request);

}

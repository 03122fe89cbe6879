/*
 * Receiver that a Command hands itself to when it is sent.
 */
package com.jalrelin.event;

public interface CommandReceiver {

    public void receiveCommand(Command command);

}

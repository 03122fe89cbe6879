/*
 * Carries one command (an int id, an optional details object and an optional sender) to a
 * CommandReceiver, either on the calling thread through send or sendTo, or on a new thread through
 * asyncSend, which runs run and so send. Fields stay mutable through setters, so one instance can
 * be re-aimed and sent again. Details may be a Vector, an Object[] or a single object, and
 * getParmCount and getParm read all three shapes as an indexed parameter list.
 */
package com.jalrelin.event;

import java.util.Vector;

public final class Command implements Runnable {

    private int eventId;
    private CommandReceiver target;
    private Object commandDetails;
    private Object sender;

    public Command(int eventId, CommandReceiver target) {
        this(eventId, target, null, null);
    }

    public Command(int eventId, CommandReceiver target, Object commandDetails) {
        this(eventId, target, commandDetails, null);
    }

    public Command(int eventId, CommandReceiver target, Object commandDetails, Object sender) {
        this.eventId = eventId;
        this.target = target;
        this.commandDetails = commandDetails;
        this.sender = sender;
    }

    /**
     * Synchronously sends the command to the target specified in the constructor.
     */
    public void send() {
        if (target != null) {
            target.receiveCommand(this);
        }
    }

    /**
     * Synchronously sends the event to the specified target.
     *
     * @param target the receiver of the command
     */
    public void sendTo(CommandReceiver target) {
        // The new target replaces the stored one for good, so later calls to send or asyncSend
        // also go to it.
        this.target = target;
        send();
    }

    /**
     * Sends the command to the target specified in the constructor
     * asynchronously.
     */
    public void asyncSend() {
        // Each call starts a new thread, so the receiver's receiveCommand runs concurrently with
        // the caller, and calling this twice delivers the command twice.
        if (target != null) new Thread(this).start();
    }

    /**
     * Implementation of the Runnable interface; dispatches the
     * event just as send() would do.
     */
    public void run() {
        send();
    }

    /**
     * A Vector counts its elements, an array its length, null counts 0 and any other object counts
     * 1; for example, new Object[]{"a", "b"} gives 2 and "x" gives 1.
     */
    public int getParmCount() {
        if (commandDetails instanceof Vector)
            return ((Vector)commandDetails).size();

        if (commandDetails instanceof Object[])
            return ((Object[])commandDetails).length;

        return commandDetails == null ? 0 : 1;
    }

    public Object getParm(int n) {
        // Checking the range first makes out-of-range indexes, and any index when details are
        // null, return null rather than throw.
        if (n < 0 || n >= getParmCount())
            return null;

        if (commandDetails instanceof Vector)
            return ((Vector)commandDetails).elementAt(n);

        if (commandDetails instanceof Object[])
            return ((Object[])commandDetails)[n];

        // A single non-container object is parameter 0, so with details "x", getParm(0) returns
        // "x".
        return n == 0 ? commandDetails : null;
    }

    public void setTarget(CommandReceiver target) {
        this.target = target;
    }

    public void setCommandId(int eventId) {
        this.eventId = eventId;
    }

    public void setCommandDetails(Object commandDetails) {
        this.commandDetails = commandDetails;
    }

    public void setSender(Object sender) {
        this.sender = sender;
    }

    public CommandReceiver getTarget() {
        return target;
    }

    public int getCommandId() {
        return eventId;
    }

    public Object getCommandDetails() {
        return commandDetails;
    }

    public Object getSender() {
        return sender;
    }

    public String toString() {
        return "Command [id=" +eventId +",target=" +target +",details=" +commandDetails +",sender=" +sender + "]";
    }
}

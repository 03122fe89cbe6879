/*
 * Checks the event classes on their own, with no IRC connection: how Command and Request take
 * their parameters, how a Request's send carries back the processor's answer or the exception it
 * threw, and how a Command reaches its receiver through send, sendTo and asyncSend.
 */
package com.jalrelin.event;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class DispatchTest {

    @Test
    public void parametersComeFromAVectorAnArrayOrOneObject() {
        Vector v = new Vector();
        v.addElement("a");
        v.addElement("b");
        assertEquals(2, new Command(1, null, v).getParmCount());
        assertEquals("b", new Request(1, null, v).getParm(1));
        assertEquals(3, new Request(1, null, new Object[] {"a", "b", "c"}).getParmCount());
        assertEquals("c", new Command(1, null, new Object[] {"a", "b", "c"}).getParm(2));
        // A single object that is not an array or Vector counts as one parameter, and asking past
        // the end gives null rather than an exception.
        assertEquals(1, new Request(1, null, "x").getParmCount());
        assertNull(new Request(1, null, "x").getParm(1));
        assertEquals(0, new Command(1, null).getParmCount());
    }

    @Test
    public void aRequestBringsBackTheAnswerOrTheFailure() {
        RequestProcessor echo = new RequestProcessor() {
            public Object processRequest(Request r) {
                if (r.getRequestId() == 2) throw new IllegalStateException("no");
                return r.getSender() + ":" + r.getRequestDetails();
            }
        };
        assertEquals("me:hi", new Request(1, echo, "hi", "me").send());
        // The exception thrown by the processor comes back as the answer instead of being
        // rethrown, and a Request with no processor answers null.
        assertTrue(new Request(2, echo).send() instanceof IllegalStateException);
        assertNull(new Request(1, null, "hi").send());
    }

    @Test
    public void aCommandReachesItsTarget() throws Exception {
        final Vector got = new Vector();
        CommandReceiver receiver = new CommandReceiver() {
            public synchronized void receiveCommand(Command c) {
                got.addElement(c.getCommandId() + " " + c.getCommandDetails());
                notifyAll();
            }
        };
        new Command(7, receiver, "sync").send();
        new Command(8, null, "to").sendTo(receiver);
        // The lock is taken before asyncSend so that the synchronized receiveCommand cannot call
        // notifyAll before wait has started; the expected order shows that send and sendTo deliver
        // before they return.
        synchronized (receiver) {
            new Command(9, receiver, "async").asyncSend();
            receiver.wait(5000);
        }
        assertEquals("[7 sync, 8 to, 9 async]", got.toString());
    }
}

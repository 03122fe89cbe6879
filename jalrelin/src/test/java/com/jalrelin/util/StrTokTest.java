/*
 * Exercises StrTok: counting, peeking and consuming tokens, reading the unconsumed remainder,
 * behavior once exhausted, and returning delimiters as tokens.
 */
package com.jalrelin.util;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;

import org.junit.Test;

public class StrTokTest {

    @Test
    public void tokensCountAndRemainder() {
        StrTok st = new StrTok("msg  bob hi there");
        // The double space yields no empty token, so the count is four.
        assertEquals(4, st.countTokens());
        assertEquals("msg", st.nextToken());
        assertEquals("bob", st.peekToken());
        assertEquals("bob", st.nextToken());
        // Counts only unconsumed tokens: four minus two.
        assertEquals(2, st.countTokens());
        assertEquals("hi there", st.getRemainder());
        assertEquals("hi", st.nextToken());
        assertEquals("there", st.nextToken());
        // Exhausted input gives null, not an empty string.
        assertNull(st.getRemainder());
        assertFalse(st.hasMoreTokens());
        try {
            st.nextToken();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void delimitersCanComeBackAsTokens() {
        StrTok st = new StrTok("a,,b", ",", true);
        // Each comma comes back as its own token, with no empty token between them.
        assertEquals(4, st.countTokens());
        assertEquals("a", st.nextToken());
        assertEquals(",", st.nextToken());
        assertEquals(",", st.nextToken());
        assertEquals("b", st.nextToken());
    }
}

/*
 * Checks that Assert's notNull, notEmpty and isTrue pass on valid input and otherwise throw
 * IllegalArgumentException with exact messages. The notNull message wraps both arguments in
 * brackets.
 */
package com.obtavio.actitime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AssertTest {

    @Test
    public void throwsWithDocumentedMessages() {
        Assert.notNull("abc", "def");
        Assert.notEmpty("x");
        Assert.isTrue(true);
        assertThrows("[abc][null]", new Runnable() { public void run() { Assert.notNull("abc", null); } });
        assertThrows("string is null", new Runnable() { public void run() { Assert.notEmpty(null); } });
        // A string of only whitespace counts as empty, not just "".
        assertThrows("string is empty", new Runnable() { public void run() { Assert.notEmpty(" \t"); } });
        assertThrows("invalid state", new Runnable() { public void run() { Assert.isTrue(false); } });
    }

    /**
     * Only IllegalArgumentException is caught, so any other exception type also fails the test.
     */
    private static void assertThrows(String message, Runnable call) {
        try {
            call.run();
            fail("no exception, expected " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}

/*
 * These tests treat GND_InitialContext as a naming tree with "/"-separated names, where a leading
 * slash is optional. Binding a deep name is expected to create its intermediate contexts, list
 * returns a context's child names, and a subcontext is itself a Context on the same tree. Bound
 * names cannot be bound again or turned into subcontexts, and lookup of an absent name throws
 * NameNotFoundException.
 */
package com.zenvotro.sonicmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.NameNotFoundException;
import com.zenvotro.naming.NamingException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class GND_InitialContextTest {

    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty tree.
     */
    private final GND_InitialContext context = new GND_InitialContext();

    @Test
    public void bindCreatesIntermediatesAndListsChildren() throws NamingException {
        context.bind("session_param/roles.possible/host", "a");
        context.bind("/session_param/roles.possible/participant", "b");
        assertEquals("a", context.lookup("/session_param/roles.possible/host"));
        // Looking up an intermediate name returns a Context, and names inside it are resolved
        // relative to it.
        assertEquals("b", ((Context) context.lookup("session_param")).lookup("roles.possible/participant"));
        Set<Object> children = new HashSet<>(Collections.list(context.list("session_param/roles.possible")));
        assertEquals(Set.of("host", "participant"), children);
    }

    @Test
    public void boundNamesAreRefusedAndAbsentNamesNotFound() throws NamingException {
        context.bind("services/A", "a");
        try {
            // The same name with a leading slash still counts as bound, and the first binding
            // stays.
            context.bind("/services/A", "b");
            fail("rebinding must be refused");
        } catch (NamingException e) {
            assertEquals("a", context.lookup("services/A"));
        }
        try {
            context.lookup("services/B");
            fail("absent name must not be found");
        } catch (NameNotFoundException e) {
        }
        try {
            // A name that holds an object cannot become a subcontext.
            context.createSubcontext("services/A");
            fail("a subcontext over a bound name must be refused");
        } catch (NamingException e) {
        }
    }

    @Test
    public void subcontextIsAWorkingContextOfTheTree() throws NamingException {
        Context views = context.createSubcontext("sharedlets/application/x-foo/views");
        views.bind("com.example.View", "v");
        // A binding made through the subcontext can be seen by the full path from the root.
        assertEquals("v", context.lookup("sharedlets/application/x-foo/views/com.example.View"));
        context.bind("sharedlets/application/x-foo/sharedlet", "s");
        // Binding a sibling leaves the subcontext in place, so the same object comes back.
        assertSame(views, context.lookup("sharedlets/application/x-foo/views"));
        assertEquals(Set.of("views", "sharedlet"),
            new HashSet<>(Collections.list(context.list("/sharedlets/application/x-foo"))));
    }
}

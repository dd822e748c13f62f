/*
 * Checks how a request builds its URL from domain, port, path and parameters, and that a signed-in
 * user's token is sent as a bearer header.
 */
package com.dalmeno.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class RequestTest {

    /**
     * Signing out after each test keeps one test's token out of the headers that another test
     * expects to be empty.
     */
    @After
    public void signOut() {
        User.signOut();
    }

    @Test
    public void urlRepeatsListParametersAndLeavesOutPort80() {
        Request request = new Request();
        request.setDomain("routing.example");
        request.setPath("route");
        request.setParam("point", Arrays.asList("48.91,24.75", "48.92,24.76"));
        assertEquals("http://routing.example/route?point=48.91%2C24.75&point=48.92%2C24.76", request.getUrl());

        request.setPort(8080);
        // Setting the parameter again replaces the earlier list; the space is encoded as + and the
        // bar as %7C.
        request.setParam("point", "1 2|3");
        assertEquals("http://routing.example:8080/route?point=1+2%7C3", request.getUrl());
    }

    @Test
    public void signedInRequestsCarryTheToken() {
        assertFalse(new Request().getHeaders().containsKey("Authorization"));
        User.signIn(new Token("t0k3n"));
        assertEquals("Bearer t0k3n", new Request().getHeader("Authorization"));
        assertTrue(User.isSignedIn());
    }
}

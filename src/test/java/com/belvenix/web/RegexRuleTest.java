/*
 * Checks how a RegexRule splits a rule string at its first colon into an action and a regex,
 * either bare or between slashes, which is searched within a path; malformed rules must make the
 * constructor throw.
 */
package com.belvenix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.util.RegexRule;

import org.junit.Test;

/** The rule forms the filters' rules are written in. */
public class RegexRuleTest {

    @Test
    public void rulesTakeTheActionBeforeTheFirstColonAndFindTheirRegex() throws Exception {
        RegexRule delimited = new RegexRule("match;admin,staff:/^\\/admin\\/a:b/", "test");
        assertEquals("match;admin,staff", delimited.getAction());
        assertTrue(delimited.match("/admin/a:b?x=1"));
        assertFalse(delimited.match("/x/admin/a:b"));
        RegexRule bare = new RegexRule("match:^/isomorphic/login/loginSuccessMarker.html", "test");
        assertTrue(bare.match("/isomorphic/login/loginSuccessMarker.html"));
        assertTrue(new RegexRule("block:/\\.exe/", "test").match("/dl/setup.exe"));
        // One rule has no colon and the other has an unclosed character class, so each must throw;
        // fail(invalid) names whichever one did not.
        for (String invalid : new String[] {"/no-action/", "block:/[unclosed/"}) {
            try {
                new RegexRule(invalid, "test");
                fail(invalid);
            } catch (Exception expected) {
            }
        }
    }
}

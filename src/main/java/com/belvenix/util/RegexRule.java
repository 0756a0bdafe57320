package com.belvenix.util;

import java.util.regex.Pattern;

/**
 * A rule "action:pattern": the action is the text before the first colon (it may carry
 * ";role1,role2"), the pattern a regex written /between slashes/ or bare. A rule matches a path
 * when its regex is found anywhere in it.
 */
public class RegexRule {

    protected String rule;
    protected String source;
    protected String action;
    protected Pattern pattern;

    public RegexRule(String rule, String source) throws Exception {
        this.rule = rule;
        this.source = source;
        int colon = rule.indexOf(':');
        // colon < 1 rejects both a missing colon and an empty action, as in ":/x/".
        if (colon < 1) throw new Exception("Invalid rule: " + this + " - expected action:/regex/");
        action = rule.substring(0, colon).trim();
        String regex = rule.substring(colon + 1).trim();
        // length > 1 keeps a lone "/" as the regex itself. "/a/" becomes "a".
        if (regex.length() > 1 && regex.startsWith("/") && regex.endsWith("/")) {
            regex = regex.substring(1, regex.length() - 1);
        }
        // PatternSyntaxException rejects the rule
        pattern = Pattern.compile(regex);
    }

    public String getAction() {
        return action;
    }

    public boolean match(String comparePath) {
        // find, not matches: "deny:/admin" matches "/x/admin/y". Use ^ and $ to match the whole
        // path.
        return pattern.matcher(comparePath).find();
    }

    public String toString() {
        return rule + " (from " + source + ")";
    }
}

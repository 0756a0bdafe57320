// Stand-in: the repackaged ORO Perl5Util the code imports, handing every call on to Apache ORO 2.0.8 (oro:oro).
package isc.org.apache.oro.text.perl;

import java.util.Collection;

public class Perl5Util {
    private final org.apache.oro.text.perl.Perl5Util perl = new org.apache.oro.text.perl.Perl5Util();

    public String substitute(String expression, String input) { return perl.substitute(expression, input); }
    public boolean match(String expression, String input) { return perl.match(expression, input); }
    public String group(int group) { return perl.group(group); }
    public int beginOffset(int group) { return perl.beginOffset(group); }
    public int endOffset(int group) { return perl.endOffset(group); }
    public String preMatch() { return perl.preMatch(); }
    public String postMatch() { return perl.postMatch(); }
    public void split(Collection results, String pattern, String input) { perl.split(results, pattern, input); }
}

/*
 * Class matcher that supplies a Byte Buddy junction for bulk matching and a per-type check.
 */
package cn.com.belrezo.perftest.autoconfigure.agent.core.match;

import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

public interface IndirectMatch extends ClassMatch {
    ElementMatcher.Junction buildJunction();

    boolean isMatch(TypeDescription typeDescription);
}

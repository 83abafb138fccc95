/*
 * Indexes the plugins once, in the constructor, and then answers two questions for the agent:
 * which types to transform (buildMatch) and which plugins apply to a given type (find).
 * Name-matched plugins sit in a map keyed by full class name, so that lookup is one get. Indirect
 * matchers are kept in a list and asked one by one.
 */
package cn.com.belrezo.perftest.autoconfigure.agent.core;

import cn.com.belrezo.perftest.autoconfigure.agent.core.match.ClassMatch;
import cn.com.belrezo.perftest.autoconfigure.agent.core.match.IndirectMatch;
import cn.com.belrezo.perftest.autoconfigure.agent.core.match.NameMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Sorts the plugins by the kind of their class match, builds the agent's type matcher and finds the
 * plugins of a matched class.
 */
public class PluginFinder {
    private final Map<String, List<AbstractClassEnhancePluginDefine>> nameMatchDefine = new HashMap<>();
    private final List<AbstractClassEnhancePluginDefine> indirectMatchDefine = new ArrayList<>();

    public PluginFinder(List<AbstractClassEnhancePluginDefine> plugins) {
        for (AbstractClassEnhancePluginDefine plugin : plugins) {
            ClassMatch match = plugin.enhanceClass();
            if (match instanceof NameMatch) {
                // Several plugins may name the same class; they share one list, and find returns
                // them all in registration order.
                nameMatchDefine.computeIfAbsent(((NameMatch) match).getClassName(), name -> new ArrayList<>()).add(plugin);
            } else if (match instanceof IndirectMatch) {
                // A match that is neither a NameMatch nor an IndirectMatch is not recorded, so
                // that plugin never applies.
                indirectMatchDefine.add(plugin);
            }
        }
    }

    public List<AbstractClassEnhancePluginDefine> find(TypeDescription typeDescription, ClassLoader classLoader) {
        List<AbstractClassEnhancePluginDefine> matched = new ArrayList<>();
        List<AbstractClassEnhancePluginDefine> byName = nameMatchDefine.get(typeDescription.getTypeName());
        if (byName != null) {
            matched.addAll(byName);
        }
        // Indirect plugins are appended after the name matches, so a type can get plugins of both
        // kinds.
        for (AbstractClassEnhancePluginDefine plugin : indirectMatchDefine) {
            if (((IndirectMatch) plugin.enhanceClass()).isMatch(typeDescription)) {
                matched.add(plugin);
            }
        }
        return matched;
    }

    @SuppressWarnings("unchecked")
    public ElementMatcher<? super TypeDescription> buildMatch() {
        // Starting from none() means an empty plugin list matches no type.
        ElementMatcher.Junction<TypeDescription> judge = ElementMatchers.none();
        for (String className : nameMatchDefine.keySet()) {
            judge = judge.or(ElementMatchers.named(className));
        }
        for (AbstractClassEnhancePluginDefine plugin : indirectMatchDefine) {
            judge = judge.or(((IndirectMatch) plugin.enhanceClass()).buildJunction());
        }
        // Interfaces are left out even when a name or indirect matcher accepts them.
        return judge.and(ElementMatchers.not(ElementMatchers.isInterface()));
    }
}

/*
 * Installs the ByteBuddy class transformer that applies plugin enhancements to classes as they
 * load. agentmain loads the plugin definitions through PluginBootstrap and wraps them in a
 * PluginFinder. The finder's buildMatch selects candidate types, and find returns the plugins
 * whose define calls are chained on each type's builder. A package-prefix ignore list keeps the
 * JDK, byte-buddy and a set of common libraries out of transformation. After installing, the
 * Instrumentation is also stored in the byte-buddy Installer class seen by the system class
 * loader.
 */
package cn.com.belrezo.perftest.autoconfigure.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import cn.com.belrezo.perftest.autoconfigure.agent.core.AbstractClassEnhancePluginDefine;
import cn.com.belrezo.perftest.autoconfigure.agent.core.PluginBootstrap;
import cn.com.belrezo.perftest.autoconfigure.agent.core.PluginFinder;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.List;

import net.bytebuddy.agent.Installer;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.utility.JavaModule;

import org.slf4j.LoggerFactory;

import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;

/**
 * Static-only entry point. It is called directly with the Instrumentation from
 * ByteBuddyAgent.install, or loaded by class name through AgentLoader.
 */
@SuppressWarnings("Duplicates")
public class PluginAgent {

    private PluginAgent() {
    }

    /**
     * The static block casts this logger to the logback Logger, so SLF4J must be bound to logback,
     * or class initialisation fails with ClassCastException.
     */
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(PluginAgent.class.getName());

    /**
     * Name of the static field in byte-buddy's Installer that is read and written reflectively in
     * installInstrumentation.
     */
    private static final String INSTRUMENTATION_FIELD_NAME = "instrumentation";

    static {
        // 这里设置的是切面增强流程的log输出。
        ((Logger) logger).setLevel(Level.INFO);
    }

    public static void agentmain(String args, Instrumentation instrumentation) {
        // One finder serves both the type matcher and the per-class lookup in the transformer, so
        // both work from the same loaded plugin set.
        final PluginFinder pluginFinder = new PluginFinder(new PluginBootstrap().loadPlugins());

        // In an AgentBuilder the ignore matcher takes precedence over type(), so a class under any
        // of these prefixes is never transformed, even if a plugin's match would select it.
        new AgentBuilder.Default()
                // 忽略不需要增强的包
                .ignore(nameStartsWith("net.bytebuddy.").or(nameStartsWith("net.sf.cglib.")).or(nameStartsWith("net."))
                        .or(nameStartsWith("org.objectweb.asm."))//JDK 原生的类
                        .or(nameStartsWith("java.")).or(nameStartsWith("sun.")).or(nameStartsWith("com.sun."))
                        .or(nameStartsWith("javax.")).or(nameStartsWith("aopalliance."))
                        // 以下是其他不常见开发jar忽略列表
                        .or(nameStartsWith("bsh.")).or(nameStartsWith("ch.qos.logback."))
                        .or(nameStartsWith("com.alibaba.")).or(nameStartsWith("com.aliyun."))
                        .or(nameStartsWith("com.taobao.")).or(nameStartsWith("com.caucho."))
                        .or(nameStartsWith("com.dianping.")).or(nameStartsWith("com.ea."))
                        .or(nameStartsWith("com.fasterxml.")).or(nameStartsWith("com.netflix."))
                        .or(nameStartsWith("com.thoughtworks.")).or(nameStartsWith("io.netty."))
                        .or(nameStartsWith("rx.")).or(nameStartsWith("feign."))
                        .or(nameStartsWith("springfox.")).or(nameStartsWith("org.joda.time."))
                        .or(nameStartsWith("jline.")).or(nameStartsWith("junit."))
                        .or(nameStartsWith("antlr."))
                )
                .type(pluginFinder.buildMatch())
                .transform(new AgentBuilder.Transformer() {
                    @Override
                    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription,
                                                            ClassLoader classLoader, JavaModule javaModule) {
                        // The lookup uses both the type and its class loader, so the same class
                        // name may get different plugins in different loaders.
                        List<AbstractClassEnhancePluginDefine> pluginDefines = pluginFinder.find(typeDescription, classLoader);

                        if (pluginDefines != null && !pluginDefines.isEmpty()) {
                            DynamicType.Builder<?> newBuilder = builder;
                            for (AbstractClassEnhancePluginDefine pluginDefine : pluginDefines) {
                                // Each plugin receives the builder returned by the previous one,
                                // so enhancements stack in list order. A null return keeps the
                                // prior builder. Example: if plugin A returns null and plugin B
                                // returns b1, the result is b1.
                                DynamicType.Builder<?> newBuilderTemp = pluginDefine.define(typeDescription.getTypeName(), newBuilder, classLoader);
                                if (newBuilderTemp != null) {
                                    newBuilder = newBuilderTemp;
                                }
                            }
                            return newBuilder;
                        }

                        // The type passed buildMatch but find returned no plugin, so the class is
                        // left unchanged.
                        logger.info("Matched class " + typeDescription.getTypeName() + ", but ignore by finding mechanism.");
                        return builder;
                    }
                })
                .with(new AgentBuilder.Listener() {
                    @Override
                    public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule jModule, boolean loaded) {
                        //NOTHING TODO
                    }

                    // Logs each class that was actually transformed, at info level.
                    @Override
                    public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module,
                                                 boolean loaded, DynamicType dynamicType) {
                        if (logger.isInfoEnabled()) {
                            logger.info("On Transformation class " + typeDescription.getName());
                        }
                    }

                    @Override
                    public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader,
                                          JavaModule jModule, boolean loaded) {
                        //NOTHING TODO
                    }

                    @Override
                    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
                        // Enhancement failures are logged at info level, not error, and only when
                        // info is enabled. IllegalStateExceptions whose message starts with
                        // "Cannot resolve type description" are skipped entirely.
                        if (logger.isInfoEnabled()) {
                            if (throwable instanceof IllegalStateException && throwable.getMessage() != null
                                    && throwable.getMessage().startsWith("Cannot resolve type description")) {
                                //不打印这种常见的日志错误
                            } else {
                                logger.info("Failed to enhance class " + typeName, throwable);
                            }

                        }
                    }

                    @Override
                    public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
                        //NOTHING TODO
                    }
                })
                .installOn(instrumentation);

        // Runs after the transformer is installed. If it fails, the transformer stays active and
        // the exception still propagates to the caller.
        installInstrumentation(instrumentation);
    }

    /**
     * 将Instrumentation设置到系统类加载器中byte-buddy Installer上（尚未设置时）。
     */
    private static void installInstrumentation(Instrumentation instrumentation) {
        try {
            // The class is loaded explicitly through the system class loader, which is where the
            // extracted byte-buddy jars were appended. This Installer class may differ from the
            // one referenced directly by this code.
            Class byteBuddyAgentInstaller = ClassLoader.getSystemClassLoader().loadClass(Installer.class.getName());
            Field inst = byteBuddyAgentInstaller.getDeclaredField(INSTRUMENTATION_FIELD_NAME);
            inst.setAccessible(true);
            // The field is static, so it is read and written with a null target. A value that is
            // already set, such as one stored by ByteBuddyAgent.install, is kept.
            if (inst.get(null) == null) {
                inst.set(null, instrumentation);
            }
        } catch (Exception e) {
            // Any reflection failure, such as the class or field not being visible, is rethrown
            // unchecked and aborts agent loading.
            throw new RuntimeException(e);
        }

    }
}

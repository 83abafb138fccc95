/*
 * Attaches the instrumentation agent to the running JVM as the Spring Boot application starts.
 * starting(), or the older started() callback, calls loadJavaAgent once per JVM behind a static
 * flag, and the whole step is skipped when duiba.noagent is "true". In jar-in-jar mode it first
 * extracts the nested byte-buddy jars from BOOT-INF/lib into the .javaagent folder under the user
 * home and appends them to the system class path. It then gets an Instrumentation from
 * ByteBuddyAgent.install and passes it to PluginAgent.agentmain, falling back to AgentLoader if
 * that attach fails. The other lifecycle callbacks do nothing.
 */
package cn.com.belrezo.perftest.autoconfigure.agent;

import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import com.ea.agentloader.AgentLoader;
import com.ea.agentloader.ClassPathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * javaagent的启动监听器
 *
 */
public class AttachJavaAgentListener implements SpringApplicationRunListener {

    private static final Logger logger = LoggerFactory.getLogger(AttachJavaAgentListener.class);

    /**
     * Together with BYTE_BUDDY_PREFIX this forms the entry-name prefix "BOOT-INF/lib/byte-buddy"
     * that selects which nested jars to extract.
     */
    private static final String BOOT_INF_LIB_PREFIX = "BOOT-INF/lib/";

    private static final String BYTE_BUDDY_PREFIX = "byte-buddy";

    /**
     * Name of the system property that disables agent loading. DuibaPerftestAutoConfiguration
     * reads the same name as a literal.
     */
    public static final String DUIBA_NOAGENT = "duiba.noagent";

    private SpringApplication application;

    /**
     * Static, so the guard covers every listener instance in the JVM, not just this one.
     */
    private static boolean startingCalled = false;

    /**
     * SpringApplication creates run listeners reflectively through a (SpringApplication, String[])
     * constructor. The args are not kept.
     */
    public AttachJavaAgentListener(SpringApplication application, String[] args) {
        this.application = application;
    }

    public void started() {
        // 委托给starting，保证javaagent只加载一次
        this.starting();
    }

    /**
     * The flag is set before loading starts, so if loadJavaAgent throws, later calls do not retry.
     */
    public void starting() {
        if (!startingCalled) {
            startingCalled = true;
            loadJavaAgent();
        }
    }

    /**
     * jar in jar模式下先将嵌入的byte-buddy jar写入用户目录并加入ClassPath，
     * 然后以attach方式加载javaagent。
     */
    private void loadJavaAgent() {
        if (noagent()) {
            return;
        }
        // Extraction runs before the attach below, so the byte-buddy jars are already on the
        // system class path when the agent is installed.
        if (SpringBootUtils.isJarInJarMode()) {
            try {
                writeRequiredJar();
            } catch (IOException | URISyntaxException e) {
                // jar-in-jar写入失败，直接抛出异常
                throw new RuntimeException(e);
            }
        }
        try {
            // 通过byte-buddy attach获取Instrumentation
            PluginAgent.agentmain(null, ByteBuddyAgent.install());
        } catch (IllegalStateException e) {
            try {
                // byte-buddy attach失败时改用AgentLoader加载
                AgentLoader.loadAgentClass(PluginAgent.class.getName(), null);
            } catch (Exception e1) {
                // If the fallback fails too, the stack trace of the first (byte-buddy) failure is
                // printed and the fallback's own exception is rethrown.
                System.err.println("调用attach注入javaagent失败，你是否使用了jre进行开发？请改为使用jdk");
                e.printStackTrace(System.err);
                throw e1;
            }

        }
    }

    /**
     * Only the exact lowercase string "true" disables the agent. A missing property defaults to
     * "false".
     */
    private boolean noagent() {
        String noagent = System.getProperty(DUIBA_NOAGENT, "false");
        return "true".equals(noagent);
    }

    // jar in jar模式下，将嵌入的byte-buddy jar写入用户目录，并加入系统ClassPath。
    private void writeRequiredJar() throws URISyntaxException, IOException {
        // Worked example: a root jar URL "jar:file:/app/app.jar!/" plus the entry
        // "BOOT-INF/lib/byte-buddy-agent.jar" gives the nested URL
        // "jar:file:/app/app.jar!/BOOT-INF/lib/byte-buddy-agent.jar!/". The target name becomes
        // ".javaagent/byte-buddy-agent".
        String rootJarUrlStr = getRootJarUrl();
        URL rootJarUrl = new URL(rootJarUrlStr);
        JarURLConnection conn = (JarURLConnection) rootJarUrl.openConnection();
        JarFile jarFile = conn.getJarFile();
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            // 只需要将以BOOT-INF/lib/byte-buddy开头的jar文件写出
            if (entryName.startsWith(BOOT_INF_LIB_PREFIX + BYTE_BUDDY_PREFIX)) {
                String nestedUrl = rootJarUrlStr + entry.getName() + "!/";
                // This strips the "BOOT-INF/lib/" prefix and the last four characters, which
                // assumes that every matching entry name ends in ".jar".
                String fileName = entryName.substring(BOOT_INF_LIB_PREFIX.length(), entryName.length() - ".jar".length());
                //默認寫在subdir .javaagent下
                fileName = ".javaagent/" + fileName;

                URL url = writeJar(nestedUrl, fileName);
                // 此时通过appendToSystemPath将写好的jar加入ClassPath
                ClassPathUtils.appendToSystemPath(url);

            }

        }
    }

    // 获取当前jar的URL，格式为jar:file:xxxx!/
    private String getRootJarUrl() throws URISyntaxException {
        ProtectionDomain protectionDomain = this.getClass().getProtectionDomain();
        CodeSource codeSource = protectionDomain.getCodeSource();
        // Taking the scheme-specific part drops a leading "jar:" scheme. Example: a location
        // "jar:file:/app/app.jar!/BOOT-INF/classes!/" becomes
        // "file:/app/app.jar!/BOOT-INF/classes!/", then "/app/app.jar!/BOOT-INF/classes!/", and is
        // finally cut at the first "!/" to "/app/app.jar".
        URI location = (codeSource == null ? null : codeSource.getLocation().toURI());
        String path = (location == null ? null : location.getSchemeSpecificPart());
        if (path == null) {
            throw new IllegalStateException("Unable to determine code source archive");
        }
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
        }
        int idx = path.indexOf("!/");
        if (idx > 0) {
            path = path.substring(0, idx);
        }
        File root = new File(path);
        if (!root.exists()) {
            throw new IllegalStateException("Unable to determine code source archive from " + root);
        }
        String file = root.toURI() + "!/";
        // 规范化为jar:file:/xxx.jar!/格式
        file = file.replace("file:////", "file://");
        file = file.replace("file:/", "jar:file:/");
        return file;
    }

    private URL writeJar(String url, String fileName) throws IOException {
        // Names ending in "-SNAPSHOT" are never cached. They always go to a system temp file that
        // is deleted on exit, and the existing-file check below is skipped.
        boolean isSnapShot = fileName.endsWith("-SNAPSHOT");
        final URLConnection connection = new URL(url).openConnection();
        // resolve to file.
        String userHome = getUserHome();
        File file = null;

        // For other names, the target is the user home plus the name plus ".jar". If that file
        // already exists, it is returned as is, without comparing its contents.
        if (!isSnapShot) {
            file = new File(userHome + fileName + ".jar");
            if (file.exists()) {
                URL targetUrl = file.toURI().toURL();
                logger.info("jar file:{} exists, use it", targetUrl);
                return targetUrl;
            }
            // The result of mkdirs is ignored. If the directory is still missing, createTempFile
            // below throws and the code falls back to the system temp directory.
            file.getParentFile().mkdirs();
        }
        // resolve to temp file.
        File tmpFile = null;
        if (!isSnapShot) {
            try {
                // The temp file is created next to the final file, so the renameTo below is a
                // rename within one directory.
                tmpFile = File.createTempFile("tmp", "jar.tmp", file.getParentFile());
            } catch (IOException ignore) {
                // 忽略，回退到系统临时目录
            }
        }
        // Reached for snapshots, or when a temp file could not be created next to the target.
        // Setting file to null makes the temp file itself the result.
        if (tmpFile == null) {
            // Only the name part is a valid temp file prefix: fileName starts with ".javaagent/".
            tmpFile = File.createTempFile(new File(fileName).getName(), ".jar");
            tmpFile.deleteOnExit();
            file = null;
        }

        if (connection instanceof JarURLConnection) {
            writeJarFileWithConnection((JarURLConnection) connection, tmpFile);
            if (file != null) {
                // A failed rename is accepted when the target already exists, for example when
                // another process wrote it in the meantime. In that case the existing file is
                // used.
                boolean success = tmpFile.renameTo(file);
                if (!success && !file.exists()) {
                    throw new IllegalStateException("[NOTIFYME] should not be here");
                }
            } else {
                file = tmpFile;
            }
        } else {
            // Only jar: URLs, which open a JarURLConnection, can be copied. Any other connection
            // type ends here.
            throw new IllegalStateException("[NOTIFYME] should not be here");
        }

        URL targetUrl = file.toURI().toURL();
        logger.info("jar file:{} written completed", targetUrl);
        return targetUrl;
    }

    private void writeJarFileWithConnection(JarURLConnection connection, File tmpFile) throws IOException {
        JarFile jarFile = connection.getJarFile();
        // Entries are copied one by one through a 1 KB buffer, keeping each original JarEntry's
        // metadata but its compressed size, which the new deflation decides.
        byte[] buffer = new byte[1024];
        // Closing the JarOutputStream at the end of this block writes the jar's central directory.
        // Until then, tmpFile is not a readable jar.
        try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(tmpFile))) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                jarEntry.setCompressedSize(-1);
                jarOut.putNextEntry(jarEntry);
                try (InputStream in = jarFile.getInputStream(jarEntry)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        jarOut.write(buffer, 0, n);
                    }
                    // Each entry is closed before the next putNextEntry call, as JarOutputStream
                    // requires.
                    jarOut.closeEntry();

                }

            }
        }
    }

    private String getUserHome() {
        // The trailing "/" lets callers concatenate a relative name such as ".javaagent/x"
        // directly onto the home path.
        String userHome = System.getProperty("user.home");
        if (!userHome.endsWith("/")) {
            userHome = userHome + "/";
        }
        return userHome;
    }

    /**
     * This callback and the ones below are required by the listener interface. All the listener's
     * work happens in starting().
     */
    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {
        //NOTHING TODO
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
        //NOTHING TODO
    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {
        //NOTHING TODO
    }

    @Override
    public void finished(ConfigurableApplicationContext context, Throwable exception) {
        //NOTHING TODO
    }
}

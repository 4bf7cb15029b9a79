/*
 * Checks that ATConfig reads a key=value file, trims values, finds a relative file name under the
 * webapp directory and gives the pool size a default. Also checks that reset clears the loaded
 * settings and the cached FilterMessageResource.messageResource but keeps demo mode on. The tests
 * share ATConfig's static state, so the first test turns demo mode off again at its end.
 */
package com.obtavio.actitime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ATConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsRelativeFileTrimmedAndResetKeepsDemoMode() throws Exception {
        File webapp = tmp.newFolder("webapp");
        // Values are padded with spaces, so " 10 " must come back as 10 and " 8081 " as 8081.
        Files.write(new File(webapp, "a.config").toPath(), "DBurl= jdbc:x \nDBuser=u\nDBpassword=p\nDBdriver=d\nDBmaxConn= 10 \nIPaddress= 127.0.0.1 \nHTTPPort= 8081 \n".getBytes("UTF-8"));
        ATConfig.initFromFile("a.config", webapp.getPath());
        assertEquals("jdbc:x", ATConfig.getDbUrl());
        assertEquals(10, ATConfig.getDbMaxConnectionsInPool());
        assertEquals("127.0.0.1", ATConfig.getIPAddress());
        assertEquals(8081, ATConfig.getHTTPPort());

        ATConfig.setDemoMode(true);
        FilterMessageResource.messageResource = "cached";
        // After this call the loaded values are null or 0, but demo mode stays true.
        ATConfig.reset();
        assertNull(ATConfig.getDbUrl());
        assertNull(ATConfig.getIPAddress());
        assertEquals(0, ATConfig.getHTTPPort());
        assertNull(FilterMessageResource.messageResource);
        assertTrue(ATConfig.isDemoMode());
        ATConfig.setDemoMode(false);
    }

    @Test
    public void missingMaxConnDefaultsToEight() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), "DBurl=jdbc:x\nDBuser=u\nDBpassword=p\nDBdriver=d\n".getBytes("UTF-8"));
        // This directory does not exist, so the load works only because the absolute path is used
        // as it is.
        ATConfig.initFromFile(file.getAbsolutePath(), "ignored-for-absolute-paths");
        // The file has no DBmaxConn key, so the pool size falls back to 8.
        assertEquals(8, ATConfig.getDbMaxConnectionsInPool());
    }
}

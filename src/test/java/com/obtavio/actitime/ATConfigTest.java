package com.obtavio.actitime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ATConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsRelativeFileTrimmedAndResetKeepsDemoMode() throws Exception {
        File webapp = tmp.newFolder("webapp");
        write(new File(webapp, "a.config"), "DBurl= jdbc:x \nDBuser=u\nDBpassword=p\nDBdriver=d\nDBmaxConn= 10 \nIPaddress= 127.0.0.1 \nHTTPPort= 8081 \n");
        ATConfig.initFromFile("a.config", webapp.getPath());
        assertEquals("jdbc:x", ATConfig.getDbUrl());
        assertEquals(10, ATConfig.getDbMaxConnectionsInPool());
        assertEquals("127.0.0.1", ATConfig.getIPAddress());
        assertEquals(8081, ATConfig.getHTTPPort());

        ATConfig.setDemoMode(true);
        FilterMessageResource.messageResource = "cached";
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
        write(file, "DBurl=jdbc:x\nDBuser=u\nDBpassword=p\nDBdriver=d\n");
        ATConfig.initFromFile(file.getAbsolutePath(), "ignored-for-absolute-paths");
        assertEquals(8, ATConfig.getDbMaxConnectionsInPool());
    }

    private static void write(File file, String text) throws Exception {
        Writer w = new FileWriter(file);
        try {
            w.write(text);
        } finally {
            w.close();
        }
    }
}

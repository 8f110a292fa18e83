package com.ralvelix.shop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talmevan.utils.MyHttp;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.Backend;
import stub.StandIns;

/** The shared helpers' rules that the jobs rest on: upload errors surface, the session sticks. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void formFileSendsFieldsAndFileAndThrowsOnAnErrorReply() throws Exception {
        Backend b = standIns.backend;
        b.on("/upload.do", req -> Backend.obj("status", "1", "name", req.p("name"),
                "size", req.files.get("image").length));
        File f = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", "店");
        params.put("empty", null);
        String reply = FormFile.post("http://upload.example/upload.do", params,
                new FormFile("update.jpg", f, "image", null));
        assertEquals("{\"status\":\"1\",\"name\":\"店\",\"size\":3}", reply);
        try {
            FormFile.post("http://upload.example/missing.do", params);
            fail("a 404 reply must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void myHttpKeepsTheLoginSession() throws Exception {
        Backend b = standIns.backend;
        b.on("/login.do", req -> {
            req.setCookie = "SID=" + req.p("loginName") + "; Path=/";
            return Backend.obj("success", true);
        });
        b.on("/who.do", req -> req.cookie());
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("loginName", "M1"));
        MyHttp.httpPost("http://settle.example/login.do", params);
        assertEquals("SID=M1", MyHttp.httpPost("http://settle.example/who.do", null));
    }
}

/*
 * Robolectric tests that create engines the way the factory makes them and log them on to the
 * StandIn server's port. logon() builds each engine with a handler pointing at 127.0.0.1. It
 * records every engine, failed logons included, so closeEngines can close them all after the test.
 * Only after a successful logon does it attach listeners that write a readable line into the
 * shared events queue. The tests send between two users and poll that queue for up to 10 s each,
 * comparing exact strings. The text built in the handler and listeners must therefore match the
 * assertions character for character.
 */
package com.mivetec.es.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.framework.BasicEventListener;
import com.mivetec.es.communicate.framework.EngineEventListener;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.Basic.RapidEngineFactory;
import com.mivetec.es.communicate.proto.RespLogon;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIn;

/** The engine, created as the app creates it, against the IM stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineStandInTest {
    // seed users (stubs/data/seed.json) and the IM keys the API hands out for them
    private static final String A = "10001", KEY_A = "6b1f3c9e2a10001", B = "10002", KEY_B = "9d4e7a2c5b10002";

    /**
     * Taken from StandIn.startOnce() before each test and used in every handler's configuration.
     */
    private int port;
    /**
     * In logon order, so index 0 is the first user logged on in a test and index 1 the second.
     */
    private final List<IRapidPassiveEngine> engines = new ArrayList<>();
    /** what reached the engines: custom messages, tagged blobs, kick-outs */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void startStandIn() throws Exception {
        port = StandIn.startOnce();
    }

    @After
    public void closeEngines() {
        for (IRapidPassiveEngine engine : engines) {
            engine.close();
        }
    }

    private RespLogon logon(String user, String key) {
        IRapidPassiveEngine engine = RapidEngineFactory.CreatePassiveEngine();
        ICustomizeHandler handler = new ICustomizeHandler() {
            // The configuration the engine starts with; the engine may replace it through
            // setUserConfiguration.
            private Configuration configuration = new Configuration("127.0.0.1", port);

            @Override
            public void handleInformation(String sender, int type, byte[] obj) {
                // Payloads are decoded as UTF-8 into "receiver got type from sender: text", the
                // form the custom message test expects.
                events.add(user + " got " + type + " from " + sender + ": " + new String(obj, StandardCharsets.UTF_8));
            }

            @Override
            public byte[] handleQuery(String sender, int type, byte[] obj) {
                return null;
            }

            @Override
            public void setUserConfiguration(Configuration configuration) {
                this.configuration = configuration;
            }

            @Override
            public Configuration getUserConfiguration() {
                return configuration;
            }
        };
        // initialize returns the logon response itself, so the result can be checked before any
        // listener exists.
        RespLogon resp = engine.initialize(user, key, "", 0, handler, RuntimeEnvironment.getApplication());
        assertNotNull(resp);
        engines.add(engine);
        // A refused logon still returns its response for the caller to assert on, but gets no
        // listeners.
        if (resp.getLogonResult() == 0) {
            engine.setEngineEventListener(new EngineEventListener() {
                public void connectionRebuildStart() {}
                public void connectionInterrupted() {}
                public void relogonCompleted(RespLogon logon) {}
                public void messageReceived(String sender, int type, byte[] msg, String tag) {
                    events.add(user + " got blob " + type + " from " + sender + " tagged " + tag + ": "
                            + new String(msg, StandardCharsets.UTF_8));
                }
            });
            engine.getBasicOutter().addBasicEventListener(new BasicEventListener() {
                public void beingKickedOut() {
                    events.add(user + " kicked out");
                }
                public void beingPushedOut() {
                    events.add(user + " pushed out");
                }
            });
        }
        return resp;
    }

    @Test
    public void logonChecksTheImKey() {
        assertEquals(0, logon(A, KEY_A).getLogonResult());
        // B's logon with A's key must be refused, which shows the key is checked against the user
        // and not merely for being known.
        assertNotEquals(0, logon(B, KEY_A).getLogonResult());
    }

    @Test
    public void customMessageAndTaggedBlobReachTheOtherUser() throws Exception {
        logon(A, KEY_A);
        logon(B, KEY_B);
        // Sent from A through the customize channel, so it arrives at B's handleInformation with
        // type 7.
        engines.get(0).getCustomizeOutter().send(B, 7, "你好".getBytes(StandardCharsets.UTF_8));
        assertEquals("10002 got 7 from 10001: 你好", events.poll(10, TimeUnit.SECONDS));
        // Sent through sendMessage with tag "chat", so it arrives at B's messageReceived listener,
        // not at the handler. The final 4 is not checked here.
        engines.get(0).sendMessage(B, 9, "{\"msg\":\"hi\"}".getBytes(StandardCharsets.UTF_8), "chat", 4);
        assertEquals("10002 got blob 9 from 10001 tagged chat: {\"msg\":\"hi\"}", events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void kickedOutUserIsTold() throws Exception {
        logon(A, KEY_A);
        logon(B, KEY_B);
        engines.get(0).getBasicOutter().kickOut(B);
        assertEquals("10002 kicked out", events.poll(10, TimeUnit.SECONDS));
        // Taken out of the list so closeEngines does not close it. The loop waits up to 100 × 50
        // ms = 5 s for connected() to turn false, and asserts nothing if it never does.
        IRapidPassiveEngine kicked = engines.remove(1); // it shuts itself down: wait for that
        for (int i = 0; i < 100 && kicked.connected(); i++) {
            Thread.sleep(50);
        }
    }
}

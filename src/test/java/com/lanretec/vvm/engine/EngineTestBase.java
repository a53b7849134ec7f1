package com.lanretec.vvm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.stubs.server.AcisionServer;
import com.lanretec.stubs.server.Mailbox;

import java.awt.EventQueue;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the engine tests share: before each, a fresh data folder and a copy of the sample mailbox
 * 5551001 for the stand-ins; the UI-side wrapper and the results of the requests it placed.
 */
abstract class EngineTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** The stand-ins' mailboxes folder and the sample mailbox. */
    Path boxes;
    Mailbox mb;
    VVMIPCWrapper ui;
    /** Each completed request as { id, code } in order, and its code by id. */
    final LinkedBlockingQueue<int[]> completed = new LinkedBlockingQueue<int[]>();
    final Map<Integer, Integer> results = new ConcurrentHashMap<Integer, Integer>();

    @Before
    public void useTempData() throws Exception {
        System.setProperty("vvm.data", tmp.newFolder("data").getPath());
        boxes = tmp.newFolder("mailbox").toPath();
        Path sample = Path.of("stubs/mailbox");
        try (Stream<Path> files = Files.walk(sample.resolve("5551001"))) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, boxes.resolve(sample.relativize(p).toString()));
        }
        System.setProperty("stubs.mailbox", boxes.toString());
        mb = Mailbox.open("5551001");
    }

    /** Opens the wrapper's session with a listener that records the completed requests. */
    void openWrapper() throws Exception {
        onUi(() -> {
            ui = new VVMIPCWrapper(System.getProperty("vvm.data"));
            ui.setUIListener((VVMIPCWrapper.IPCWrapperUIListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { VVMIPCWrapper.IPCWrapperUIListener.class }, (p, m, a) -> {
                        if (m.getName().equals("actionCompleted")) {
                            results.put((Integer) a[0], (Integer) a[1]);
                            completed.add(new int[] { (Integer) a[0], (Integer) a[1] });
                        }
                        return null;
                    }));
            return ui.openSession();
        });
    }

    void closeWrapper() throws Exception {
        onUi(() -> {
            ui.closeSession();
            return 0;
        });
    }

    /** Places a request on the UI thread; gives its result, which must be the next to complete. */
    int run(Callable<Integer> request) throws Exception {
        int id = onUi(request);
        assertTrue(id > 0);
        int[] done = completed.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result", done);
        assertEquals(id, done[0]);
        return done[1];
    }

    /** Waits for the result of request id, whatever completes in between. */
    int result(int id) throws InterruptedException {
        assertTrue(id > 0);
        for (int i = 0; i < 300 && !results.containsKey(id); i++)
            Thread.sleep(100);
        assertNotNull("no result for " + id, results.get(id));
        return results.get(id);
    }

    static int onUi(Callable<Integer> c) throws Exception {
        FutureTask<Integer> f = new FutureTask<Integer>(c);
        EventQueue.invokeAndWait(f);
        return f.get();
    }

    /** Starts the Acision stand-in on a free port and points protocol 1 at it. */
    static AcisionServer startAcision() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        VVMSettings.set("PROTO_HOST", "http://localhost:" + port + "/", 1);
        return new AcisionServer(port);
    }

    /** Adds a greeting of this type with audio, made active as the recorder does. */
    static VVMEntry addGreeting(VVMStorage greetings, int type, byte[] audio) throws Exception {
        VVMEntry e = new VVMEntry();
        e.setEntryType(3);
        e.setFlags(2);
        e.setValue("GREETING_TYPE", type);
        greetings.addNewEntry(e);
        try (OutputStream os = greetings.createEntryAttachment(e)) {
            os.write(audio);
        }
        return e;
    }

    static VVMEntry byRef(VVMStorage s, String refId) {
        for (VVMEntry e : s.getEntries())
            if (e.getRefId().equals(refId))
                return e;
        return null;
    }
}

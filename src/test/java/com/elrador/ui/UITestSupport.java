package com.elrador.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.TestSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/** What the UI tests share: the UI thread, widget look-ups and clicks on it, bounded waits. */
public final class UITestSupport {

    private UITestSupport() {
    }

    /**
     * Starts ZumoUI the way Application's main thread does (startup, then the main loop), on a thread
     * of its own that becomes the UI thread.
     */
    public static ZumoUI startUI() throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            ZumoUI.getInstance().startup();
            started.countDown();
            ZumoUI.getInstance().mainLoop();
        }, "UI");
        thread.setDaemon(true);
        thread.start();
        assertTrue("the UI started", started.await(30, TimeUnit.SECONDS));
        return ZumoUI.getInstance();
    }

    /** Runs the call on the UI thread and returns its result; what it throws fails the test. */
    public static <T> T ui(final Callable<T> call) {
        final Object[] result = new Object[2];
        ZumoUI.syncExec(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable t) {
                result[1] = t;
            }
        });
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** The first control of the type under root (itself included); with text, the button of that text. */
    public static <T extends Control> T find(Control root, Class<T> type, String text) {
        boolean textMatches = text == null || root instanceof Button && text.equals(((Button) root).getText());
        if (type.isInstance(root) && textMatches) {
            return type.cast(root);
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What a click on a push button does. */
    public static void click(Button button) {
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Runs xdotool (Debian package xdotool) on the display of the test, within 20 seconds, and returns
     * what it printed: the way to answer a native dialog (folder chooser, message box), which SWT does
     * not reach. While such a dialog is open the UI thread runs only the dialog's loop, so the test
     * does not call into it then.
     */
    public static String xdotool(String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList("xdotool"));
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                fail("timed out: " + command);
            }
            return new String(process.getInputStream().readAllBytes());
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(command.toString(), e);
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        if (!TestSupport.await(20000, condition)) {
            fail("timed out waiting for " + what);
        }
    }
}

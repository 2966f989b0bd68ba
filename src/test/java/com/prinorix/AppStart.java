/*
 * Drives the app by hand from a terminal. main runs the single test through JUnit; the test starts
 * the Backend, launches the app, waits for the main activity and prints its screen. A daemon
 * thread copies standard input into a queue, so the main loop never blocks and keeps the app live
 * while it waits. Each line is split into a command and an argument and mapped to an AppHost
 * action. After the action, the app answers for a moment and the screen is printed again. The
 * Backend is stopped in the finally block however the loop ends.
 */
package com.prinorix;

import android.view.KeyEvent;

import com.prinorix.ui.CODESMainActivity;

import org.junit.Test;
import standin.backend.Backend;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.Map;

/**
 * The start: runs the app under Robolectric against the backend stand-in, launched as the TV launcher
 * launches it, and reads remote-control commands from standard input, one a line:
 * up, down, left, right, ok, back, menu, play, hold &lt;key&gt; (held down), text &lt;words&gt;,
 * enter (the keyboard's action key), allow, deny (the system's permission dialog), shot &lt;file.png&gt;,
 * screen, quit; it also ends once the app has closed. Between them the app runs on, its clock following
 * the wall clock.
 * Its main runs it through JUnit's runner (see the README); surefire's test run leaves it out.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Names used both for a single press and as hold's argument; the lookup is exact and
     * case-sensitive, so "Up" is reported as unknown.
     */
    private static final Map<String, Integer> KEYS = Map.of(
            "up", KeyEvent.KEYCODE_DPAD_UP,
            "down", KeyEvent.KEYCODE_DPAD_DOWN,
            "left", KeyEvent.KEYCODE_DPAD_LEFT,
            "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok", KeyEvent.KEYCODE_DPAD_CENTER,
            "back", KeyEvent.KEYCODE_BACK,
            "menu", KeyEvent.KEYCODE_MENU,
            "play", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // The exit status is 0 only when the test passed; any failure's stack trace is printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Backend backend = Backend.start();
        try {
            AppHost host = AppHost.launch(AppHost.launcherIntent());
            // The wait's result is not checked, so the loop starts even if the main screen never
            // appeared within the minute.
            host.idleUntil(() -> host.current() instanceof CODESMainActivity, Duration.ofMinutes(1));
            System.out.print(host.screen());
            // The app keeps running while the next command is awaited.
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    // Lines are queued exactly as read, including blank ones, which later act like
                    // screen.
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                    // the input is closed: quit
                }
                // End of input or a read error always queues quit, so closing standard input ends
                // the loop.
                lines.add("quit");
            });
            // A daemon thread still blocked in readLine does not keep the JVM alive after the test
            // returns.
            reader.setDaemon(true);
            reader.start();
            while (true) {
                // poll returns null at once when the queue is empty, instead of waiting.
                String line = lines.poll();
                if (line == null) {
                    // While no line is queued, the app keeps running until one arrives; then the
                    // loop polls again.
                    host.liveUntil(() -> !lines.isEmpty());
                    continue;
                }
                String command = line.trim();
                String argument = "";
                // After the trim, a space can't be at index 0, so a found space always splits the
                // line. For example, "text  hello world" splits at index 4 into "text" and "hello
                // world".
                int space = command.indexOf(' ');
                if (space > 0) {
                    argument = command.substring(space + 1).trim();
                    command = command.substring(0, space);
                }
                if (command.equals("quit")) {
                    break;
                } else if (KEYS.containsKey(command)) {
                    host.press(KEYS.get(command));
                } else if (command.equals("hold") && KEYS.containsKey(argument)) {
                    host.longPress(KEYS.get(argument));
                } else if (command.equals("text")) {
                    host.type(argument);
                } else if (command.equals("enter")) {
                    host.imeAction();
                } else if (command.equals("allow") || command.equals("deny")) {
                    host.answerPermissions(command.equals("allow"));
                } else if (command.equals("shot")) {
                    host.shot(argument);
                    System.out.println("wrote " + argument);
                } else if (!command.equals("screen") && !command.isEmpty()) {
                    System.out.println("unknown command: " + command);
                    // Skips the answer and the screen print, so a typo leaves the app's state
                    // untouched.
                    continue;
                }
                // A second of the app's life as it answers, on the wall clock as the waiting.
                host.answer();
                System.out.print(host.screen());
                // A null current activity means none is in front, so the session ends.
                if (host.current() == null) {
                    break; // the app has closed: the TV is back at its launcher
                }
            }
        } finally {
            backend.stop();
        }
    }
}

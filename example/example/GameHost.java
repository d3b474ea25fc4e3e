/*
 * Drives the game from a line-based script inside a Robolectric test, so the SDK's screens and the
 * messages sent to the game can be watched on the console. main passes the script path and port
 * through system properties because JUnitCore builds Run itself and gives it no arguments. The
 * test then starts the game, replays each line as a touch or as a reflective static call, and
 * after every line prints the newly received messages and the top activity. The exit status is 0
 * only when the test passed.
 */
package example;

import android.app.Activity;

import com.ValreLia.android.ValreLiaCenter;
import com.valrelia.android.Screens;
import com.valrelia.android.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The game's part, and no more: starts com.AG.alice.BaseActivity under Robolectric, then runs a
 * script, one call a line: a ValreLiaCenter method and its arguments, or the player's touch
 * ("tap ID", "type ID TEXT", "back"). After each line it prints what the game received and the
 * screen now on top. Usage: GameHost SCRIPT [PORT of the server stand-in, default 8090].
 */
public class GameHost {

    public static void main(String[] args) {
        // args[0] is required; without it this throws before any test runs.
        System.setProperty("gamehost.script", args[0]);
        System.setProperty("gamehost.port", args.length > 1 ? args[1] : "8090");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(SdkTestRunner.class)
    public static class Run {

        @Test
        public void play() throws Exception {
            Screens screens = new Screens();
            // The host config is written into the application before startGame, so the game
            // already sees the given port when it starts.
            Screens.writeHostConfig(RuntimeEnvironment.getApplication(),
                    Integer.parseInt(System.getProperty("gamehost.port")));
            screens.startGame();
            screens.settle();
            // seen carries over between lines: unityMessages() keeps growing, so with 2 old
            // entries and 1 new one only the third is printed.
            int seen = 0;
            BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("gamehost.script")));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                // The limit of 3 keeps spaces inside TEXT: "type name Ann Lee" gives [type, name,
                // Ann Lee], and "type name" types an empty string.
                String[] words = line.split(" ", 3);
                if (words[0].equals("tap")) {
                    screens.tap(words[1]);
                } else if (words[0].equals("type")) {
                    screens.type(words[1], words.length > 2 ? words[2] : "");
                } else if (words[0].equals("back")) {
                    screens.back();
                } else {
                    // Here the line is split on every space, so an argument to a ValreLiaCenter
                    // method cannot contain one.
                    call(line.split(" "));
                    screens.settle();
                }
                List<String> messages = Screens.unityMessages();
                for (; seen < messages.size(); seen++) {
                    System.out.println("  game received: " + messages.get(seen));
                }
                Activity top = screens.top();
                System.out.println("  screen: " + (top == null ? "none" : top.getClass().getName()));
            }
            reader.close();
        }

        private static void call(String[] words) throws Exception {
            for (Method method : ValreLiaCenter.class.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                // The first public method with a matching name and argument count is invoked;
                // among overloads with the same count, getMethods gives no fixed order.
                if (!method.getName().equals(words[0]) || types.length != words.length - 1) {
                    continue;
                }
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // "-" stands for an empty argument, which could not otherwise be written
                    // between spaces.
                    String word = words[i + 1].equals("-") ? "" : words[i + 1];
                    // parseBoolean turns anything but "true" (in any case) into false, and
                    // parseInt throws on non-numbers. For "foo 7 yes -" against foo(int, boolean,
                    // String), the values are 7, false and "".
                    if (types[i] == boolean.class) {
                        values[i] = Boolean.parseBoolean(word);
                    } else if (types[i] == int.class) {
                        values[i] = Integer.parseInt(word);
                    } else {
                        values[i] = word;
                    }
                }
                // The null receiver works only for static methods.
                method.invoke(null, values);
                return;
            }
            throw new IllegalArgumentException("no ValreLiaCenter." + words[0] + " with " + (words.length - 1) + " arguments");
        }
    }
}

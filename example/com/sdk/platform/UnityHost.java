/*
 * Drives the app from a text script under Robolectric. It gives the emulated device an Android id
 * and takes the activity through its full start. It then splits each script line into words and
 * either advances time or calls a matching public static by reflection. After each call the main
 * looper is drained, so work the call posted there runs before the next line is read. run keeps
 * the one activity for the whole script; call, takesRest and convert pick the method and build its
 * arguments, and runFor moves real background threads and the looper clock forward together.
 */
package com.sdk.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The example host: it does the part of Android and of the game's scripts. Android creates
 * MainApplication and MainUnityActivity from the manifest; then each line of the script named by
 * -Dhost.in calls a public static of com.sdk.platform as the game does through JNI
 * ("Platform.doLogin a b c d e"; "..." groups words, \n in it is a line break), or "wait N" runs the main looper and the
 * background work for N seconds. UnitySendMessage prints what the app sends back; a returned value
 * is printed as "=> value". Run: mvn -q test -Dtest=UnityHost -Dhost.in=example/start.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Each match is one word: group 1 is the inside of a quoted run without its quotes, group 2 a
     * run of non-space characters. For Platform.show "a b" c the words are Platform.show, a b and
     * c.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void run() throws Exception {
        // a device has an Android id; Robolectric's has none until it is set
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e46");
        // setup() takes the activity through create, start and resume, and this same instance
        // serves every script line.
        ActivityController<MainUnityActivity> controller = Robolectric.buildActivity(MainUnityActivity.class).setup();
        String script = System.getProperty("host.in", "example/start.txt");
        for (String line : Files.readAllLines(Paths.get(script))) {
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(line.trim());
            while (m.find()) {
                // Only quoted words turn the two characters \n into a line break; an unquoted word
                // keeps them as they are.
                words.add(m.group(1) != null ? m.group(1).replace("\\n", "\n") : m.group(2));
            }
            // Blank lines and lines whose first word starts with # are skipped without being
            // echoed.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words.get(0).equals("wait")) {
                runFor(Double.parseDouble(words.get(1)));
            } else {
                call(controller.get(), words.get(0), words.subList(1, words.size()));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Ends the activity's lifecycle after the last line, so its pause, stop and destroy
        // callbacks run once.
        controller.pause().stop().destroy();
    }

    private static void runFor(double seconds) throws InterruptedException {
        // One step per tenth of a second: wait 2.5 makes 25 steps, and wait 0.05 still makes one,
        // since 0 < 0.5. Each step sleeps for real so background threads make progress, then moves
        // the main looper's clock by the same 100 ms so delayed posts fall due.
        for (int step = 0; step < seconds * 10; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void call(Activity activity, String target, List<String> args) throws Exception {
        // The last dot splits class from method: Platform.doLogin gives class
        // com.sdk.platform.Platform and method doLogin.
        int dot = target.lastIndexOf('.');
        Class<?> owner = Class.forName("com.sdk.platform." + target.substring(0, dot));
        String name = target.substring(dot + 1);
        Method[] methods = owner.getMethods();
        // a method with fixed parameters goes before one whose String[] takes the rest
        Arrays.sort(methods, Comparator.comparing(UnityHost::takesRest));
        // false sorts before true and the object sort is stable, so fixed-arity overloads are
        // tried first and the first one that fits wins.
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            boolean rest = takesRest(method);
            int fixed = rest ? types.length - 1 : types.length;
            // Context parameters are filled with the activity and take no script word, so a method
            // taking (Context, String, int) wants 2 words.
            int wanted = 0;
            for (int i = 0; i < fixed; i++) {
                if (!Context.class.isAssignableFrom(types[i])) wanted++;
            }
            // A method ending in String[] needs at least its fixed words and takes any extra ones;
            // every other method needs an exact count.
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                    || (rest ? args.size() < wanted : args.size() != wanted)) {
                continue;
            }
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < fixed; i++) {
                values[i] = Context.class.isAssignableFrom(types[i]) ? activity : convert(types[i], args.get(next++));
            }
            if (rest) {
                // For (String, String[]) and the words a b c, the first parameter gets a and the
                // array gets b and c; with only a, the array is empty.
                values[fixed] = args.subList(next, args.size()).toArray(new String[0]);
            }
            Object result = method.invoke(null, values);
            if (method.getReturnType() != void.class) {
                // Arrays are printed element by element rather than as their identity text.
                System.out.println("=> " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
            }
            return;
        }
        // Reached when no public static of that name accepts that many words.
        throw new IllegalArgumentException("no public static " + target + " taking " + args.size() + " arguments");
    }

    private static boolean takesRest(Method method) {
        Class<?>[] types = method.getParameterTypes();
        return types.length > 0 && types[types.length - 1] == String[].class;
    }

    /**
     * Only int, long and boolean and their boxes are parsed, and Boolean.parseBoolean gives false
     * for anything but true in any letter case. Every other parameter type receives the raw text.
     */
    private static Object convert(Class<?> type, String text) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        return text;
    }
}

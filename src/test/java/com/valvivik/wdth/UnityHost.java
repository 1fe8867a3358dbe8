package com.valvivik.wdth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the Unity game's part. Starts MainActivity, then calls its public methods as listed in the
 * file named by -Dcalls, one a line: the method's name, then its arguments separated by spaces, the last one
 * taking the rest of the line. A screen that the app opens for a result is answered OK, as the player would.
 * Run: mvn test -Dtest=UnityHost -Dcalls=examples/unity-calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String name = line.split(" ", 2)[0];
            Method method = null;
            for (Method m : MainActivity.class.getMethods()) {
                if (m.getName().equals(name)) {
                    method = m;
                }
            }
            Class<?>[] types = method.getParameterTypes();
            String[] words = line.split(" ", types.length + 1);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 1];
                args[i] = types[i] == int.class ? Integer.valueOf(word)
                        : types[i] == boolean.class ? Boolean.valueOf(word) : word;
            }
            System.out.println("> " + line);
            Object result = method.invoke(activity, args);
            if (method.getReturnType() != void.class) {
                System.out.println("= " + result);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            if (screen != null) {
                shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}

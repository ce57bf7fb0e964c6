// The start: runs the game's activity under Robolectric and reads what JS would call from standard
// input, one line at a time (see README).
package org.cocos2dx.javascript;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.PlayStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.app.version.AppVersion;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Game.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {

        @Test
        public void run() throws Exception {
            PlayStore.register(RuntimeEnvironment.getApplication());
            ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
            AppVersion version = AppVersion.from(controller.get());
            System.out.println(version.getLabel() + " " + version.getVersionCode() + " " + version.getVersionName());
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = input.readLine()) != null; ) {
                line = line.trim();
                if (line.equals("pause")) {
                    controller.pause();
                } else if (line.equals("resume")) {
                    controller.resume();
                } else if (line.startsWith("wait ")) {
                    long end = System.currentTimeMillis() + Long.parseLong(line.substring(5).trim());
                    while (System.currentTimeMillis() < end) {
                        shadowOf(getMainLooper()).idle();
                        Thread.sleep(10);
                    }
                } else if (line.startsWith("[")) {
                    System.out.println(call(new JSONArray(line)));
                }
                shadowOf(getMainLooper()).idle();
            }
        }

        /** Calls a static method as jsb.reflection.callStaticMethod does: class, method, JNI signature, arguments. */
        static String call(JSONArray line) throws Exception {
            String signature = line.getString(2);
            // Only the part between the brackets is read, so the return type in the signature is
            // ignored and the method is found by name and parameter types. jsb.reflection looks
            // the method up by the whole JNI signature.
            String params = signature.substring(1, signature.indexOf(')'));
            List<Class<?>> types = new ArrayList<>();
            List<Object> args = new ArrayList<>();
            for (int i = 0; i < params.length(); i++) {
                int arg = types.size() + 3;
                switch (params.charAt(i)) {
                    case 'I': types.add(int.class); args.add(line.getInt(arg)); break;
                    case 'F': types.add(float.class); args.add((float) line.getDouble(arg)); break;
                    case 'Z': types.add(boolean.class); args.add(line.getBoolean(arg)); break;
                    case 'L': types.add(String.class); args.add(line.getString(arg)); i = params.indexOf(';', i); break;
                    default: throw new IllegalArgumentException("unsupported signature " + signature);
                }
            }
            Method method = Class.forName(line.getString(0).replace('/', '.'))
                    .getMethod(line.getString(1), types.toArray(new Class<?>[0]));
            Object result = method.invoke(null, args.toArray());
            return line.getString(1) + (method.getReturnType() == void.class ? "" : " -> " + result);
        }
    }
}

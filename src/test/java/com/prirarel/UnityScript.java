/*
 * Replays a script of bridge calls against a launched UnityGameActivity, printing each line and
 * the log it produces. Each line names a public method of the activity; its words become arguments
 * by parameter type. A call that returns a UnityGameActivity becomes the target of later calls.
 */
package com.prirarel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's Unity script: launches UnityGameActivity as Android would, then makes each bridge
 * call of the file named by -Dcalls, one a line ("purchase alice false bob s1 gem100 note"), and
 * prints Android's log as it goes. Run it with mvn -q test -Dtest=UnityScript -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScript {

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(UnityGameActivity.class).setup();
		// Starts null, so only static methods such as getInstance can come first. Once getInstance
		// returns the bridge, calls like "create" run on it.
		Object bridge = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Splitting on runs of spaces turns a blank line into a single empty word, which is
			// skipped.
			String[] words = line.trim().split(" +");
			if (words[0].isEmpty())
				continue;
			System.out.println("> " + line);
			for (Method method : UnityGameActivity.class.getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				// Methods match on name and argument count only. Every public method that matches
				// is invoked, not just the first.
				if (!method.getName().equals(words[0]) || types.length != words.length - 1)
					continue;
				Object[] args = new Object[types.length];
				// boolean takes Boolean.valueOf, so only "true" in any case gives true. long and
				// int are parsed, and any other type gets the word as a String. For example,
				// "submitscore board1 500" passes "board1" and 500 in the method's declared
				// numeric type.
				for (int i = 0; i < types.length; i++)
					args[i] = types[i] == boolean.class ? Boolean.valueOf(words[i + 1])
							: types[i] == long.class ? Long.valueOf(words[i + 1])
							: types[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
				Object result = method.invoke(bridge, args);
				if (result instanceof UnityGameActivity)
					bridge = result;
			}
			// Idling after each line lets posted SDK results log before the next call is made.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

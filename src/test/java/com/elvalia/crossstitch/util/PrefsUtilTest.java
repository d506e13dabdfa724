/*
 * Checks PrefsUtil.addToStringSet, which appends to a comma-separated string under a preference
 * key that is read back with getString. The expected list shows a leading separator, insertion
 * order, and one copy of a value added twice.
 */
package com.elvalia.crossstitch.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored set of clicked apps, which the promotions sort by. */
@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest {

    @Test
    public void aClickedAppIsAddedBesideALongerNameThatContainsIt() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtil.addToStringSet(context, "clickedApp", "com.elvalia.games");
        // Must be stored as its own entry even though the stored string already contains it as
        // text.
        PrefsUtil.addToStringSet(context, "clickedApp", "com.elvalia.game");
        PrefsUtil.addToStringSet(context, "clickedApp", "com.elvalia.game");
        assertEquals(Arrays.asList("", "com.elvalia.games", "com.elvalia.game"),
                Arrays.asList(PrefsUtil.getString(context, "clickedApp", null).split(",")));
    }
}

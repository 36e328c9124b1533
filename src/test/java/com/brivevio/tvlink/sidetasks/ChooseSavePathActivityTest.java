/*
 * Drives ChooseSavePathActivity through one save flow. Storage is marked mounted and given a Lists
 * folder, then the activity is started with the "save" context extra. Save is tapped with an empty
 * name and with a name cleaned to nothing; both are refused with the hint toast and the activity
 * stays open. Then Lists is chosen and a name with spaces and brackets is saved, giving RESULT_OK
 * and a path extra that joins the storage path, the folder and the cleaned name.
 */
package com.brivevio.tvlink.sidetasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.brivevio.tvlink.AppHarness;
import com.brivevio.tvlink.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ChooseSavePathActivity, which nothing in the app starts: opened by intent, as Android would. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChooseSavePathActivityTest {

    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void returnsThePathOfTheNameInTheFolderChosenAndRefusesAnEmptyName() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "Lists").mkdirs();
        // The "context" extra set to "save" is expected to give the title "Save a file" checked
        // next.
        Activity chooser = harness.open(new Intent(harness.app, ChooseSavePathActivity.class).putExtra("context", "save"));
        assertTrue(harness.texts().contains("Save a file"));
        harness.tap("Save");
        assertEquals("Enter a file name", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        ((EditText) chooser.findViewById(R.id.save_edit_text)).setText(" \u00e9 ");
        harness.tap("Save"); // nothing left once cleaned: the hint again, not the folder itself
        // Two toasts in all: the empty name and the cleaned-away one each raise one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(chooser.isFinishing());

        harness.tap("Lists");
        ((EditText) chooser.findViewById(R.id.save_edit_text)).setText("my list (1).m3u");
        harness.tap("Save");
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Spaces, brackets and é are all dropped, so "my list (1).m3u" becomes mylist1.m3u in the
        // chosen Lists folder.
        assertEquals(storage.getAbsolutePath() + "/Lists/mylist1.m3u", shadowOf(chooser).getResultIntent().getStringExtra("path"));
    }
}

/*
 * Starts SetRingtoneService directly with an asset name that has no file in the Audio542430 folder
 * and checks the failure path. The error broadcast must name the file, the alarm default must stay
 * unset, and the media-store row inserted for the copy must be deleted again. Broadcasts are
 * recorded before the start so none is missed, and waiting idles the main looper until the error
 * arrives.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void aMissingAssetEndsInErrorAndSetsNothing() {
        final Context context = RuntimeEnvironment.getApplication();
        final List<Intent> got = TestSupport.record(context, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        final AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.ContentType.ASSET);
        // The service is built with its intent, created and given start id 1 in one chain;
        // TYPE_ALARM picks which default would be changed.
        Robolectric.buildService(SetRingtoneService.class, new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio542430")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)).create().startCommand(0, 1);

        final Intent error = TestSupport.await(got, SetRingtoneService.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        // The alarm default is still null, so nothing was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        // The media store row made for the copy is gone again.
        final ShadowContentResolver store = shadowOf(context.getContentResolver());
        assertEquals(1, store.getInsertStatements().size());
        assertEquals(1, store.getDeletedUris().size());
        // The deleted URI with its id stripped equals the insert URI, so the delete removed a row
        // from the same table the insert wrote to.
        assertEquals(store.getInsertStatements().get(0).getUri(), ContentUris.removeId(store.getDeletedUris().get(0)));
    }
}

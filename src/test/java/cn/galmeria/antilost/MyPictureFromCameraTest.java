/*
 * Drives a change of the head picture from the drawer through taking a photo. The test answers the
 * camera and crop intents as other apps would and checks that the cropped bytes become the user's
 * head file and drawable. The camera answer writes a 640-pixel JPEG to the Uri the app passes. The
 * crop answer checks it gets exactly those bytes and writes a 300-pixel JPEG to its output Uri.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertArrayEquals;

import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import cn.galmeria.cache.ResourceCache;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.Manager;
import cn.galmeria.ui.PopupSelectImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyPictureFromCameraTest {

    /**
     * Encodes a blank square RGB image of size by size pixels as JPEG with the desktop ImageIO.
     * This gives real image bytes that differ between photo and crop.
     */
    private static byte[] jpeg(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void aPhotoTakenAndCroppedBecomesMyPicture() throws Exception {
        AndroidHost host = new AndroidHost(false);
        MainActivity main = host.signIn("13700000031");
        host.drawer();
        main.findViewById(R.id.setting_person_head).performClick();
        host.runUntil(PopupSelectImageActivity.class, 10000);
        host.tap("拍照");
        host.backWithResult(MainActivity.class, 10000);
        // The camera writes its photo through the Uri it was given.
        byte[] photo = jpeg(640);
        host.otherAppAnswers(MediaStore.ACTION_IMAGE_CAPTURE, capture -> {
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                out.write(photo);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The crop screen reads the photo from the file the app made for the camera, and writes the
        // cropped picture to the file of its output Uri.
        byte[] cropped = jpeg(300);
        host.otherAppAnswers("com.android.camera.action.CROP", crop -> {
            try {
                // Comparing whole byte arrays proves the crop input holds the camera's photo
                // unchanged.
                assertArrayEquals(photo, Files.readAllBytes(Paths.get(crop.getData().getPath())));
                Files.write(Paths.get(((Uri) crop.getParcelableExtra("output")).getPath()), cropped);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Checks for null before isEmpty so the wait keeps going while no head is set yet.
        host.await(() -> FamilyRelativeManager.getInstance().getMe().getHead() != null
                && !FamilyRelativeManager.getInstance().getMe().getHead().isEmpty(), 10000);
        String path = Manager.getImagePath(FamilyRelativeManager.getInstance().getMe().getHead());
        assertArrayEquals(cropped, Files.readAllBytes(Paths.get(path)));
        ImageView picture = (ImageView) main.findViewById(R.id.setting_person_head);
        // Compares by identity, so the view must hold the very drawable the cache returns for that
        // file, not just an equal picture.
        host.await(() -> picture.getDrawable() == ResourceCache.getHeadDrawableByFile(path), 10000);
    }
}

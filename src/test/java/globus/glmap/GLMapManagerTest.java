package globus.glmap;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glmapcore.ShadowGLMapManager;

@RunWith(RobolectricTestRunner.class)
public class GLMapManagerTest {
    @Test
    public void initialize() {
        Context context = RuntimeEnvironment.getApplication();
        double[] progress = {0};
        assertTrue(GLMapManager.Initialize(context, "key", value -> progress[0] = value));
        assertEquals("key", ShadowGLMapManager.apiKey);
        System.out.println(ShadowGLMapManager.packageName + " " + ShadowGLMapManager.writeStorage);
    }
}

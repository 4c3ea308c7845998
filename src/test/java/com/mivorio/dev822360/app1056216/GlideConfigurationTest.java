/*
 * Builds Glide from the test application's context and reads its decode format through the
 * non-public getDecodeFormat method, checking that startup configuration asks for ARGB_8888
 * decoding.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideStartsWithTheManifestModuleAndDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getDecodeFormat is not public, so it is looked up as a declared method and made
        // accessible; a missing method makes the test throw.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}

package com.raldetia.mcaliper;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Host shadow for tests that run with the lot API on (@Config(shadows = ShadowLotApiConfig.class)):
 * the app reads its config from res/raw/config each time; this hands it that file with useLotAPI
 * turned on.
 */
@Implements(Resources.class)
public class ShadowLotApiConfig extends ShadowResources {

    @RealObject
    private Resources realResources;

    @Implementation
    protected InputStream openRawResource(int id) throws IOException, JSONException {
        InputStream raw = reflector(ResourcesReflector.class, realResources).openRawResource(id);
        if (id != R.raw.config) {
            return raw;
        }
        JSONObject config = new JSONObject(new String(raw.readAllBytes(), StandardCharsets.UTF_8));
        return new ByteArrayInputStream(config.put("useLotAPI", true).toString().getBytes(StandardCharsets.UTF_8));
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        InputStream openRawResource(int id);
    }
}

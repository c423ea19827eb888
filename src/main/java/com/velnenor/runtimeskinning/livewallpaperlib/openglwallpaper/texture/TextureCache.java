/*
 * Keeps the skin's images keyed by drawable id in two stages. load decodes a bitmap into pending,
 * and uploadPending later turns each pending bitmap into a GL texture and records its name in
 * names. Every method is synchronized on the cache, so decoding and uploading can run on different
 * threads without corrupting the maps. uploadPending and removeUnused issue GLES20 calls and so
 * need the GL context current. release only drops the recorded names, so images are not uploaded
 * again until they are loaded again.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The skin's images by drawable id: decoded when loaded and uploaded on the GL thread.
 */
public class TextureCache {
    private final Map<Integer, Integer> names = new HashMap<Integer, Integer>();
    private final Map<Integer, Bitmap> pending = new HashMap<Integer, Bitmap>();

    public synchronized void load(Context context, int id) {
        // An id that is already uploaded or already waiting is not decoded again, so duplicate
        // loads cost nothing.
        if (!names.containsKey(id) && !pending.containsKey(id)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off density scaling keeps the bitmap at the resource's own pixel size.
            options.inScaled = false;
            pending.put(id, BitmapFactory.decodeResource(context.getResources(), id, options));
        }
    }

    /**
     * The GL name of an image, or 0 when it is not uploaded.
     */
    public synchronized int getName(int id) {
        Integer name = names.get(id);
        return name == null ? 0 : name;
    }

    public synchronized void uploadPending() {
        // One slot is reused for each generated texture name.
        int[] name = new int[1];
        for (Map.Entry<Integer, Bitmap> entry : pending.entrySet()) {
            GLES20.glGenTextures(1, name, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // The GL texture receives its own copy of the pixels, so the bitmap can be recycled on
            // the next line.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, entry.getValue(), 0);
            entry.getValue().recycle();
            names.put(entry.getKey(), name[0]);
        }
        // The map is cleared after the loop, because removing entries during the for-each would
        // throw ConcurrentModificationException.
        pending.clear();
    }

    /**
     * Forgets the GL names after the context was lost; the images are loaded again.
     */
    public synchronized void release() {
        // The names are dropped without glDeleteTextures; as the Javadoc says, the context that
        // owned them is gone.
        names.clear();
    }

    public synchronized void cancelPending() {
        for (Bitmap bitmap : pending.values()) {
            bitmap.recycle();
        }
        // Every pending bitmap is recycled first, so the decoded images are dropped before they
        // are ever uploaded.
        pending.clear();
    }

    /**
     * Deletes the GL texture of every uploaded id that is not in ids, and forgets its name.
     * Pending bitmaps are left alone.
     */
    public synchronized void removeUnused(Collection<Integer> ids) {
        Iterator<Map.Entry<Integer, Integer>> iterator = names.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = iterator.next();
            if (!ids.contains(entry.getKey())) {
                GLES20.glDeleteTextures(1, new int[]{entry.getValue()}, 0);
                // Removing through the iterator keeps the loop valid while entries are dropped.
                iterator.remove();
            }
        }
    }
}

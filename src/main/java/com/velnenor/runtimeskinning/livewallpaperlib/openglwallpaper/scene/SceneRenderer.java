/*
 * Drives the GL wallpaper scene through layout changes. When the surface is created, a skin
 * selector is parsed, and reloadLayout queues a pending WallpaperRenderer for the layer variant
 * that the selector resolves. Each drawFrame call advances that pending layout until it can
 * replace the active layer. switchLayout then rebuilds the SceneManager's modifiers from the new
 * skin model. Flags raised by other threads (needsUpdate, surfaceReset, layoutDirty) are consumed
 * on the GL thread in drawFrame, and the renderer synchronizes on itself for the layout swap and
 * most setters.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.Modifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.ModifierException;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.SceneManager;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.ScreenTouch;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active.ActiveModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.EventType;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.Sprite;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.TextureCache;
import com.velnenor.runtimeskinning.livewallpaperlib.skin.SkinElement;
import com.velnenor.runtimeskinning.livewallpaperlib.skin.SkinLayer;
import com.velnenor.runtimeskinning.livewallpaperlib.skin.SkinModel;
import com.velnenor.runtimeskinning.livewallpaperlib.layout.filter.LayoutConfig;
import com.velnenor.runtimeskinning.livewallpaperlib.layout.filter.LayoutParser;
import com.velnenor.runtimeskinning.livewallpaperlib.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {
    private final Context context;
    private final RenderTarget view;
    private final TextureCache textureCache;
    private final SceneManager sceneManager;
    private final Viewport viewport;
    private final int skinId;
    /**
     * Holds the combined projection and camera matrix that every render call receives; only
     * updateProjection rewrites it.
     */
    private final RenderContext projection;

    private LayoutConfig skin;
    private SkinModel layoutData;

    /**
     * activeLayout is what gets drawn; pendingLayout is being built and takes its place in
     * switchLayout, and a null pendingLayout means no change is in progress.
     */
    private SceneLayer activeLayout;
    private WallpaperRenderer pendingLayout;
    /**
     * Starts true so the first frame computes the projection before anything is rendered.
     */
    private boolean layoutDirty = true;
    /**
     * Mirrors resume and pause so that switchLayout can stop the freshly started SceneManager
     * again when the renderer is paused.
     */
    private boolean started = false;
    /**
     * Kept so that a newly switched layout receives ON_DEVICE_LOCKED again.
     */
    private boolean deviceLocked = false;
    private boolean backgroundOnly = false;
    /**
     * Copy-on-write lets addNode and removeNode run from other threads while drawFrame iterates.
     */
    private final List<SceneNode> nodes = new CopyOnWriteArrayList<SceneNode>();

    /**
     * needsUpdate asks the next frame to drop textures and prepare the layout again; surfaceReset
     * makes the next onSurfaceChanged raise needsUpdate even when the size is unchanged.
     */
    private final AtomicBoolean needsUpdate = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReset = new AtomicBoolean();

    private static final float[] clearColor = new float[]{0f, 0f, 0f, 0f};
    /**
     * The camera sits 3 units from the origin, which equals the near plane set in
     * updateProjection.
     */
    private static final float[] cameraPosition = new float[]{0f, 0f, -3f};
    private static final float[] cameraTarget = new float[]{0f, 0f, 0f};

    public SceneRenderer(Context context, RenderTarget view, int skinId) {
        this.context = context;
        this.view = view;
        this.skinId = skinId;
        textureCache = new TextureCache();
        sceneManager = new SceneManager(context, view);
        viewport = new Viewport(sceneManager, view);
        projection = new RenderContext();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blending suited to premultiplied alpha: the source colour is added as is, and the
        // destination is scaled by one minus source alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        // The selector is parsed here, and the forced reload always queues a fresh pending layout,
        // even for the same variant.
        skin = LayoutParser.parse(context, this.skinId);
        reloadLayout(true);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // When resize returns true, layoutDirty makes the next frame recompute the projection.
        if (viewport.resize(width, height)) {
            layoutDirty = true;
        }
        // surfaceReset is tested first, so it is cleared on every call even when layoutDirty alone
        // would raise needsUpdate.
        if (surfaceReset.getAndSet(false) || layoutDirty) {
            needsUpdate.set(true);
        }
    }

    public void reload() {
        skin = LayoutParser.parse(context, skinId);
        // The active layer is released at once, and the forced reload replaces any pending layout,
        // so nothing built from the old skin survives.
        if (activeLayout != null) {
            activeLayout.release();
            activeLayout = null;
        }
        reloadLayout(true);
        surfaceReset.set(true);
        needsUpdate.set(true);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        drawFrame(true);
    }

    public void drawFrame(boolean clear) {
        // The overlay's frames clear it; while the scene is background-only it stays empty.
        if (clear && backgroundOnly) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            return;
        }

        boolean update = false;
        boolean prepared = false;
        boolean render = true;

        // Textures are released so they are loaded again into the current GL context.
        if (needsUpdate.getAndSet(false)) {
            textureCache.release();
            update = true;
        }

        if (layoutDirty) {
            updateLayout();
            update = true;
        }

        // prepareLayout drops the active layer, so after an update nothing but the nodes is drawn
        // until a pending layout is switched in.
        if (update) {
            prepareLayout();
            prepared = true;
        }

        synchronized (this) {
            if (pendingLayout == null) {
                textureCache.uploadPending();
                // With no layout change in progress, another frame is requested only if this frame
                // prepared the layout; otherwise frames depend on the modifier render loop.
                render = prepared;
            } else {
                // The pending layout is stepped until it has built its layer; after that it
                // replaces a missing active layer at once, or waits for the active layer's timer
                // to expire after the transition-out event.
                if (!pendingLayout.hasLayer()) {
                    pendingLayout.update();
                } else if (activeLayout == null) {
                    switchLayout(pendingLayout);
                } else if (!activeLayout.hasTimer()) {
                    sceneManager.dispatchEvent(EventType.ON_LAYOUT_TRANSITION_OUT);
                    activeLayout.isExpired();
                } else if (activeLayout.isExpired()) {
                    switchLayout(pendingLayout);
                }

            }
        }

        if (clear) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        if (activeLayout != null) {
            activeLayout.render(projection);
        }
        // Nodes are drawn after the layer and without a depth test, so they appear on top of it.
        for (SceneNode node : nodes) {
            node.render(projection);
        }

        // render stays true while a pending layout exists, so frames keep coming until the switch
        // completes.
        if (render) {
            view.requestRender();
        }
    }

    public synchronized void setZoom(float zoom) {
        viewport.setZoom(zoom);
    }

    public synchronized void resume() {
        // The started flag makes repeated resume or pause calls no-ops.
        if (!started) {
            sceneManager.start();
            started = true;
        }
    }

    public synchronized void pause() {
        if (started) {
            sceneManager.stop();
            started = false;
        }
    }

    public void destroy() {
        // Texture uploads are cancelled before the layer is released and the manager cleared; the
        // pending layout is left as it is.
        textureCache.cancelPending();
        if (activeLayout != null) {
            activeLayout.release();
        }

        sceneManager.clear();
    }

    public void refresh() {
        reloadLayout(false);
    }

    public void onDisplayChanged() {
        // The selector is parsed once the surface is created.
        if (skin != null) {
            refresh();
        }
    }

    /**
     * The GL context is gone with the surface, so textures and the layer are rebuilt once a new
     * surface is sized.
     */
    public void onSurfaceDestroyed() {
        surfaceReset.set(true);
    }

    public synchronized void onOffsetChanged(float offset) {
        sceneManager.setOffset(offset);
    }

    public void addNode(SceneNode node) {
        nodes.add(node);
    }

    public void removeNode(SceneNode node) {
        nodes.remove(node);
    }

    public synchronized void setBackgroundOnly(boolean backgroundOnly) {
        this.backgroundOnly = backgroundOnly;
    }

    public synchronized void dispatchTouch(TouchPoint input) {
        // A null point means the touch could not be mapped, and then neither screen events nor the
        // hit test run.
        float[] point = viewport.toNormalized(input.positionX, input.positionY);
        if (point != null) {
            ScreenTouch event = new ScreenTouch(input.action, point[0], point[1]);
            sceneManager.dispatchScreenTouch(event);

            // Rewrites input.pointerId with the hit sprite only while it is still 0 and not an UP,
            // so a later sendTouch reaches the handlers stored under that id.
            if (activeLayout != null && input.pointerId == 0 && input.action != MotionEvent.ACTION_UP) {
                input.pointerId = activeLayout.hitTest(input.positionX, input.positionY);
            }
        }
    }

    public synchronized void sendTouch(TouchPoint input) {
        sceneManager.dispatchTouch(input);
    }

    public synchronized void setDeviceLocked(boolean locked) {
        deviceLocked = locked;
        sceneManager.dispatchEvent(locked ? EventType.ON_DEVICE_LOCKED : EventType.ON_DEVICE_UNLOCKED);
    }

    private void updateLayout() {
        updateProjection();
        layoutDirty = false;
    }

    /**
     * Example: a pending layout for layer 2 with a request for layer 2 and no forcing is kept; a
     * request for layer 3 cancels it and queues a new one; with nothing pending, an unforced
     * request for the active layer's index changes nothing.
     */
    private synchronized void reloadLayout(boolean forceSync) {

        int requestedLayer = skin.resolveVariant(context);
        if (pendingLayout != null) {
            if (forceSync || pendingLayout.getLayerId() != requestedLayer) {
                pendingLayout.cancel();
            } else {
                return;
            }
        } else if (!forceSync && activeLayout != null && activeLayout.getIndex() == requestedLayer) {
            return;
        }

        pendingLayout = new WallpaperRenderer(context, view, textureCache, viewport, requestedLayer);
    }

    /**
     * Runs on the GL thread from drawFrame, while the renderer's lock is held.
     */
    private synchronized void switchLayout(WallpaperRenderer managedLayout) {
        if (activeLayout != null) {
            activeLayout.release();
        }

        activeLayout = managedLayout.getLayer();
        layoutData = managedLayout.getSkin();

        sceneManager.clear();

        // Float division; a 1080 by 1920 viewport gives an aspect of 0.5625.
        float aspect = (float) viewport.getSize()[0] / viewport.getSize()[1];

        List<SkinLayer> layers = layoutData.getLayers();
        List<SceneNode> layerNodes = activeLayout.getElements();
        // Skin layers and scene nodes are paired by index, so the layer element list must be at
        // least as long as the skin's layer list.
        for (int i = 0; i < layers.size(); i++) {
            applyModifiers(layers.get(i), layerNodes.get(i), aspect);
        }

        // clear reset the manager's started flag, so this start dispatches ON_CREATE to the new
        // modifiers before the transition-in event.
        sceneManager.start();
        sceneManager.setZoom(viewport.getZoom());
        sceneManager.dispatchEvent(EventType.ON_LAYOUT_TRANSITION_IN);

        if (deviceLocked) {
            sceneManager.dispatchEvent(EventType.ON_DEVICE_LOCKED);
        }

        // When the renderer is paused, the modifiers are set up but the manager is stopped again
        // right away.
        if (!started) {
            sceneManager.stop();
        }


        layoutData.setActive(false);
        pendingLayout = null;
        // Cached textures that the new skin model does not list are dropped.
        textureCache.removeUnused(layoutData.getTextureIds());
    }

    /**
     * Drops the active layer and creates or restarts the pending layout.
     */
    private synchronized void prepareLayout() {
        if (activeLayout != null) {
            activeLayout.release();
            activeLayout = null;
        }
        // A new pending layout takes over the current skin model, and the renderer stops holding
        // it; an existing pending layout is restarted instead.
        if (pendingLayout == null) {
            pendingLayout = new WallpaperRenderer(context, view, textureCache, viewport, layoutData);
            layoutData = null;
        } else {
            pendingLayout.start();
        }
    }

    /**
     * A frustum with near plane 3 and far plane 7, seen from z = -3, maps the viewport bounds
     * exactly onto the z = 0 plane.
     */
    private void updateProjection() {
        float[] projection = new float[16];
        RectF view = viewport.getBounds();
        Matrix.frustumM(projection, 0, view.left, view.right, view.bottom, view.top, 3f, 7f);
        float[] camera = new float[16];
        // The up vector (0, -1, 0) flips the vertical axis.
        Matrix.setLookAtM(camera, 0, cameraPosition[0], cameraPosition[1], cameraPosition[2],
                cameraTarget[0], cameraTarget[1], cameraTarget[2], 0f, -1f, 0f);
        float[] modelMatrix = new float[16];
        Matrix.multiplyMM(modelMatrix, 0, projection, 0, camera, 0);
        this.projection.setModelMatrix(modelMatrix);
    }

    private void applyModifiers(SkinLayer layer, SceneNode sceneNode, float aspectRatio) {
        // Example: a node 1920 units high gives a pixelHeight of about 0.00052.
        float pixelHeight = 1f / sceneNode.getHeight();
        float offset = sceneNode.getOffset();
        float scale = sceneNode.getScale();
        List<SkinElement> elements = layer.getElements();
        List<Sprite> sprites = sceneNode.getChildren();
        // Skin elements and sprites are paired by index, like layers and nodes in switchLayout.
        for (int i = 0; i < elements.size(); i++) {
            SkinElement element = elements.get(i);
            Sprite sprite = sprites.get(i);

            for (Modifier modifierData : element.getModifiers()) {
                try {
                    // A modifier that fails prepare, or that throws ModifierException, is logged
                    // and skipped, and the remaining modifiers are still added.
                    if (modifierData.prepare(offset, pixelHeight, scale, aspectRatio)) {
                        ActiveModifier modifier = ActiveModifier.create(modifierData, sprite);
                        sceneManager.addModifier(modifier);
                    } else {
                        Logger.error("Failed to validate Modifier.");
                    }
                } catch (ModifierException e) {
                    Logger.error("Failed to initialize modifier.", e);
                }
            }
        }
    }
}

/*
 * Turns an MV template into a scene graph by converting each template effect into an actor and
 * wiring it on top of a main video actor. wrap walks the template's effects in order, and
 * addEffect routes each one, by its source count and filter name, to a handler: plain video,
 * animation, text or image, additive blend, freeze, or shader filter. Every successful handler
 * records an eid-to-actor entry in texturepool, and later effects look up their inputs there by
 * eid, so an effect can only use effects listed before it. Everything is laid out on a fixed
 * 480x480 canvas, and template-space sizes are scaled onto it.
 */
package com.duanqu.qupai.stage.resource;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.SceneWriter;
import com.duanqu.qupai.stage.scene.Actor;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.ActorTextureProvider;
import com.duanqu.qupai.stage.scene.ImageTextureProvider;
import com.duanqu.qupai.stage.scene.MaterialBlendMode;
import com.duanqu.qupai.stage.scene.ShaderLayer;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.stage.scene.TextureProvider;
import com.duanqu.qupai.stage.scene.VideoView;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URIUtils;

public class MVSceneBuilder {

    public static final String TAG = "MVSceneBuilder";

    private final MVTemplate _Template;
    private final SceneFactory _Factory;

    /**
     * When true, fragment shaders for filters with no built-in mapping are loaded relative to the
     * template URI instead of falling back to Blit.fsh.
     */
    private boolean _ResolvePrivateShader = false;

    /**
     * The actor that wrap receives; an effect whose video is "main" reuses this actor instead of
     * creating a VideoView.
     */
    private ActorGroup _MainActor;

    /**
     * Every group, video and capture built here uses this fixed canvas size, whatever the
     * template's own width and height are.
     */
    private final int _CanvasWidth = 480;
    private final int _CanvasHeight = 480;

    public MVSceneBuilder(MVTemplate tpl, SceneFactory scenefactory) {
        _Template = tpl;
        _Factory = scenefactory;
    }

    public void setResolvePrivateShader(boolean v) { _ResolvePrivateShader = v; }

    /**
     * Maps a template-space width onto the canvas using integer math, so the result is truncated;
     * with a template width of 640, 320 becomes 320*480/640 = 240.
     */
    private int getScaledWidth(int width) {
        return width * _CanvasWidth / _Template.width;
    }

    private int getScaledHeight(int height) {
        return height * _CanvasHeight / _Template.height;
    }

    /**
     * Registers an effect's output actor under its eid so that later effects can find it; it
     * always returns true, so the handler's own checks decide whether wrap continues.
     */
    private boolean addActor(MVEffect eff, Actor actor) {
        MVTexture texture = new MVTexture();
        texture.eid = eff.eid;
        texture.actor = actor;
        texturepool.add(texture);

        return true;
    }

    /**
     * One pool entry, which pairs an effect id with the actor that renders that effect's output.
     */
    private static class MVTexture {
        public Actor actor;
        public int eid;
    }

    /**
     * Holds the outputs in the order the effects were added; wrap clears it, so its entries belong
     * only to the most recent wrap call.
     */
    private final ArrayList<MVTexture> texturepool = new ArrayList<MVTexture>();


    /**
     *
     * @param writer
     * @param actor the main video actor
     * @return the last actor of this scene
     */
    public ActorGroup wrap(SceneWriter writer, ActorGroup actor) {
        // Clears entries left from a previous wrap so that eid lookups cannot reach actors from an
        // earlier scene.
        texturepool.clear();
        _MainActor = actor;

        for(MVEffect effect : _Template.effects) {
            // The first effect that fails stops the build and hands back the untouched input
            // actor; the pool keeps whatever was added before the failure.
            if(!addEffect(writer, effect)) {
                return actor;
            }
        }

        // Because effects are added in template order, the last pool entry is the output of the
        // final effect, which becomes the scene's top actor.
        actor = (ActorGroup) texturepool.get(texturepool.size() - 1).actor;
        return actor;
    }

    private boolean addEffect(SceneWriter writer, MVEffect effect) {
        boolean retval = false;
        // An effect with no source effects is treated as a video leaf; every other effect takes
        // its inputs from src and is dispatched on filterName, and any name not matched below is
        // looked up as a shader filter.
        if(effect.src.length == 0) {
            retval = addVideo(effect);
        } else {
            final String filter_name = effect.filterName;
            if("Animation".equals(filter_name)) {
                retval = addAnimation(effect);
            } else if("Text".equals(filter_name)) {
                retval = addText(writer, effect);
            } else if("AddColorColor".equals(filter_name)) {
                retval = addBlendAdd(effect);
            } else if("Freeze".equals(filter_name)) {
                retval = addFreeze(effect);
            } else {
                retval = addFilter(effect);
            }
        }
        return retval;
    }

    /**
     * Wraps the source effect's actor in a new canvas-sized group and gives that group the
     * freeze's time remapper, so the source's timing is changed without altering the actor itself.
     */
    private boolean addFreeze(MVEffect effect) {
        boolean retval = false;
        if (effect.info == null || effect.info.freeze == null) {
            Log.e(TAG, "missing freeze data: " + effect.eid);
        } else {
            MVFreeze freeze = findMVFreezeByName(effect.info.freeze);
            if (freeze == null) {
                Log.e(TAG, "animation not found: " + effect.info.freeze);
            } else {
                MVTexture vtex = findMVTextureById(effect.src[0].eid);
                Actor actor = vtex.actor;

                ActorGroup g = new ActorGroup();
                g.setSize(_CanvasWidth, _CanvasHeight);
                g.addChild(actor);


                g.setTimeRemmaper(freeze.getTimeRemapper());
                retval = addActor(effect, g);
            }
        }
        return retval;
    }
    /**
     * Returns false, which aborts wrap, when the effect names no video; a relative video path is
     * resolved against the template URI, and playback starts at time 0.
     */
    private boolean addVideo(MVEffect eff) {
        boolean retval = false;
        if(eff.video == null) {
            Log.e(TAG, "MVEffect with empty src: " + eff.eid);
        } else {
            if("main".equals(eff.video)) {
                retval = addActor(eff, _MainActor);
            } else {
                final VideoView video = new VideoView();
                video.src = resolve(eff.video);
                video.inPoint = 0.0;
                video.setSize(_CanvasWidth, _CanvasHeight);

                retval = addActor(eff, video);
            }
        }
        return retval;
    }

    /**
     * Looks up the named animation and applies it to the first source effect's output; only src[0]
     * is used.
     */
    private boolean addAnimation(MVEffect effect) {
        boolean retval = false;
        if(effect.info == null || effect.info.animation == null) {
            Log.e(TAG, "missing animation data: " + effect.eid);
        } else {
            MVAnimation anim = findMVAnimationByName(effect.info.animation);
            if(anim == null) {
                Log.e(TAG, "animation not found: " + effect.info.animation);
            } else {
                MVTexture vtex = findMVTextureById(effect.src[0].eid);
                Actor actor = vtex.actor;

                // When the animation reports itself trivial for the canvas size, the source actor
                // is registered again under this effect's eid, so both eids share one actor and no
                // extra group or pass is built.
                if(anim.isTrivial(_CanvasWidth, _CanvasHeight)) {
                    retval = addActor(effect, actor);
                } else {
                    // Captures the source into a layer and then draws that layer through the
                    // animation tracks; the captured source is added as a child of the new group
                    // so that it is rendered as part of it.
                    ActorGroup src = capture(actor);
                    ShaderLayer layer = src.lastLayer();

                    ActorGroup g = new ActorGroup();
                    g.setSize(_CanvasWidth, _CanvasHeight);

                    g.addChild(src);
                    addAnimation(anim, g,
                            new ActorTextureProvider(src.getName(), layer.name));

                    retval = addActor(effect, g);
                }
            }
        }
        return retval;
    }

    /**
     * Unpacks a colour stored as 0xRRGGBBAA into Android's ARGB int; for example, 0xFF000080 gives
     * a=0x80, r=0xFF, g=0 and b=0, so the result is Color.argb(0x80, 0xFF, 0, 0).
     */
    private static int fromRGBA(long rgba) {
        int a = (int)(rgba >> 0);
        int b = (int)(rgba >> 8);
        int g = (int)(rgba >> 16);
        int r = (int)(rgba >> 24);

        return Color.argb(0xFF & a, 0xFF & r, 0xFF & g, 0xFF & b);
    }

    /**
     * Renders either an image or a text line to a file sized to the scaled text box, then animates
     * that file over the first source's output; it returns false when info, the animation or the
     * written file is missing.
     */
    private boolean addText(SceneWriter writer, MVEffect effect) {
        boolean retval = false;
        if(effect.info == null) {
        } else {
            final String animation_name = effect.info.animation;

            MVAnimation anim = findMVAnimationByName(animation_name);
            if(anim == null) {
                Log.e(TAG, "animation not found: " + animation_name);
            } else {
                MVTexture vtex = findMVTextureById(effect.src[0].eid);
                Actor actor = vtex.actor;
                // Text box dimensions come in template units and are scaled to canvas pixels
                // before anything is rendered or laid out.
                final int w = getScaledWidth(effect.info.textWidth), h = getScaledHeight(effect.info.textHeight);

                String image_file = null;

                if(effect.info.isImage()) {
                    final String image_id = effect.info.serverParam;
                    final String default_image = effect.info.picture;
                    final boolean round = effect.info.round;
                    // The client resolves serverParam to an image and is also given the picture as
                    // a default; a null result leaves image_file null, so the effect fails.
                    final String src_image = _Factory.getClient().getImage(image_id, default_image);
                    if(src_image != null) {
                        image_file = writer.writeImage(src_image, String.format("MVImage%d", effect.eid), w, h, round);
                    } else {
                        Log.e(TAG, "failed to resolve image: " + image_id + ", default: " + default_image);
                    }
                } else {
                    Text text = new Text();
                    text.textColor = fromRGBA(effect.info.textColor);
                    // The displayed text comes from the client for serverParam, with info.text
                    // supplied as the default.
                    text.text = _Factory.getClient().getParameter(effect.info.serverParam, effect.info.text);
                    text.textAlignment = effect.info.textAlign;
                    image_file = _Factory.writeTextLineImage(writer, String.format("MVText%d", effect.eid), text, null, w, h);

                }
                if(image_file == null) {
                } else {
                    // The rendered image is drawn as extra children on the source's group; the
                    // animation uses associated alpha, the scaled size, and a vertical flip.
                    ActorGroup src = blend(actor);
                    addAnimation(anim, src, new ImageTextureProvider(image_file),
                            MaterialBlendMode.ASSOCIATED_ALPHA, w, h, true);
                    retval = addActor(effect, src);
                }
            }
        }
        return retval;
    }

    /**
     * Shader sampler names by slot: slot 0 is "sTexture", and slot i otherwise is
     * "inputImageTexture" followed by i+1, so slot 1 gives "inputImageTexture2".
     */
    private static String makeTextureName(int ti) {
        return ti == 0 ? "sTexture" : ("inputImageTexture" + (ti + 1));
    }

    /**
     * Source textures take the first slots and the filter's own images follow them, each resolved
     * against the template URI.
     */
    private ShaderPass addShaderPass(TextureProvider[] src, MVFilter filter) {
        ShaderPass pass = new ShaderPass();


        for(int i = 0; i < src.length; ++i) {
            pass.addTexture(makeTextureName(i), src[i]);
        }

        if(filter.images != null) {
            for(int i = 0; i < filter.images.length; ++i) {
                String img = filter.images[i];
                // Skipping an empty image does not shift the later slots; with 2 sources and
                // images [a, "", c], a goes to slot 2 (inputImageTexture3) and c to slot 4
                // (inputImageTexture5).
                if(TextUtils.isEmpty(img)) {
                    Log.e(TAG, "filter src image is empty");
                    continue;
                }
                pass.addTexture(makeTextureName(src.length + i), resolve(img));
            }
        }

        pass.addDefinition("VERT_TRANSFORM", 1);
        pass.addVertexShader(resolveVertexShader(filter));
        // The template URI is passed on only when private shader resolution is enabled; otherwise
        // an unmapped filter falls back to the bundled Blit shader.
        pass.addFragmentShader(
                resolveFragmentShader(_ResolvePrivateShader ? _Template.getURI() : null, filter));

        return pass;
    }

    /**
     * Returns one texture provider per source effect, in the same order as effect_list, so source
     * i ends up in sampler slot i; each captured source also becomes a child of g so that it is
     * rendered inside g.
     */
    private TextureProvider[] capture(ActorGroup g, MVEffect[] effect_list) {
        TextureProvider[] src = new TextureProvider[effect_list.length];

        for(int i = 0; i < src.length; ++i) {
            MVTexture vtex = findMVTextureById(effect_list[i].eid);
            final ActorGroup src_actor = capture(vtex.actor);
            final ShaderLayer layer = src_actor.lastLayer();

            src[i] = new ActorTextureProvider(src_actor, layer);
            g.addChild(src_actor);
        }

        return src;
    }

    private boolean addFilter(MVEffect effect) {
        boolean retval = false;
         MVFilter filter = findMVFilterByName(effect.filterName);
        if(filter == null) {
            Log.e(TAG, "filter not found: " + effect.filterName);
        } else {
            final MVEffect[] src_effect_list = effect.src;
            // A filter needs at least one input; with none it logs and returns false, which stops
            // wrap.
            if(src_effect_list == null || src_effect_list.length == 0) {
                Log.e(TAG, "filter effect without any input: " + effect.eid);
            } else {
                ActorGroup g = new ActorGroup();
                g.setSize(_CanvasWidth, _CanvasHeight);

                TextureProvider[] src_list = capture(g, src_effect_list);

                ShaderPass pass = addShaderPass(src_list, filter);

                g.addPass(pass);

                retval = addActor(effect, g);
            }
        }

        return retval;
    }

    /**
     * Needs exactly two sources and returns false otherwise. When the second source is a
     * VideoView, it is drawn over the base with ADD blending as a child actor; any other actor
     * goes through addFilter, where "AddColorColor" maps to BlendAdd.fsh.
     */
    private boolean addBlendAdd(MVEffect eff) {
        boolean retval = false;
        MVEffect[] src = eff.src;
        if(src.length == 2) {
            MVTexture base_tex = findMVTextureById(src[0].eid);
            MVTexture add_tex = findMVTextureById(src[1].eid);

            final Actor add_actor = add_tex.actor;
            if(!(add_actor instanceof VideoView)) {
                retval = addFilter(eff);
            } else {
                VideoView add_src = (VideoView)add_actor;

                final ActorGroup base_src = blend(base_tex.actor);
                // This mutates the VideoView already stored under the second source's eid, so that
                // entry now also carries ADD blending.
                add_src.blendMode = MaterialBlendMode.ADD;
                base_src.addChild(add_src);

                retval = addActor(eff, base_src);
            }
        }
        return retval;
    }

    /**
     * Reuses the actor itself when it is a group with no layers or passes, because children
     * appended to it then render directly; otherwise it wraps the actor in a new canvas-sized
     * group. In the reuse case, the earlier effect's pooled actor gains the added children too.
     */
    private ActorGroup blend(Actor actor) {
        ActorGroup blend;
        if(actor instanceof ActorGroup
                && !((ActorGroup)actor).hasLayer()
                && !((ActorGroup)actor).hasPass()) {
            blend = (ActorGroup)actor;
        } else {
            blend = new ActorGroup();
            blend.setSize(_CanvasWidth, _CanvasHeight);
            blend.addChild(actor);
        }
        return blend;
    }

    /**
     * Performs a linear search that returns the first entry for the eid, so on duplicate ids the
     * earliest one wins; it returns null when the eid has not been added yet.
     */
    private MVTexture findMVTextureById(final int eid) {
        for(MVTexture tex : texturepool) {
            if(tex.eid == eid) {
                return tex;
            }
        }
        return null;
    }

    private MVAnimation findMVAnimationByName(String name) {
        ArrayList<MVAnimation> animations = _Template.animations;
        for(int i = 0; i < animations.size(); ++i) {
            if(animations.get(i).name.equals(name)) {
                return animations.get(i);
            }
        }
        return null;
    }

    private MVFreeze findMVFreezeByName(String name) {
        ArrayList<MVFreeze> freeze = _Template.freeze;
        for(int i = 0; i < freeze.size(); ++i) {
            if(freeze.get(i).name.equals(name)) {
                return freeze.get(i);
            }
        }
        return null;
    }

    private MVFilter findMVFilterByName(String name)
    {
        ArrayList<MVFilter> filters = _Template.filters;
        for(MVFilter filter : filters) {
            if(filter.name.equals(name)) { return filter; }
        }
        return null;
    }

    /**
     * Non-group actors are wrapped first, because only an ActorGroup can capture; a group passed
     * in is captured in place, so the pooled actor itself changes.
     */
    private ActorGroup capture(Actor actor) {
        ActorGroup src;
        if(actor instanceof ActorGroup) {
            src = (ActorGroup) actor;
        } else {
            src = new ActorGroup();
            src.setSize(_CanvasWidth, _CanvasHeight);
            src.addChild(actor);
        }
        // Asks the group to capture its output into a canvas-sized layer, which callers then get
        // from lastLayer().
        src.capture(_CanvasWidth, _CanvasHeight);
        return src;
    }

    /**
     * Resolves a relative path against the template's URI, so assets sit next to the template
     * file.
     */
    private String resolve(String href) {
        return URIUtils.resolve(_Template.getURI(), href).toString();
    }

    /**
     * This is the plain animation path: template-space size, no explicit blend mode, and no flip.
     */
    private void addAnimation(MVAnimation anim, ActorGroup tgt, TextureProvider tex) {
        addAnimation(anim, tgt, tex, null, _Template.width, _Template.height, false);
    }

    /**
     * Adds each track as a separate child group of tgt, in the order getTrackList returns them,
     * all drawing the same texture.
     */
    private void addAnimation(MVAnimation anim, ActorGroup tgt, TextureProvider tex, MaterialBlendMode blend_mode, int w, int h, boolean vflip) {
        for(String name : anim.getTrackList()) {
            MVAnimation.Track track = anim.getTrack(name);
            addAnimationTrack(track, tgt, tex, blend_mode, w, h, vflip);
        }
    }

    public static final String SHADER_BASE_URL = "assets://Qupai/GLESv2/Shader/";

    /**
     * Captures the name minus any trailing digits, so "LookColor2" yields "LookColor" and numbered
     * variants share one shader.
     */
    private static final Pattern FILTER_NAME_PAT = Pattern.compile("([a-zA-Z0-9]*[a-zA-Z])[0-9]*");
    private static final HashMap<String, String> FRAGMENT_SHADER_MAP = new HashMap<String, String>();
    private static final HashMap<String, String> VERTEX_SHADER_MAP = new HashMap<String, String>();

    static {
        FRAGMENT_SHADER_MAP.put("QingXin", "LUT3D64x64.fsh");
        FRAGMENT_SHADER_MAP.put("WenYi", "TexCoordMappedLUT1D.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorAlpha", "StraightAlphaMerge.fsh");
        FRAGMENT_SHADER_MAP.put("AddColorColor", "BlendAdd.fsh");
        FRAGMENT_SHADER_MAP.put("LookColor", "LUT1D.fsh");
        FRAGMENT_SHADER_MAP.put("Overlay", "BlendOverlay.fsh");
        FRAGMENT_SHADER_MAP.put("Screen", "BlendScreen.fsh");
        FRAGMENT_SHADER_MAP.put("ColorMinusAlphaColor", "BlendMergePremultipliedAlpha.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorColorAlpha", "BlendMergeStraightAlpha.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorGaussianCircle", "MixColorGaussianCircle.fsh");
        FRAGMENT_SHADER_MAP.put("BlackWhite", "Grayscale.fsh");
        FRAGMENT_SHADER_MAP.put("FilterAndMask", "StepColorGray.fsh");

        VERTEX_SHADER_MAP.put("MixColorGaussianCircle", "MixColorGaussianCircle.vsh");
    }

    private static String getCanonicalFilterName(MVFilter eff) {
        final Matcher m = FILTER_NAME_PAT.matcher(eff.name);
        if(!m.matches()) {
            Log.e(TAG, "invalid filter name: " + eff.name);
        }
        return m.group(1);
    }

    /**
     * Looks up a bundled shader for the canonical name. When none is mapped, it loads "<name>.fsh"
     * next to the template if base_uri is given, or Blit.fsh otherwise.
     */
    private static String resolveFragmentShader(URI base_uri, MVFilter eff) {
        final String pat = getCanonicalFilterName(eff);
        String             file = FRAGMENT_SHADER_MAP.get(pat);
        String             retval = (file == null) ? null : (SHADER_BASE_URL + file);

        if(retval == null) {
            Log.e(TAG, "fragment shader mapping not found: " + eff.name + " -> " + pat);
            retval = base_uri != null ?
                     base_uri.resolve(pat + ".fsh").toString() :
                     "assets://Qupai/GLESv2/Shader/" + "Blit.fsh";
        }
        return retval;
    }

    /**
     * Unlike fragment shaders, the result is a bare file name with no base URL; every filter
     * except MixColorGaussianCircle gets Blit.vsh.
     */
    private static String resolveVertexShader(MVFilter eff) {
        final String pat = getCanonicalFilterName(eff);
        String             retval = VERTEX_SHADER_MAP.get(pat);

        if(retval == null) {
            Log.e(TAG, "vertex shader not found: " + eff.name + " -> " + pat);
        }
        if(retval == null) {
            retval = "Blit.vsh";
        }
        return retval;
    }

    /**
     * Builds one group that shows the texture only between the track's in and out points, drawn
     * with the track's geometry.
     */
    private void addAnimationTrack(MVAnimation.Track track, ActorGroup tgt, TextureProvider tex, MaterialBlendMode blend_mode, int w, int h, boolean vflip) {
        ActorGroup track_g = new ActorGroup();
        track_g.inPoint = track.inPoint;
        track_g.outPoint = track.outPoint;
        track_g.setSize(w, h);
        // A track filter adds a first pass whose output is captured; tex is then replaced by that
        // capture, so the blit pass below draws the filtered image instead of the raw input.
        if(track.filter != null) {
            MVFilter filter = findMVFilterByName(track.filter);
            if(filter == null) {
                Log.e(TAG, "filter not found: " + track.filter);
            } else {
                ShaderPass pass = addShaderPass(new TextureProvider[] { tex }, filter);
                track_g.addPass(pass);
                final ShaderLayer layer = track_g.capture(w, h);
                tex = new ActorTextureProvider(track_g, layer);
            }
        }
        final ShaderPass pass = track_g.addPass();
        if(track.translucent) {
            pass.addDefinition("TRANSLUCENT", 1);
            // Translucent tracks default to unassociated alpha, but a blend mode passed in, such
            // as the text path's associated alpha, is kept; opaque tracks use the given mode as
            // is, which may be null.
            if(blend_mode == null) { blend_mode = MaterialBlendMode.UNASSOCIATED_ALPHA; }
        }
        pass.addVertexShader("AnimatedBlit.vsh");
        pass.addFragmentShader("Blit.fsh");
        pass.addTexture(makeTextureName(0), tex);
        // Geometry is computed for this call's w and h, with vflip set to true by the text path.
        pass.geometry = track.getGeometry(w, h, vflip);
        pass.blendMode = blend_mode;

        tgt.addChild(track_g);
    }
}

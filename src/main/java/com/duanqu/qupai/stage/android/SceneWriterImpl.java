/*
 * Renders text and images into PNG files and serializes scenes to JSON, all inside the directory
 * given at construction. writeText and writeTextLine set up a reused drawable from a Text and
 * TypefaceConfig and lay it out. They then derive a stroke width from the laid-out text size,
 * rasterize the drawable through getImageAligned onto one shared Canvas, and save the result with
 * writeBitmap. writeImage decodes a source resolved by the factory, fits it to w×h, optionally as
 * a circle, and saves it through BitmapUtil. The writeScene overloads chain from name to File to
 * stream and serialize with the Jackson ObjectMapper.
 */
package com.duanqu.qupai.stage.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.duanqu.qupai.android.graphics.TypefaceCache;
import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.SceneWriter;
import com.duanqu.qupai.stage.TypefaceConfig;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.utils.BitmapUtil;
import com.duanqu.qupai.utils.MathUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// text rasterizer from strings
public class SceneWriterImpl implements SceneWriter {
	private static final String TAG = "Rasterizer";

	/**
	 * Supplies the Android context used for typeface loading and resolves source URIs into input
	 * streams for writeImage.
	 */
	private final SceneFactoryClientImpl _Factory;
	/**
	 * Directory that receives every PNG and the scene.json file.
	 */
	private final File                   _Dir;
	private final ObjectMapper           _Mapper;

	public SceneWriterImpl(SceneFactoryClientImpl factory,
                           final ObjectMapper mapper, final File dir) {
		_Dir = dir;
		_Factory = factory;
		_Mapper  = mapper;
	}

	/**
	 * One Canvas serves every rasterize call and is pointed at each new bitmap in turn, so calls
	 * share this state.
	 */
	private final Canvas _Canvas = new Canvas();
	public Bitmap rasterize(Drawable drawable, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		_Canvas.setBitmap(bitmap);

		drawable.setBounds(0, 0, w, h);
		// Saving and restoring around draw keeps any matrix or clip changes made by the drawable
		// from carrying into the next use of the shared Canvas.
		final int save_count = _Canvas.save();
		drawable.draw(_Canvas);
		_Canvas.restoreToCount(save_count);

		return bitmap;
	}

    private static float getStrokeWidth(float value) {
        // Grows the stroke with text size above 42 and never goes below 2, e.g. a size of 90 gives
        // (90-42)/6 = 8, while 48 gives 1 and is raised to 2.
        return Math.max(2, (value - 42) / 6);
    }

	/**
	 * Reused across writeText calls, so each call must reset every property it depends on before
	 * layout.
	 */
	private final TextBoxDrawable _TextBox = new TextBoxDrawable();

	@Override
	public String writeText(String name, Text text, TypefaceConfig conf, int w, int h) {
        final Typeface tf = TypefaceCache.load(_Factory.getContext(), conf.name);

		_TextBox.setText(text.text);
        _TextBox.setSize(w, h);

        _TextBox.setTypeface(tf);
        _TextBox.setFillColor(text.textColor);
        _TextBox.setAlignment(text.getTextAlignment());
        _TextBox.setStrokeColor(text.textStrokeColor);
        _TextBox.setStrokeJoin(Paint.Join.ROUND);
        _TextBox.setFakeBoldText(conf.fakeBold);

        _TextBox.layout();

        // Set after layout() because the width is computed from getTextSize() as it stands once
        // layout has run.
        _TextBox.setStrokeWidth(getStrokeWidth(_TextBox.getTextSize()));

		final Bitmap image = getImageAligned(_TextBox, w, h);
		final String out = writeBitmap(name, image);

		// The bitmap is already encoded to disk, so it is recycled here to free its pixels before
		// returning the path or null.
		image.recycle();

		return out;
	}


    /**
     * Reused across writeTextLine calls in the same way as _TextBox.
     */
    private final TextLineDrawable _TextLine = new TextLineDrawable();

    @Override
    public String writeTextLine(String name, Text text, TypefaceConfig conf, int w, int h) {
        final Typeface tf = TypefaceCache.load(_Factory.getContext(), conf.name);

        _TextLine.setText(text.text);
        _TextLine.setSize(w, h);
        _TextLine.setTypeface(tf);
        _TextLine.setFillColor(text.textColor);
        _TextLine.setAlignment(text.getTextAlignment());
        _TextLine.setStrokeJoin(Paint.Join.ROUND);
        _TextLine.setFakeBoldText(conf.fakeBold);
        _TextLine.layout();

        _TextLine.setStrokeWidth(getStrokeWidth(_TextLine.getTextSize()));

        final Bitmap image = getImageAligned(_TextLine, w, h);
        final String out = writeBitmap(name, image);

        image.recycle();

        return out;
    }

	private String writeBitmap(String name, final Bitmap image) {
        // Output is <name>.png in _Dir, overwriting any earlier file with the same name.
        final File   file   = new File(_Dir, String.format("%s.png", name));
		final FileOutputStream fout;

		try {
			fout = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "error writing file", e);
			return null;
		}

		// PNG is lossless, so the quality argument 0 has no effect on the result.
		final boolean succ = image.compress(Bitmap.CompressFormat.PNG, 0, fout);

		try {
			fout.close();
		} catch (IOException ignore) {}

		// Returns null if the file could not be opened or compression failed; a failure while
		// closing is ignored.
		return succ ? file.getAbsolutePath() : null;
	}

	/**
	 * @param w width specified in pixels
	 * @param h height specified in pixels
	 */
	private Bitmap getImageAligned(Drawable drawable, int w, int h) {
		// The height is scaled by the same ratio as the width to keep the aspect ratio, e.g. if
		// align2 turned w=300 into 320, scale is 320/300 ≈ 1.067 and h=150 becomes 160.
		final int   aligned_w  = MathUtil.align2(w, 16);
		final float scale      = aligned_w / (float)w;
		final int   aligned_h  = Math.round(h * scale);
		final Bitmap image     = rasterize(drawable, aligned_w, aligned_h);
		return image;
	}

	@Override
	public String writeImage(String src, String name, int w, int h, boolean round) {
		String output_file;
		// A null stream means the source could not be resolved, and the method then returns null.
		final InputStream istream = _Factory.resolveURI(src);
		if (null == istream) {
			output_file = null;
		} else {
			Bitmap bitmap = BitmapFactory.decodeStream(istream);
            try {
                istream.close();
            } catch (IOException e) {
            }

            // decodeStream yields null for undecodable data; the method returns null before
            // allocating the output bitmap.
            if (bitmap == null) {
                return null;
            }

            Bitmap scaled_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(scaled_bitmap);
            Paint p = new Paint();
            // fit image into the specified width and height.
            p.setFilterBitmap(true);
            p.setAntiAlias(true);
            if (round) {
                BitmapShader s = new BitmapShader(bitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                Matrix m = new Matrix();
                // Scales the shader so the whole source stretches to w×h, matching the non-round
                // path.
                m.setScale(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
                s.setLocalMatrix(m);

                p.setShader(s);
                // Centred circle of radius w/2, e.g. w=h=128 gives centre (64,64) and radius 64;
                // pixels outside it stay transparent.
                c.drawCircle(w / 2.0f, h / 2.0f, w / 2.0f, p);
            } else {
                // A null source rect draws the whole image, stretched into w×h without keeping its
                // aspect ratio.
                c.drawBitmap(bitmap, null, new Rect(0, 0, w, h), p);
            }

            bitmap.recycle();

            output_file = _Dir.getAbsolutePath() + "/" + name + ".png";
            boolean succ = BitmapUtil.writeBitmap(output_file, scaled_bitmap,
                    Bitmap.CompressFormat.PNG, 0);

            scaled_bitmap.recycle();

            if (!succ) {
                output_file = null;
            }
        }

		return output_file;
	}


	public boolean writeScene(OutputStream out, Scene scene) {
		boolean succ;
		try {
			// Serializes the scene as JSON through the Jackson ObjectMapper; any IOException,
			// including Jackson's processing errors, is logged and reported as false.
			_Mapper.writeValue(out, scene);
			succ = true;
		} catch (IOException e) {
			Log.e(TAG, "writeScene", e);
			succ = false;
		}
		return succ;
	}

	public boolean writeScene(File file, Scene scene) {
		boolean succ;
		try {
			succ = writeScene(new FileOutputStream(file), scene);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "scene write failure", e);
			succ = false;
		}
		return succ;
	}

	@Override
	public File writeScene(String name, Scene scene) {
		// The name argument is not used: the file is always scene.json in _Dir, so each call
		// replaces the last scene written.
		File file = new File(_Dir, "scene.json");
		if (!writeScene(file, scene)) {
			file = null;
		}
		return file;
	}
}

/*
 * Contract for writing named outputs: two text methods and an image method each return a String,
 * and writeScene returns a File for a Scene.
 */
package com.duanqu.qupai.stage;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.scene.Scene;

import java.io.File;

public interface SceneWriter {
    public String writeTextLine(String name, Text text, TypefaceConfig conf,
			int w, int h);
	public String writeImage(String src, String name, int w, int h, boolean round);
	public String writeText(String name, Text text, TypefaceConfig conf,
                            int w, int h);
	public File writeScene(String name, Scene scene);
}

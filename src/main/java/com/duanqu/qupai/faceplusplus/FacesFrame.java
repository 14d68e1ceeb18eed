/*
 * Holds one detected frame: its clip-local timestamp, frame size and faces; Jackson leaves out
 * facesleaf when it is null.
 */
package com.duanqu.qupai.faceplusplus;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

public class FacesFrame {

	public FacesFrame(){}
	
	public long timestamp;
	public int width;
	public int height;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public ArrayList<Face> facesleaf = new ArrayList<Face>();
	
	/**
	 * Linear search returning the first face with a matching id, or null; GetGeometry looks up id
	 * 0.
	 */
	public Face findFaceById(int id){
		for(int i=0;i<facesleaf.size();++i){
			if(facesleaf.get(i).id == id){
				return facesleaf.get(i);
			}
		}
		return null;
	}
	
}

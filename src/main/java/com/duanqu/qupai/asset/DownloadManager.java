/*
 * Base class for asset downloads, with status codes, callback interfaces and overridable
 * operations. Each operation here is a default: the void methods do nothing, isStopped returns
 * true, isCategoryDownloading returns false and getDownloadCategoryIds returns null. A subclass
 * overrides them to start real downloads of paster categories or single resource items. It reports
 * back through the listener interfaces, and progress and completion listeners are registered under
 * an item id.
 */
package com.duanqu.qupai.asset;

import android.content.Context;
import android.view.View;

import com.duanqu.qupai.bean.DIYOverlaySpecies;
import com.duanqu.qupai.bean.ResourceItem;

import java.util.List;
import java.util.Set;

/**
 * <p/>
 * 下载管理器
 *
 */
public abstract class DownloadManager {

    /**
     * 未下载
     */
    public static final int DOWNLOAD_NOT = 0;
    /**
     * 下载完成
     */
    public static final int DOWNLOAD_COMPLETED = 1;
    /**
     * 正在下载
     */
    public static final int DOWNLOAD_RUNNING = 2;
    /**
     * 下载未完成，没有全部下载
     */
    public static final int DOWNLOAD_UNCOMPLETED = 3;
    
    /**
     * 下载进度监听器
     */
    public static interface ProgressListener {
    	
        /**
         * progress is reported against max, so a caller can compute a fraction such as 30 of 120,
         * which is a quarter done.
         */
        public void onProgressUpdate(int progress, int max);
    }
    
    public static interface OnItemDownloadCompleted {
    	
    	/**
    	 * Reports progress and whether the item finished for one ResourceItem, for listeners
    	 * registered with registItemCompletedListener.
    	 */
    	public void onItemDownloadCompleted(ResourceItem item,int progress,boolean completed);
    }
    
    public static interface DownloadListener {
    	
    	
    	public void onDownloadCompleted(DIYOverlaySpecies spec,boolean completed);
    	
    	public void onDownloadFailed(DIYOverlaySpecies spec);
    }
    
    
    public static interface DownloadCategoryListener {
    	
    	public void onDownloadStart(DIYOverlaySpecies spec);
    	
    	public void onDownloadCompleted(DIYOverlaySpecies spec,boolean completed);
    	
    	public void onDownloadFailed(DIYOverlaySpecies spec);
    }
    
    public static interface ResourceDoenloadListener {
    	
    	public void onDownloadStart(ResourceItem item);
    	
    	public void onDownloadCompleted(ResourceItem item);
    	
    	public void onDownloadFailed(ResourceItem item);
    }
    
    
    /**
     * Default reports stopped, so a caller sees no download running unless a subclass overrides
     * this.
     */
    public boolean isStopped() {
    	
    	return true;
    	
    }
    
    public void setListener(DownloadCategoryListener downloadListener) {}
    
    /**
     * Callers of the base class get null here, not an empty set, and must handle that.
     */
    public Set<Integer> getDownloadCategoryIds(){
		
		return null;
    	
    }
    
    public boolean isCategoryDownloading(int categoryId) {
    	
    	return false;
    	
    }
    
    public void unRegistProgressListener(int categoryid) {}
    
    public void unRegistItemCompletedListener(int id) {}

    public void registProgressListener(int itemId,ProgressListener progressListener) {}
    
    public void registItemCompletedListener(int itemId,OnItemDownloadCompleted completed) {}
    
    /**
     * Category download takes the items to fetch, the species they belong to and the root
     * directory where resources are stored.
     */
    public void downloadPasterCategory(List<ResourceItem> list,DIYOverlaySpecies oveylayspec,Context context, String resRootDir) {}
    
    public void downloadResourcesItem(Context context,ResourceItem item,View convertView,String resRootDir, ResourceDoenloadListener listener, ProgressListener progressListener) {}
    
	
}

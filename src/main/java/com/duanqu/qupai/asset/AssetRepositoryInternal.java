/*
 * Adds to AssetRepository the extra asset operations used inside the library. These cover paster
 * category downloads, lookups of local paster info by item id, DIY overlay categories and their
 * assets, and updates to resource items and pasters. It is abstract only, and subclasses supply
 * every behaviour.
 */
package com.duanqu.qupai.asset;

import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.DIYOverlaySpecies;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.editor.PasterLocalInfo;

import java.util.List;

public abstract class AssetRepositoryInternal extends AssetRepository {
	
	/**
	 * Returns the DownloadManager that is used for paster category downloads.
	 */
	public abstract DownloadManager getPasterCategoryDownload();
	
	public abstract void updateResourceItem(ResourceItem item);
	
	public abstract PasterLocalInfo getLocalInfo(long itemId);
	
	public abstract  List<? extends AssetInfo> getDIYOverlayListByCategory(int categoryId);
	
	public abstract List<DIYOverlayCategory> getDIYOverlayCategoryList();
	
	public abstract void updatePaster(DIYOverlaySpecies mAssetInfo);
	
	public  abstract boolean addAsset(AssetInfo info);
	
	public abstract void updateDIYCategoryRecommendNews(int categoryId);

}

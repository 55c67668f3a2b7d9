package com.tf.cvcalc.doc;

import com.tf.drawing.ImageContainer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of images keyed by id, with a use count per image.
 *
 */
public class ImageTable implements ImageContainer {

	/**
	 * Images keyed by id.
	 */
	private Hashtable images;
	
	private Hashtable useCounts;
	
	/** Constructor of the ImageTable. */
	public ImageTable() {
		
		images = new Hashtable();
		useCounts = new Hashtable();
	}

	/**
	 * Stores an image under the given id and counts one use of it.
	 */
	public void addImage(int id, int imageType, byte[] data) {
		
		com.tf.common.imageutil.ImageData image = null;
		
		if (data == null) {
			return;
		}
		
		try {
			// data of these types may arrive zlib-compressed
			if ((imageType == 10 || imageType == 2) && data[0] == 0x78)
				data = com.tf.common.util.CompressUtil.decompress(data);
			
			image = new com.tf.common.imageutil.ImageData(data, imageType);	
			images.put(new Integer(id), image);	
			incrementUseCount(id);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Returns the id of an equal stored image, or stores the image under a new id.
	 */
	public int findOrAddImage(com.tf.common.imageutil.ImageData image) {
		
		// find same image
		boolean sameImageFound = false;
		
        int idx = -1;
		if (image == null) return idx;
		
		Enumeration ids = images.keys();
		while (ids.hasMoreElements()) {
		    
		    Object elem = ids.nextElement();
			Object oneImage = images.get(elem);
			if (oneImage == null || (!(oneImage instanceof com.tf.common.imageutil.ImageData))) {
				continue;
			}
			
			sameImageFound = ((com.tf.common.imageutil.ImageData)oneImage).isSameImage(image);
			if (sameImageFound) {
			    idx = ((Integer) elem).intValue();
				break;
			}
		}

		if (sameImageFound) {
			incrementUseCount(idx);
			return idx;
		} else {
			//there is no same image. so we make a new id.
			int newIdx = nextFreeIndex();
			addImage(newIdx, image.getImageType(), image.getData());
			return newIdx;
		}
	}
	
	private int nextFreeIndex() {
	    int rval = imageCount() + 1;
	    while (null != getImage(rval)) ++rval;
	    return rval;
	}
	
	public com.tf.common.imageutil.ImageData getImage(int id) {
		
		return (com.tf.common.imageutil.ImageData)images.get(new Integer(id));
	}
    
    public void removeImage(final int id) {
        images.remove(new Integer(id));
        useCounts.remove(new Integer(id));
    }
	
	public int imageCount() {
		
		return images.size();
	}
	
	/** Get the number of times an image is used. */
	public int getUseCount(int imageId) {
	
		if (imageId < 0) { return 0; }
		if (useCounts.containsKey(imageId))
			return ((Integer)useCounts.get(imageId)).intValue();
		else return 0;
	}

	/** Increment the image's use count by one. */
	public void incrementUseCount(int imageId) {
	
		if (imageId < 0) { return; }
		if (useCounts.containsKey(imageId)) {
			int newCount = ((Integer)useCounts.get(imageId)).intValue()+1;
			useCounts.put(imageId, newCount);
		} else {
			useCounts.put(imageId, 1);
		}
	}

}

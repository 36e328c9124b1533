package com.brivevio.tvlink.ui;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

//  image caching for unified list
class UnifiedListCache {

    //  hash cache
    private final Map<String, Bitmap> cache=Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10,1.5f,true));

    //  file directory
    private File fileCacheDir;

    //  size limit
    private long size = 0;//current allocated size
    /**
     * The 1,000,000-byte cap applies only without a cache directory. Otherwise the cap is a
     * quarter of max heap, e.g. 256 MB heap gives 64 MB.
     */
    private long limit = 1000000;//max memory in bytes

    //    construct for cache
    public UnifiedListCache(File cacheDir){

        this.fileCacheDir = cacheDir;
        if (fileCacheDir != null) {
            //use 25% of available heap size
            limit = Runtime.getRuntime().maxMemory() / 4;

            //  generate file cache directories
            if (!this.fileCacheDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                this.fileCacheDir.mkdirs();
            }
            // From here on, getFile and fileClear work only inside the "img" subfolder. mkdirs
            // results are ignored, so a failed create shows up later as failed file writes.
            File file = new File(cacheDir, "img");
            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.mkdirs();
            }
            this.fileCacheDir = file;
        }
    }

    //  retrieve image from cache
    public Bitmap getImage(String id){
        try{
            // get, not containsKey, marks the entry as recently used in the access-ordered map.
            if (cache.containsKey(id))
                return cache.get(id);
        }catch(Throwable e){
            return null;
        }
        return null;
    }

    //  add image to cache
    public void putImage(String id, Bitmap bitmap){
        try{
            // When an id is replaced, the old bitmap's bytes are subtracted first, so size counts
            // only what is held.
            if (cache.containsKey(id))
                size -= getSizeInBytes(cache.get(id));
            cache.put(id, bitmap);
            size += getSizeInBytes(bitmap);
            checkSize();
        }catch(Throwable e){
        }
    }

    //  trim the cache down to its limit
    private void checkSize() {
        // Evicts from the least recently used entry until size is within limit. A bitmap bigger
        // than the limit evicts everything, itself included.
        if (size > limit){
            Iterator<Map.Entry<String, Bitmap>> iterator=cache.entrySet().iterator();//least recently accessed item will be the first one iterated
            while(iterator.hasNext()){
                Map.Entry<String, Bitmap> entry=iterator.next();
                size -= getSizeInBytes(entry.getValue());
                iterator.remove();
                if (size <= limit)
                    break;
            }
        }
    }

    //  clear the memory cache
    public void memoryClear() {
        try{
            cache.clear();
            size = 0;
        } catch(Throwable e){
        }
    }

    //  gets size of bitmap
    private long getSizeInBytes(Bitmap bitmap) {
        // Example: 400 row bytes × 100 rows = 40,000 bytes. A null bitmap counts as 0.
        return (bitmap == null)?0:bitmap.getRowBytes() * bitmap.getHeight();
    }

    //  returns the file associated with the id
    public File getFile(String id){

        //  verify file cache directory is not null and id is not null
        if (fileCacheDir != null && id != null)
        {
            //  images are identified by the hashcode of their id
            return new File(fileCacheDir, String.valueOf(id.hashCode()));
        }

        // Null when constructed without a directory or given a null id. Ids with equal hash codes
        // share one file.
        return null;
    }

    //  clears the file cache
    public void fileClear(){

        //  verify cache folder is not null
        if (fileCacheDir != null){

            //  generate array of files
            File[] files = fileCacheDir.listFiles();

            //  verify files are not null
            if (files != null){

                //  remove all files from the cache directory
                for(File f:files)
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
            }
        }
    }
}

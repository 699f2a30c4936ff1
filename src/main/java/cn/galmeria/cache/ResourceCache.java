/*
 * Loads images from app resources, local files and HTTP URLs as downsampled Drawables, and keeps
 * them in one process-wide LruCache whose size is counted in kilobytes. Resource IDs (as decimal
 * strings), URLs and file paths all share that cache as keys. A URL is fetched on a background
 * queue and re-encoded as a JPEG of about 50 KB or less. It is saved in a file named by the MD5
 * hex of the URL, then loaded through that path and cached under both the path and the URL.
 * initResourceCache must run first, since it sets the Resources and the download directory that
 * the loaders use.
 */
package cn.galmeria.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import cn.galmeria.antilost.R;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.UIApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceCache {

    /**
     * Built once in the static initializer; entries are weighed by sizeOf, so its capacity is in
     * kilobytes.
     */
    private static LruCache<String, Drawable> cache = null;
    private static String imageRootPath = null;
    private static Resources resources = null;
    private static final int MAX_IMAGE_HEIGHT = 500;
    private static final int MAX_IMAGE_WIDTH = 500;
    /**
     * 50 KB, the byte length that re-encoded JPEG files are squeezed toward.
     */
    private static final long MAX_IMAGE_LENGTH = 50L*1024;
    /**
     * Kept as a static reference, so it stays reachable even after the LRU evicts its entry;
     * filled on the first getBlurBackground call.
     */
    private static Drawable blurDrawable = null;
    
    /**
     * Sets the directory for downloaded image files and the Resources used to decode and wrap
     * bitmaps; call before any load.
     */
    public static void initResourceCache(String cacheRootPath) {
    	ResourceCache.imageRootPath = cacheRootPath;
    	resources  = UIApplication.getMainResources();
    }
    
    
    /**
     * Drops every cached drawable; blurDrawable keeps its own reference and is not reset.
     */
    public static void clear() {
    	cache.evictAll();
    }
    
	public static Drawable getBlurBackground() {
		if (blurDrawable == null)
			blurDrawable = ResourceCache.getDrawableByResource(R.drawable.background_image); 
		return blurDrawable;
	}
	
    static {
		Runtime rt = Runtime.getRuntime();
		int maxKb = (int) (rt.maxMemory() / 1024);
		LogWarpper.log("最大可使用内存：" + maxKb / 1024 + "M");
		// One eighth of the heap limit, capped at 10 MB: a 64 MB heap gives 65536/8 = 8192 KB; a
		// 128 MB heap gives 16384, capped to 10240 KB.
		int cacheSize = maxKb / 8;
		if (cacheSize > 10 * 1024) {
			cacheSize = 10 * 1024;
		}
		LogWarpper.log("图片缓存使用内存：" + cacheSize / 1024 + "M");
    	
		cache = new LruCache<String, Drawable>(cacheSize) {
			// Weight in KB assuming 4 bytes per pixel: w*h*4/1024 = w*h/256, so a 500x500 drawable
			// counts as 976. This must stay in the same unit as cacheSize.
			@Override
			protected int sizeOf(String key, Drawable value) {
				//单位Kb
				return (value.getIntrinsicHeight() * value.getIntrinsicWidth()) / 256;
			}
		};

		
	}
    
    //获取资源图片
    public static  Drawable  getDrawableByResource(int resourceId) {
    	// Defaults to a 100x100 target. The entry is cached under the resource ID alone, so a
    	// later call with another size gets whichever copy was loaded first.
    	return getDrawableByResource(resourceId, 100, 100);
    }
    
    public static  Drawable  getDrawableByResource(int resourceId, int reqWidth, int reqHeight) {
    	Drawable drawable = getBitmapFromCache(resourceId);
    	if (drawable != null)
    		return drawable;
    	
    	// Bounds-only decode to read the resource's pixel size without allocating a bitmap.
    	BitmapFactory.Options options = getInfo(resources, resourceId);
    	int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);    	
    	// No downsampling is needed, so the framework's own drawable loading is used and that
    	// drawable is what gets cached.
    	if (inSampleSize == 1){    		
    		drawable = resources.getDrawable(resourceId);
    		setBitmapToCache(resourceId, drawable);
    		return drawable;
    	}

    	// Re-decodes for real at the chosen power-of-two reduction, reusing the options that
    	// already hold the bounds.
    	options.inSampleSize = inSampleSize;    
    	options.inJustDecodeBounds = false;    	
    	Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
    	drawable = new BitmapDrawable(resources, bitmap);
      	setBitmapToCache(resourceId, drawable);    
    	return drawable;
    }  
    
    /**
     * On a cache hit, the callback runs right away on the calling thread. Otherwise the file work
     * runs on ThreadDispatch's CONCURRENT_BACKGROUND_QUEUE, and the callback is posted to its
     * MAIN_QUEUE.
     */
    public static void getDrawableByUrl(final String url, final ResouceCacheCallback callback){
    	Drawable drawable = getBitmapFromCache(url);
    	if (drawable != null){
    		callback.finish(drawable);
    		return;
    	}
    	
    	ThreadDispatch.async(ThreadDispatch.CONCURRENT_BACKGROUND_QUEUE, new Runnable() {			
			@Override
			public void run() {
				// The same URL always maps to the same file, so a file left by an earlier download
				// skips the network.
				final String filePath = getImageFilePath(url);
				if (!isExistImage(filePath)){
					// download only logs on any exception, so the file read below may find nothing
					// to decode.
					download(url, filePath);	
				}
				final Drawable drawable = getDrawableByFile(filePath);
				// Cached under the URL here, and also under the file path inside
				// getDrawableByFile; a failed download is not cached, so it is tried again.
				if (drawable != null && ((BitmapDrawable) drawable).getBitmap() != null)
					setBitmapToCache(url, drawable);
				// The callback receives the drawable as built, whose bitmap can be null after a
				// failed download.
				ThreadDispatch.async(ThreadDispatch.MAIN_QUEUE, new Runnable() {							
					@Override
					public void run() {
						callback.finish(drawable);
					}
				});
				
			}
    	});
 
    }
    
    /**
     * Disconnects this URL's download if it is still registered; the background task still runs on
     * and posts its callback.
     */
    public static void cancelGetDrawableByUrl(String url){    	
    	cancelDownload(url);	
    }
    
    
    /**
     * Uses the 500x500 bound as both the request and the maximum.
     */
    public static Drawable getDrawableByFile(String filePath) {
		return getDrawableByFile(filePath, MAX_IMAGE_HEIGHT, MAX_IMAGE_WIDTH);    	    	
    }  
    
    public static Drawable getDrawableByFile(String filePath, int width, int height) {
		// Only directories (size -1) stop here.
		if (getFileSize(filePath) < 0)
			return null;
		
    	// Checked after the size test, so a directory path never reaches the cache.
    	Drawable drawable = getBitmapFromCache(filePath);
    	if (drawable != null)
    		return drawable;
    	
    	BitmapFactory.Options options = getInfo(filePath);       
        int inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath,  options);
        drawable = new BitmapDrawable(resources, bitmap);
        // A file that could not be decoded (or is missing) is not cached.
        if (bitmap != null)
            setBitmapToCache(filePath, drawable);
    	return drawable;
    }   
    
    
    // 获取头像
    public static Drawable getHeadDrawableByFile(String filePath) {
    	return getDrawableByFile(filePath, 100, 100);
    }
    
    
    /**
     * Returns -1 only for a directory; otherwise File.length, which is 0 for a missing file.
     */
    private static long getFileSize(String filePath) {
		// 获取文件大小
		File file = new File(filePath);
		if (file.isDirectory())
			return -1;
		return file.length();
	}
    

    /**
     * inJustDecodeBounds fills outWidth and outHeight without building a bitmap; callers then
     * reuse these options for the real decode.
     */
    private static BitmapFactory.Options getInfo(String filePath) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,  options);
        return options;
    }
    
    private static BitmapFactory.Options getInfo(Resources resources, int resourceID) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(resources, resourceID, options);
    	LogWarpper.LogD("resouce width:" + options.outWidth + " height:" + options.outHeight);
        return options;
    }

    private static BitmapFactory.Options getInfo(InputStream input) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	Rect bop= new Rect();
    	BitmapFactory.decodeStream(input, bop, options);
        return options;
    }
    
    
    /**
     * Same bounds-only read for an image held in memory; compressImage2File uses it so the same
     * bytes can be decoded twice.
     */
    private static BitmapFactory.Options getInfo(byte[] array) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
    	release(bitmap);
        return options;
    }
    
    /**
     * Recycles a bitmap that is not already recycled, then requests garbage collection; errors are
     * only logged.
     */
    private static void release(Bitmap bitmap) {
    	try {
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                	bitmap.recycle();
                    System.gc();
                }
            }
	    } catch (Exception ex) {
	        LogWarpper.LogE(ex.getMessage());
	    }
    }
    
    
    /**
     * Picks a power-of-two divisor, starting only when a side exceeds the request or 500. It
     * doubles while half the size divided by the factor still covers both requested sides, or
     * while both still exceed 500. Example: 2000x1500 to 100x100 gives halves of 1000x750, then
     * 500x375, 250x187 and 125x93. At 93 < 100 it stops at 8, and the decode yields 250x187.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, int reqWidth, int reqHeight) {
 	   	int inSampleSize = 1;
 	   	int height = options.outHeight;
 	   	int width = options.outWidth;
        if (height > reqHeight || width > reqWidth || height > MAX_IMAGE_HEIGHT || width > MAX_IMAGE_WIDTH) {
            int halfHeight = height / 2 ;
            int halfWidth = width / 2;
            int inHeight = halfHeight / inSampleSize;
            int inWidth = halfWidth / inSampleSize;

            while ( (inHeight >= reqHeight && inWidth >= reqWidth) 
            		|| (inHeight > MAX_IMAGE_HEIGHT && inWidth > MAX_IMAGE_WIDTH) ) {
                inSampleSize *= 2;
                inHeight = halfHeight / inSampleSize;
                inWidth = halfWidth / inSampleSize;
            }
        }
        return inSampleSize;
 	}
    
    
	/**
	 * Buffers the whole stream in memory because the bytes are decoded twice, once for bounds and
	 * once for pixels. The bitmap is then JPEG-encoded down toward 50 KB and written to
	 * targetPath, replacing any file there. IOExceptions are only logged.
	 */
	public static void compressImage2File(InputStream input, String targetPath) {	
    	FileOutputStream outputStream = null;
		try {
            ByteArrayOutputStream tempByteOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024*10];
            int temp;
            while ((temp = input.read(buffer)) != -1) {
                tempByteOutputStream.write(buffer, 0, temp);
            }
            byte[] tempByteArray = tempByteOutputStream.toByteArray();

            BitmapFactory.Options info = getInfo(tempByteArray);       
            // Both bounds are 500, so the argument order makes no difference here.
            int inSampleSize = calculateInSampleSize(info, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
            info.inJustDecodeBounds = false;
            info.inSampleSize = inSampleSize;
            
            Bitmap bitmap =  BitmapFactory.decodeByteArray(tempByteArray, 0, tempByteArray.length, info);
            
            // 压缩bitmap
            tempByteOutputStream = getCompressBitmap(bitmap);
            
            tempByteArray = tempByteOutputStream.toByteArray();
            tempByteOutputStream.close();
            
			File file = new File(targetPath);
			outputStream = new FileOutputStream(file);
            outputStream.write(tempByteArray);            
		} catch (IOException ex) {
		    LogWarpper.LogE(ex.toString());
		} finally {
            try {
                if (outputStream != null)
                	outputStream.close();
            } catch (Exception ex) {
                LogWarpper.LogE(ex.toString());
            }
            
        }
	}
    
	/**
	 * Returns the bitmap unchanged when its pixel byte count is within 50 KB; otherwise it
	 * round-trips it through the quality-reducing JPEG encoder and decodes the result.
	 */
	private static Bitmap compressBitmap(Bitmap oriBitmap){
		Bitmap compressedBitmap = null;
		if (oriBitmap.getByteCount()>MAX_IMAGE_LENGTH){
	        ByteArrayOutputStream tempByteOutputStream = getCompressBitmap(oriBitmap);            
	        compressedBitmap = BitmapFactory.decodeByteArray(tempByteOutputStream.toByteArray(), 0, tempByteOutputStream.toByteArray().length);
	        try {
				tempByteOutputStream.close();
			} catch (IOException e) {
				LogWarpper.LogE(e.toString());
			}
		} else {
			compressedBitmap = oriBitmap;
		}
		return compressedBitmap;
	}


	/**
	 * Encodes at quality 100, then retries at 90, 80 and so on down to 10 while the output exceeds
	 * 51200 bytes. That is at most ten encodes, and the quality-10 result is returned even if it
	 * is still larger.
	 */
	private static ByteArrayOutputStream getCompressBitmap(Bitmap bitmap){
		 ByteArrayOutputStream tempByteOutputStream = new ByteArrayOutputStream();
		 int quality = 100;
         bitmap.compress(Bitmap.CompressFormat.JPEG, quality, tempByteOutputStream);  
         while (tempByteOutputStream.toByteArray().length > MAX_IMAGE_LENGTH && quality>10) {    
        	 quality -= 10;
        	 tempByteOutputStream.reset();
             bitmap.compress(Bitmap.CompressFormat.JPEG, quality, tempByteOutputStream);  
         }
         return tempByteOutputStream;
	}

	/**
	 * Running downloads by URL, so cancelDownload can reach a connection from another thread. Weak
	 * references don't keep a finished connection alive, and the concurrent map tolerates
	 * background tasks and callers touching it at the same time.
	 */
	private static Map<String, WeakReference<HttpURLConnection>> downloads = new ConcurrentHashMap<String,WeakReference<HttpURLConnection>>();
	
	private static void download(String urlStr, String targetPath) {
		
        URL url;
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream outputStream = null;
		try {
			url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            // Registered before connecting, so a cancel during connect or read can find it. Two
            // downloads of the same URL share one slot, and the later replaces the earlier.
            downloads.put(urlStr, new WeakReference<HttpURLConnection>(connection));
            connection.setRequestMethod("GET"); 
            // Timeouts of 20 s to connect and 60 s to read.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
         
            connection.connect();
            input = connection.getInputStream();
            
            // The response body goes straight through compression into the target file.
            compressImage2File(input, targetPath);
        } catch (Exception ex) {
            LogWarpper.LogE(ex.toString());
        } finally {
			// The entry is removed whatever the outcome, so a later cancel for this URL does
			// nothing.
			downloads.remove(urlStr);
			try {
			    if (outputStream != null)
			    	outputStream.close();
	            if (input != null)
	            	input.close();
	            if (connection != null)
	            	connection.disconnect();
	        } catch (Exception ignored) {

	        }
        }
    }
	
	
	public static void cancelDownload(String urlStr){
		// Removes the entry and, if the connection has not been collected, disconnects it.
		WeakReference<HttpURLConnection> wrcon = downloads.remove(urlStr);
		if (wrcon != null && wrcon.get() != null)
			wrcon.get().disconnect();
		downloads.remove(urlStr);
		
	}
	
	//MD5哈希，使用java.security.MessageDigest类
    private static String md5(final String input){
        String md5 = null;

        byte[] bytes = null;
		try {
			// MD5 over the UTF-8 bytes; either exception leaves bytes null, and the method returns
			// null.
			bytes = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			LogWarpper.LogE("不支持MD5" + e.toString());
		} catch (UnsupportedEncodingException e) {
			LogWarpper.LogE("不支持UTF-8" + e.toString());
		}    
        if( null == bytes)
            return md5;
        StringBuilder hash = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Pads bytes below 0x10 with a leading zero so each byte gives two hex digits, making
            // the 16-byte digest 32 characters.
            if ((b & 0xFF) < 0x10)
            	hash.append("0");
            hash.append(Integer.toHexString(b & 0xFF));
        }
        md5 = hash.toString();
        return md5 ;
    }   

	
    private static String getImageFilePath(String url){
    	// The file name is the URL's MD5 hex, a fixed-length name with no path separators.
    	return imageRootPath + "/" +md5(url);
    }
    
    private static boolean isExistImage(String imagePath){
    	File file = new File(imagePath);
    	// Excludes directories; isFile already implies exists.
    	return file.isFile() && file.exists();
    }

    private ResourceCache(){};
    
    
	
    private static Drawable getBitmapFromCache(int resourceId) {
        // Resource IDs are keyed as decimal strings in the same map as URLs and paths.
        return cache.get("" + resourceId);
    }
   
    private static void setBitmapToCache(int resourceId, Drawable drawable) {
        cache.put("" + resourceId, drawable);
    }
    
    private static Drawable getBitmapFromCache(String url) {
        return cache.get(url);
    }
   
    private static void setBitmapToCache(String url, Drawable drawable) {
        cache.put(url, drawable);
    }
    
}

package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads contact photos on a background HandlerThread and hands them to ImageViews on the main
 * thread, keeping one shared instance in mInstance for the static entry points.
 */
public abstract class ContactPhotoLoaderICS implements Handler.Callback {
    final static String TAG = "ContactPhotoLoaderICS";

    private static final String LOADER_THREAD_NAME = "PhotoLoaderICSThread";

    private static ContactPhotoLoaderICS mInstance;
    
    private static final int mRequestLoading = 1;

    private static final int mRequestLoaded = 2;
    
    private static final int mRequestReloaded = 3;

    private static final String PHOTO_ID = "photoID";

    /**
     * Holds a cached photo and its loading state.
     */
    public static class BitmapHolder {
        public static final int NEEDED = 0;
        public static final int LOADING = 1;
        public static final int LOADED = 2;

        public int state;
        public Bitmap bitmapRef = null;
    }

    private final Context mContext;

    private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Long, BitmapHolder>();
    /**
     * A map from ImageView to the corresponding photo ID. Please note that this
     * photo ID may change before the photo loading request is started.
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
    private final ConcurrentHashMap<Long, Long> mContactIds = new ConcurrentHashMap<Long, Long>();

    /**
     * Handler for messages sent to the UI thread.
     */
    private final Handler mMainThreadHandler = new Handler(this);

    /**
     * Thread responsible for loading photos from the database. Created upon
     * the first request.
     */
    private LoaderThreadICS mLoaderThread;

    /**
     * A flag indicating that a request to load photos has been posted to the
     * main thread handler, but has not been handled yet.
     */
    private boolean mLoadingRequested;

    /**
     * Flag indicating if the image loading is paused.
     */
    private boolean mPaused;

    private Paint mPaint = null;

    private Bitmap mWorkBitmap = null;

    private Canvas mWorkCanvas = null;

    private Bitmap mOverlay = null;

    private Matrix mWorkMatrix = null;

    private PorterDuffXfermode mPdSrc = null;

    private PorterDuffXfermode mPdAtop = null;

    private Bitmap[] mDefaultBadgeImages = null;
    
    private Bitmap[] mDefaultSourceImages = null;

    private BitmapFactory.Options mTabletBitmapOptions = null;

    private BitmapFactory.Options mPhoneBitmapOptions;
    
    private ContentResolver mContentResolver = null;

    private PhotoLoaderICS mPhotoLoader;
    
    private int mContactWidth;
    private int mContactHeight;
    private Rect mWorkRect;

    public ContactPhotoLoaderICS() {
        super();
        mContext = null;
    }
    
    /**
     * Registers itself as the shared instance. The first badge decoded sets the size of the shared
     * work bitmap, and every later badge is drawn into that same buffer.
     */
    public ContactPhotoLoaderICS(Context context, PhotoLoaderICS photoLoader, int widthResource, int heightResource, int maskRes, int overlayRes, int[] badges) {
        mContext = context;
        this.mPhotoLoader = photoLoader;
        
        mInstance = this;
        
        mPhoneBitmapOptions = new BitmapFactory.Options();
        mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mPhoneBitmapOptions.inScaled = false; 
        
        mContentResolver = mContext.getContentResolver();
        mTabletBitmapOptions = new BitmapFactory.Options();
        mTabletBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        mTabletBitmapOptions.inScaled = false;

        
        mContactWidth = (int)mContext.getResources().getDimension(widthResource);
        mContactHeight = (int)mContext.getResources().getDimension(heightResource);
        mWorkRect = new Rect(0, 0, mContactWidth, mContactHeight);
        
        mOverlay = BitmapFactory.decodeResource(mContext.getResources(),
        		overlayRes);
        
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mPaint.setColor(0xff424242);
        
        mWorkMatrix = new Matrix();
        
        mPdSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        mPdAtop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        
        mDefaultBadgeImages = new Bitmap[badges.length];
        
        mDefaultSourceImages = new Bitmap[badges.length];
        
        for(int i=0; i<badges.length; i++){
            mDefaultSourceImages[i] = BitmapFactory.decodeResource(mContext.getResources(), badges[i]);
            mDefaultBadgeImages[i] =
                createBadge(mDefaultSourceImages[i]);
        }
    }
 
    
    
    /**
     * Without contacts permission this swaps the shared instance for an EmptyContactPhotoLoaderICS
     * on every call, so callers may get a different object than the one they built.
     */
    public static synchronized ContactPhotoLoaderICS getInstance() {
    	boolean isContactsPermissionEnabled = PermissionWrapper.getInstance().checkPermission(PermissionManagerType.CONTACTS);
    	Log.d(TAG, "isContactsPermissionEnabled: " + isContactsPermissionEnabled);
    	
    	if (!isContactsPermissionEnabled) {
    		Log.d(TAG, "app doesn't have contacts permission use empty implementation");
    		mInstance = new EmptyContactPhotoLoaderICS();
    	}
    	
        return mInstance;
    }

    public Bitmap getDefaultSourceImage(int type) {
        if(mDefaultSourceImages == null)
        	return null;
        if((type >= 0) && (type < mDefaultSourceImages.length))
        	return mDefaultSourceImages[type];
        return null;
    }
    
    public Bitmap getDefaultBadgeImage(int type) {
        if(mDefaultBadgeImages == null)
        	return null;
        if((type >= 0) && (type < mDefaultBadgeImages.length))
        	return mDefaultBadgeImages[type];
        return null;
    }
    
    /**
     * Posts the invalidation to the main thread so the cache entry is removed on the same thread
     * that reads it in loadCachedPhoto.
     */
    public static synchronized void updateContactPicture(long photoID){
    	if(mInstance != null ){
        	Bundle mContactStruct = new Bundle();
            mContactStruct.putLong(PHOTO_ID, photoID);
        	Message messageWrapper = new Message();
        	messageWrapper.what = mRequestReloaded;
        	messageWrapper.setData(mContactStruct);
            mInstance.mMainThreadHandler.sendMessage(messageWrapper);
    	}
    }
    /**
     * Load photo into the supplied image view. If the photo is already cached,
     * it is displayed immediately. Otherwise a request is sent to load the
     * photo from the database.
     */
    public void loadPhoto(ImageView view, long contactId, long photoId) {
        // A photo ID of zero or less means there is no stored photo, so a default badge is picked
        // by contact ID modulo the badge count; for example, contact 7 with 3 badges gets badge 1.
        // Any pending request for the view is dropped so a late load cannot overwrite it.
        if (photoId <= 0) {
            long imageId = contactId;
            long backgroundIndex = imageId % mDefaultBadgeImages.length;
            view.setImageBitmap(mDefaultBadgeImages[(int)backgroundIndex]);
            mPendingRequests.remove(view);
        } else {
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded) {
                mPendingRequests.remove(view);
                this.mContactIds.remove(photoId);
            } else {
                // Remembers the contact for this photo ID so the loader thread can try the large
                // display photo before falling back to the thumbnail.
                mPendingRequests.put(view, photoId);
                this.mContactIds.put(photoId, contactId);
                if (!mPaused) {
                    // Send a request to start loading photos
                    requestLoading();
                }
            }
        }
    }
    /**
     * Returns true only when a finished result, a bitmap or a known absence, was shown. A missing
     * or unfinished entry shows a default badge and is marked NEEDED so the loader thread picks it
     * up.
     */
    private boolean loadCachedPhoto(ImageView view, long photoId) {
    	if(photoId < 0){
    		photoId = - photoId;
    	}
        // The first miss creates the NEEDED entry here. obtainPhotoIdsToLoad skips IDs that have
        // no entry, so this step is what queues a photo for loading.
        BitmapHolder holder = mBitmapCache.get(photoId);
        if (holder == null) {
            holder = new BitmapHolder();
            mBitmapCache.put(photoId, holder);
        } else if (holder.state == BitmapHolder.LOADED) {
            // LOADED with no bitmap means the photo was not found or could not be decoded, so the
            // badge stands in and no reload is requested.
            if (holder.bitmapRef == null) {

                // Math.abs guards the array index; photoId is made non-negative above, so the
                // remainder is already between 0 and length-1.
                view.setImageBitmap(mDefaultBadgeImages[(int)Math.abs(photoId % mDefaultBadgeImages.length)]);
                return true;
            }

            Bitmap bitmap = holder.bitmapRef;
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return true;
            }

            holder.bitmapRef = null;
        }

        view.setImageBitmap(mDefaultBadgeImages[(int)Math.abs(photoId % mDefaultBadgeImages.length)]);
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    /**
     * Photos are decoded as ARGB_8888 so the overlay composite in createBadge keeps alpha.
     */
    private Bitmap loadBitmap(byte[] imageBytes) {
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, mTabletBitmapOptions);
        if (bitmap == null) {
            return null;
        }
        return createBadge(bitmap);
    }

    /**
     * Not thread-safe: it reuses one work bitmap, canvas and paint, and it runs both from the
     * constructor and on the loader thread. The result is copied so each caller gets its own
     * bitmap while the buffer is reused.
     */
    private Bitmap createBadge(Bitmap bitmap) {
        if(mWorkBitmap == null){
            mWorkBitmap =
                Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mWorkCanvas = new Canvas(mWorkBitmap);
        }
        
        Rect mBitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // SRC replaces the previous contents of the shared buffer, so no earlier photo shows
        // through. SRC_ATOP then draws the overlay only where the photo is opaque.
        mPaint.setXfermode(mPdSrc);
        mWorkCanvas.drawBitmap(bitmap, mBitmapRect, mWorkRect, mPaint);
               
       
        mPaint.setXfermode(mPdAtop);
        mWorkCanvas.drawBitmap(mOverlay, mWorkMatrix, mPaint);
        
        return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
    
    private Bitmap createSizedImage(Bitmap bitmap) {
        if(mWorkBitmap == null){
            mWorkBitmap =
                Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mWorkCanvas = new Canvas(mWorkBitmap);
        }
        
        // Fills the work buffer with opaque black first so transparent areas of the source do not
        // keep pixels from the previous image.
        mWorkCanvas.drawARGB(255, 0, 0, 0);
        
        Rect mBitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        mWorkCanvas.drawBitmap(bitmap, mBitmapRect, mWorkRect, mPaint);
        
        return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Stops loading images, kills the image loader thread and clears all
     * caches.
     */
    public void stop() {
        // Pausing first makes cacheBitmap drop any result that the interrupted thread still
        // delivers.
        pause();

        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread.interrupt();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        mContactIds.clear();
        mBitmapCache.clear();
        // After stop, updateContactPicture does nothing until a new instance is constructed.
        mInstance = null;
    }

    public void clear() {
        mPendingRequests.clear();
        mContactIds.clear();
        mBitmapCache.clear();
    }
    
    /**
     * Temporarily stops loading photos from the database.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Resumes loading photos from the database.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Sends a message to this thread to load requested photos.
     */
    private void requestLoading() {
        // Folds repeated calls into a single pending main-thread message until handleMessage
        // clears the flag.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(mRequestLoading);
        }
    }

    /**
     * Processes requests on the main thread.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case mRequestLoading: {
                mLoadingRequested = false;
                // While paused, no thread is started. An existing thread is still asked to load,
                // but cacheBitmap drops its results.
                if (!mPaused && mLoaderThread == null) {
                    mLoaderThread = new LoaderThreadICS(mContext);
                    mLoaderThread.start();
                }

                if (mLoaderThread != null) {
                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case mRequestLoaded: {
                if (!mPaused) {
                    processLoadedImages();
                }
                return true;
            }
            
            case mRequestReloaded: {
            	// The comparison unboxes the Long key, so it compares values and not object
            	// identity.
            	long photoId = msg.getData().getLong(PHOTO_ID);
            	final Iterator<Long> iterator = mBitmapCache.keySet().iterator();
                while (iterator.hasNext()) {
                    Long cachedPhotoId = iterator.next();
                    if(cachedPhotoId == photoId){
                        iterator.remove();
                        mBitmapCache.remove(cachedPhotoId);
                    }
                }
                
            	return true;
            }
        }
        return false;
    }

    /**
     * Views whose photos are still missing stay pending, and loading is requested again. This
     * picks up IDs that obtainPhotoIdsToLoad missed during concurrent changes.
     */
    private void processLoadedImages() {
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            // A view may be rebound to a different photo between the request and now. Only its
            // current photo ID is looked up.
            long photoId = mPendingRequests.get(view);
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded) {
                iterator.remove();
            }
        }

        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stores the supplied bitmap in cache.
     */
    private void cacheBitmap(long id, byte[] imageBytes) {
        if (mPaused) {
            return;
        }

        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;
    
        if (imageBytes != null) {
        	try {
        		holder.bitmapRef = loadBitmap(imageBytes);
        	} catch(OutOfMemoryError e) {
        		// nothing to do in this case
        	}
        }

        mBitmapCache.put(id, holder);
    }

    /**
     * Populate an array of photo IDs that need to be loaded.
     */
    private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds,ArrayList<String> photoIdsAsStrings) {
        photoIds.clear();
        photoIdsAsStrings.clear();

        /*
         * Since the call is made from the loader thread, the map could be
         * changing during the iteration. That's not really a problem:
         * ConcurrentHashMap will allow those changes to happen without throwing
         * exceptions. Since we may miss some requests in the situation of
         * concurrent change, we will need to check the map again once loading
         * is complete.
         */
        Iterator<Long> iterator = mPendingRequests.values().iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            BitmapHolder holder = mBitmapCache.get(id);
            // Only NEEDED entries are taken. Moving them to LOADING stops a second pass from
            // requesting the same ID twice. Duplicate IDs from several views are still added once
            // per view in this loop.
            if (holder != null && holder.state == BitmapHolder.NEEDED) {
                // Assuming that the caller will check the value again later so
                // it's safe to switch state to LOADING here.
                holder.state = BitmapHolder.LOADING;
                photoIds.add(id);
                photoIdsAsStrings.add(id.toString());
            }
        }
    }

    /**
     * The running thread loading photos in background.
     */
    private class LoaderThreadICS extends HandlerThread implements Handler.Callback {
        private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();
        private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();

        /*
         * An ID is added to the mPhotoIds collection before setting it as a
         * string to mPhotoIdsAsString, keep this in mind.
         */

        private final Context context;

        /**
         * Handler to process requests and notify completions.
         */
        private Handler mLoaderThreadHandler;

        public LoaderThreadICS(Context context) {
            super(LOADER_THREAD_NAME);
            this.context = context;
        }

        /**
         * Asks the loader thread to load the pending photos.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /*
         * Processes requests on the loader thread. At the time when this method
         * is called, we don't know whether there are any relevant items in the
         * cache.
         */
        public boolean handleMessage(Message msg) {
            // Always reports completion, even when nothing loaded, so the main thread re-checks
            // pending views.
            loadPhotosFromDatabase();
            mMainThreadHandler.sendEmptyMessage(mRequestLoaded);
            return true;
        }

        /**
         * Loads photos from the database.
         */
        private void loadPhotosFromDatabase() {
            obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

            Cursor cursor = null;

            byte[] imageBytes = null;
            try {
                cursor = mPhotoLoader.loadPhoto(context, mPhotoIdsAsStrings);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Prefer the large display photo, fall back to the thumbnail blob.
                        Long photoId = cursor.getLong(0);
                        // The contact ID comes from mContactIds, filled in loadPhoto. If the photo
                        // was already cleared from that map, this is null and the display photo is skipped.
                        Long contactId = mContactIds.get(photoId);
                        
                        imageBytes = null;
                        
                        if (contactId != null && contactId >= 0) {
                       		imageBytes = getLargePhoto(contactId);
                        }
                                                
                        // Falls back to the thumbnail blob in column 1 when there is no display
                        // photo or it cannot be read.
                        if (imageBytes == null) {
                        	imageBytes = cursor.getBlob(1);
                        }
                        
                        cacheBitmap(photoId, imageBytes);                        
                        // Whatever is left in mPhotoIds after the cursor runs out had no matching
                        // row.
                        mPhotoIds.remove(photoId);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Remaining photos were not found; cache them without a bitmap.
            for (int i = 0, size = mPhotoIds.size(); i < size; ++i) {
                Long id = mPhotoIds.get(i);
                byte[] photoBytes = null;

                cacheBitmap(id, photoBytes);
            }
            
        }
    }
	
	protected abstract byte[] getLargePhoto();
	
	/**
	 * Returns null without contacts permission or on an IO failure. The size comes from
	 * available(), and only one read call is made.
	 */
	public static byte[] getLargePhoto(long contactId) {
		byte[] imageBytes = null;
		
		boolean isContactsPermissionEnabled = PermissionWrapper.getInstance().checkPermission(PermissionManagerType.CONTACTS);
		if (!isContactsPermissionEnabled) {
			return imageBytes;
		}
		
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
	
        AssetFileDescriptor fd = null;
        FileInputStream fis = null;
        int size;
        
		try {
			fd = AndroidAdapter.getContext().getContentResolver().openAssetFileDescriptor(photoUri, "r");			
			fis = fd.createInputStream();
			size = fis.available();
			imageBytes = new byte[size];
			fis.read(imageBytes, 0, imageBytes.length);
		} catch (IOException e) {
			imageBytes = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// nothing to do in this case
				}
			}
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					// nothing to do in this case
				}
			}
		}
		
		return imageBytes;
	}
}

/*
 * Shows a swipeable full-screen gallery of the image paths passed in the "imgs" extra. It starts
 * at "img_position", or at the page saved before the activity was recreated. Pages whose path does
 * not start with "http" are decoded in the background by AddImageAsyn and kept in an in-memory
 * LruCache; other paths go through Universal Image Loader, which shows a progress percentage. When
 * the "typeName" extra is 1, a bottom bar lets the user delete the current image after confirming
 * in a dialog. Leaving by the back view or the back key returns the possibly shortened list with
 * result code 2, and deleting the last image does the same.
 */
package com.nt.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.utils.BitmapUtils;
import com.nt.utils.DateUtil;
import com.nt.view.DragImageView;
import com.nt.view.SelfDialog;

import java.util.ArrayList;

public class ImagePagerActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
    /**
     * Bundle keys for the page index and the current list, so that images deleted before the
     * activity is recreated stay deleted.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    private static final String STATE_LIST = "STATE_LIST";

    private DisplayImageOptions options;

    private ViewPager pager;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private ImagePagerActivity.ImagePagerAdapter imagePagerAdapter;

    private ArrayList<String> list;

    private int windowWidth;
    private int windowHeight;

    /**
     * Memory cache of decoded local images keyed by their path, with its limit counted in bytes
     * (see sizeOf below).
     */
    private LruCache<String, Bitmap> mLruCache;

    private SelfDialog selfDialog;

    private TextView photoNum;

    /**
     * Value of the "typeName" extra, default 0. A value of 1 shows the delete bar and turns off
     * one-finger-up finishing on each image; a value of 0 makes destroyItem evict and recycle
     * cached bitmaps.
     */
    private int type;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        Bundle extras = getIntent().getExtras();
        list = extras.getStringArrayList("imgs");
        int position = extras.getInt("img_position", 0);

        // Saved state wins over the intent extras. The list is replaced only when one was saved;
        // otherwise the list from the extra is kept.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION);
            if (savedInstanceState.getStringArrayList(STATE_LIST) != null) {
                list = savedInstanceState.getStringArrayList(STATE_LIST);
            }
        }

        type = getIntent().getIntExtra("typeName",0);
        Point outSize = new Point();
        // Full display size in pixels. The part above the app window is subtracted later, in
        // onGlobalLayout.
        getWindowManager().getDefaultDisplay().getSize(outSize);
        windowWidth = outSize.x;
        windowHeight = outSize.y;

        // Loader settings for remote images: the view is cleared before loading, files are cached
        // on disk, images are scaled exactly to the view, decoded as RGB_565 (2 bytes per pixel
        // instead of 4), rotated by EXIF and faded in over 300 ms.
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

        imagePagerAdapter = new ImagePagerAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        photoNum = (TextView) findViewById(R.id.photo_num);

        pager.setAdapter(imagePagerAdapter);
        pager.setOnPageChangeListener(listener);
        // The adapter and listener are set first so that the initial item and the one-based
        // counter refer to the same position, e.g. position 2 of 5 shows "3/5".
        pager.setCurrentItem(position);
        photoNum.setText((position+1) +"/" + list.size());

        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.delet).setOnClickListener(this);

        // The cache budget is one fifth of the heap limit; with a 256 MB limit that is about 51 MB
        // of bitmap bytes.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory());
        int cacheSize = maxMemory / 5;
        mLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per row times rows gives the pixel memory, e.g. a 480x800 RGB_565 bitmap
                // counts 960*800 = 768000 bytes, so the cache limit is measured in bytes rather
                // than entries.
                return value.getRowBytes() * value.getHeight();
            }
        };

    }

    /**
     * 将图片存入内存缓存
     */
    public void addBitmapToLruCache(String key, Bitmap bitmap) {
        // An existing entry is left in place, so a second decode of the same path does not replace
        // the cached bitmap.
        if (getBitmapFromLruCache(key) == null) {
            mLruCache.put(key, bitmap);
        }
    }

    /**
     * 将图片从内存缓存中取出
     */
    public Bitmap getBitmapFromLruCache(String key) {
        return mLruCache.get(key);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the visible page and the current list so that pages removed in this session stay
        // removed after recreation.
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
        outState.putStringArrayList(STATE_LIST, list);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                // Result code 2, with the remaining list under "path", is how the caller learns
                // which images are left; the back key below returns the same result.
                Intent intent = new Intent();
                intent.putStringArrayListExtra("path",list);
                setResult(2,intent);
                finish();
                break;
            case R.id.delet:
                dialog();
                break;
        }
    }

    /**
     * 监听返回按钮 相当于我们上面的 cancle 按钮被点击了
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("path",list);
            setResult(2,intent);
            finish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private int stateHeight;
        private LayoutInflater inflater;

        ImagePagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

            // For type 0, the bitmap cached for this position is dropped and recycled, so a page
            // scrolled out of the pager frees its pixels and is decoded again by AddImageAsyn when
            // it returns. Position 0, and positions at or past the end of the list, are skipped.
            if(type == 0){
                if (position < list.size() && position > 0){
                    Bitmap imgBitmap = getBitmapFromLruCache(list.get(position));
                    mLruCache.remove(list.get(position));
                    if (imgBitmap != null && !imgBitmap.isRecycled()) {
                        imgBitmap.recycle();
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            final DragImageView imageView = (DragImageView) imageLayout.findViewById(R.id.image);
            imageView.setmActivity(ImagePagerActivity.this);
            imageView.setViewPager(pager);

            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            final TextView loadingText = (TextView) imageLayout.findViewById(R.id.loadingText);

            // The shared bottom bar's visibility is set again each time a page is built, based
            // only on type.
            if(type == 1){
                findViewById(R.id.bottomlayout).setVisibility(View.VISIBLE);
                imageView.setIFOneFingerUpFinish(false);
            }else{
                findViewById(R.id.bottomlayout).setVisibility(View.GONE);
            }

            // A path longer than four characters that does not start with "http" is treated as a
            // local file; anything else, including strings of four characters or fewer, goes to
            // the image loader.
            if (list.get(position).length() > 4  && (!list.get(position).substring(0, 4).equals("http"))){
                // A cache hit shows the bitmap at once; a miss starts a background decode that
                // fills the cache when it finishes.
                if (getBitmapFromLruCache(list.get(position)) != null) {
                    imageView.setImageBitmap(getBitmapFromLruCache(list.get(position)));
                } else {
                    new AddImageAsyn(list.get(position), imageView, spinner).execute("");
                }
            } else {
                imageLoader.displayImage(getBig(list.get(position)), imageView, options,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                spinner.setVisibility(View.VISIBLE);
                                loadingText.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                String message = null;
                                // Each failure kind maps to a string resource for the toast.
                                // NETWORK_DENIED reuses the IO_ERROR text.
                                switch (failReason.getType()){
                                    case IO_ERROR:
                                        message = DateUtil.getString(ImagePagerActivity.this, R.string.img_load_failed);
                                        break;
                                    case DECODING_ERROR:
                                        message = DateUtil.getString(ImagePagerActivity.this, R.string.img_parse_failed);
                                        break;
                                    case NETWORK_DENIED:
                                        message = DateUtil.getString(ImagePagerActivity.this, R.string.img_load_failed);
                                        break;
                                    case OUT_OF_MEMORY:
                                        message = DateUtil.getString(ImagePagerActivity.this, R.string.mem_oom);
                                        break;
                                    case UNKNOWN:
                                        message = DateUtil.getString(ImagePagerActivity.this, R.string.local_fail);
                                        break;
                                }
                                Toast.makeText(ImagePagerActivity.this, message, Toast.LENGTH_SHORT).show();
                                spinner.setVisibility(View.GONE);
                                loadingText.setVisibility(View.GONE);
                            }
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                spinner.setVisibility(View.GONE);
                                loadingText.setVisibility(View.GONE);
                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current,int total) {
                                // Percentage of bytes received, e.g. 512 of 2048 gives
                                // (512/2048)*100 = 25, shown as "25%". Zero progress and counts
                                // above the total are skipped.
                                if(current != 0 && current <= total){
                                    int s = (int) (((float) current / total) * 100);
                                    loadingText.setText(s + "%");
                                }
                            }
                        });

            }
            imageView.setTag(position);
            // The top edge of the visible display frame is the height above the app window, so the
            // image gets the display height minus that value and the full width. The listener
            // removes itself, so this runs once per page, after the first layout, when the frame
            // is known.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                @Override
                public void onGlobalLayout() {
                    Rect frame = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    stateHeight = frame.top;
                    imageView.setScreenH(windowHeight - stateHeight);
                    imageView.setScreenW(windowWidth);
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            // Pages are inserted at child index 0. The returned layout is the object that
            // isViewFromObject and destroyItem receive back.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * Pager state is neither saved nor restored; the page index is kept through
         * onSaveInstanceState instead.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all live pages,
            // which keeps pages in step with the list after a deletion shifts positions.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * Returns the path unchanged; this is the one place where a remote path becomes the URL handed
     * to the loader.
     */
    public String getBig(String imgUrl) {
        return imgUrl;
    }

    /**
     * Decodes one local image off the main thread into the given view. It shows the progress bar
     * until it finishes and adds the result to the activity's cache.
     */
    public class AddImageAsyn extends AsyncTask<String, Integer, Bitmap> {

        String path;
        ImageView imageView;
        ProgressBar progressBar;

        public AddImageAsyn(String path, ImageView imageView,
                            ProgressBar progressBar) {
            super();
            this.path = path;
            this.imageView = imageView;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the view empty and caches nothing, but the progress bar is
            // hidden either way.
            if (result != null) {
                imageView.setImageBitmap(result);
                addBitmapToLruCache(path, result);
            }
            progressBar.setVisibility(View.GONE);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Asks BitmapUtils for a bitmap bounded by 480x800; if that throws, the second
            // BitmapUtils call is tried with the same bounds. The execute argument is not read,
            // because the path comes from the constructor.
            Bitmap bm = null;
            try {
                bm = BitmapUtils.getCompressBitmap(path, 480, 800);
            } catch (Exception e) {
                e.printStackTrace();
                bm = BitmapUtils.getImage(path, 480, 800);
            }
            return bm;
        }
    }


    private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Keeps the one-based counter in step with swipes, e.g. the first of 4 shows "1/4".
            photoNum.setText((position+1) +"/" + list.size());
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private void dialog() {
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle(getResources().getString(R.string.message_hint),getResources().getColor(R.color.color_red));
        selfDialog.setMessage(getResources().getString(R.string.del_this_pic));
        selfDialog.setYesOnclickListener(getResources().getString(R.string.submit), new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // Removes the current page's path, then rebuilds the pages through POSITION_NONE.
                // An emptied list ends the activity with the same result as back.
                list.remove(pager.getCurrentItem());

                imagePagerAdapter.notifyDataSetChanged();

                if (list.size() ==0 ){
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("path",list);
                    setResult(2,intent);
                    finish();
                }
                photoNum.setText((pager.getCurrentItem()+1) +"/" + list.size());
                selfDialog.dismiss();
            }
        });
        selfDialog.setNoOnclickListener(getResources().getString(R.string.chanel), new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_image_pager;
    }
}

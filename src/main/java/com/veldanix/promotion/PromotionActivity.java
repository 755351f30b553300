/*
 * Shows one promotion chosen by the starting intent. The extras name the package and the type,
 * plus either a local image path or a video URL with its size and three image URLs. Image mode
 * decodes the file into promotion_image. Video mode sizes and starts a VideoView and loads the
 * header, logo and play images through a PhotoLoader, which onDestroy shuts down. The two click
 * handlers open the store page or close the screen and report to the static callbacks.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.veldanix.promotion.Unity3d.EventResultCallback;

/**
 * The promotion screen started by Promotion.show: the downloaded image, or the video with its
 * header, logo and play images. A tap on the promotion opens the promoted app's store page.
 */
public class PromotionActivity extends Activity
{
    public interface PromotionClosedCallback
    {
        void OnPromotionClosed();
    }

    /**
     * Static, so the caller sets them before launch.
     */
    public static PromotionClosedCallback onPromotionClosedCallback;
    public static EventResultCallback onPromotionClickedCallback;

    private String packageName;
    private PhotoLoader photoLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion);

        Intent intent = getIntent();
        packageName = intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME);
        // A missing type extra falls back to the image value, so only an explicit video type takes
        // the video path.
        int type = intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, Promotion.PromotionType.PROMOTION_TYPE_IMAGE.GetValue());
        if (Promotion.PromotionType.FromInt(type) == Promotion.PromotionType.PROMOTION_TYPE_VIDEO)
        {
            showVideo(intent);
        }
        else
        {
            ImageView imageView = findViewById(R.id.promotion_image);
            // decodeFile returns null for a missing or undecodable file, which leaves the view
            // without an image.
            imageView.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)));
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void showVideo(Intent intent)
    {
        VideoView videoView = findViewById(R.id.promotion_video);
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // Without size extras the video fills the width and wraps its height; the values are
        // pixels, as LayoutParams take them.
        params.width = intent.getIntExtra(Promotion.EXTRA_VIDEO_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
        params.height = intent.getIntExtra(Promotion.EXTRA_VIDEO_HEIGHT, ViewGroup.LayoutParams.WRAP_CONTENT);
        videoView.setLayoutParams(params);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(Promotion.EXTRA_VIDEO_URL)));
        videoView.start();

        // Index i of urls matches index i of views, which lets the listener map a loaded URL back
        // to its ImageView.
        final String[] urls = {
                intent.getStringExtra(Promotion.EXTRA_HEADER_IMAGE_PATH),
                intent.getStringExtra(Promotion.EXTRA_LOGO_IMAGE_PATH),
                intent.getStringExtra(Promotion.EXTRA_PLAY_IMAGE_PATH)};
        final int[] views = {R.id.header_image, R.id.logo_image, R.id.play_image};
        photoLoader = new PhotoLoader(this, 1, new PhotoLoader.Listener()
        {
            @Override
            public void onPhotoLoaded(String url, String photoPath)
            {
                for (int i = 0; i < urls.length; i++)
                {
                    // Every entry is compared, with no break, so a URL used for two slots fills
                    // both views.
                    if (url.equals(urls[i]))
                    {
                        ImageView imageView = findViewById(views[i]);
                        imageView.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A failed image is simply never made visible; the video keeps playing.
            @Override
            public void onPhotoFailedToLoad(String url, int errorCode)
            {
            }
        });
        for (String url : urls)
        {
            // Absent extras come back as null and are not requested.
            if (url != null)
            {
                photoLoader.load(url);
            }
        }
    }

    public void OnPromotionClick(View view)
    {
        // The market scheme asks the store app to open the details page for the promoted package.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        if (onPromotionClickedCallback != null)
        {
            onPromotionClickedCallback.OnEvent(packageName);
        }
    }

    public void OnCloseButtonClick(View view)
    {
        // fade_out replaces the default exit animation; the callback runs after finish has been
        // requested.
        finish();
        overridePendingTransition(0, R.anim.fade_out);
        if (onPromotionClosedCallback != null)
        {
            onPromotionClosedCallback.OnPromotionClosed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The loader is null in image mode, where none is created.
        if (photoLoader != null)
        {
            photoLoader.shutdown();
        }
    }
}

package ro.daldatix.zerotosixty.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import ro.daldatix.zerotosixty.R;

/**
 * Downloads one car picture off the main thread into an ImageView, which shows the logo where the
 * download fails. The view's tag holds the address it waits for, so a reused list row shows only
 * the picture of its latest car.
 */
public class DownloadImage extends AsyncTask<Void, Void, Bitmap>
{
    private final ImageView imageView;
    private final String address;

    public DownloadImage(ImageView imageView, String address)
    {
        this.imageView = imageView;
        this.address = address;
        imageView.setTag(address);
    }

    @Override
    protected Bitmap doInBackground(Void... args)
    {
        try (InputStream in = new URL(address).openConnection().getInputStream())
        {
            return BitmapFactory.decodeStream(in);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap image)
    {
        if(!address.equals(imageView.getTag())) return;
        if(image != null)
            imageView.setImageBitmap(image);
        else
            imageView.setImageResource(R.drawable.logo);
    }
}

/*
 * A photo attached to a batch, with description, comment, position and modified number. A
 * thumbnail is always built at construction, and the full image bytes are kept only when keepImage
 * is true. Getters synchronize on a private lock, and the thumbnail and image getters hand out
 * copies.
 */
package com.lanrelin.sdklib.data.batch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;

public class BatchPhoto
{
	public static int THUMBNAIL_SIZE = 128;

	private Object mLock;
	private String mDescription;
	private String mComment;
	private byte[] mImage;
	private Bitmap mThumbNail;
	private int mPosition;
	private int mModified;

	public BatchPhoto(String description, String comment, byte[] data, int position, int modified, boolean keepImage)
	{
		mLock = new Object();
		mDescription = description;
		mComment = comment;
		mModified = modified;
		mPosition = position;

		generateThumbnail(data);

		if (keepImage)
		{
			mImage = data;
		}
		else
		{
			mImage = null;
		}
	}

	/**
	 * First decodes only the bounds, then doubles the sample size while both halved sides stay at
	 * 128 or more. For a 1024x768 image the scale reaches 4 (256x192), and the landscape branch
	 * then scales to 128x96. Null or undecodable data gives an 8x8 placeholder.
	 */
	private void generateThumbnail(byte[] data)
	{
		if (data != null)
		{
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, decodeOptions);

			int width = decodeOptions.outWidth;
			int height = decodeOptions.outHeight;

			int scale = 1;
			while (true)
			{
				if (width / 2 < THUMBNAIL_SIZE)
				{
					break;
				}

				if (height / 2 < THUMBNAIL_SIZE)
				{
					break;
				}

				scale *= 2;
				width /= 2;
				height /= 2;
			}

			BitmapFactory.Options decodeOptions2 = new BitmapFactory.Options();
			decodeOptions2.inSampleSize = scale;
			Bitmap temp = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, decodeOptions2);
			if (temp == null)
			{
				this.mThumbNail = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
				return;
			}

			if (temp.getWidth() > temp.getHeight())
			{
				width = THUMBNAIL_SIZE;
				height = (int)(((double)width / temp.getWidth()) * temp.getHeight());
			}
			else
			{
				height = THUMBNAIL_SIZE;
				width = (int)(((double)height / temp.getHeight()) * temp.getWidth());
			}

			this.mThumbNail = Bitmap.createScaledBitmap(temp, width, height, true);
		}
		else
		{
			this.mThumbNail = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
		}
	}

	public int getModified()
	{
		synchronized (mLock)
		{
			return mModified;
		}
	}

	public void setModified(int modified)
	{
		synchronized (mLock)
		{
			this.mModified = modified;
		}
	}

	public String getDescription()
	{
		synchronized (mLock)
		{
			return mDescription;
		}
	}

	public String getComment()
	{
		synchronized (mLock)
		{
			return mComment;
		}
	}

	public void setComment(String comment)
	{
		synchronized (mLock)
		{
			this.mComment = comment;
		}
	}

	/**
	 * Returns a new bitmap copied from the stored thumbnail, so the caller cannot alter the stored
	 * one.
	 */
	public Bitmap getThumbNail()
	{
		synchronized (mLock)
		{
			if (mThumbNail == null)
			{
				return mThumbNail;
			}

			return Bitmap.createBitmap(mThumbNail);
		}
	}

	/**
	 * Returns null when the image was not kept, or a clone of the kept bytes otherwise.
	 */
	public byte[] getData()
	{
		synchronized (mLock)
		{
			if (mImage == null)
			{
				return null;
			}

			return mImage.clone();
		}
	}

	public int getPosition()
	{
		synchronized (mLock)
		{
			return mPosition;
		}
	}

	public void setPosition(int position)
	{
		synchronized (mLock)
		{
			this.mPosition = position;
		}
	}
}

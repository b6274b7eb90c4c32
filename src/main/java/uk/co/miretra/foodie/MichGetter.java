package uk.co.miretra.foodie;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import uk.co.miretra.foodie.ui.Michelin;

/**
 * Image getter for Html.fromHtml. A relative source is completed with the base URL. Each image is
 * fetched once and kept in the images table, from which later calls read it.
 */
public class MichGetter implements Html.ImageGetter {
	private final Context context;
	private final String baseUrl;

	public MichGetter(Context context, String baseUrl) {
		this.context = context;
		this.baseUrl = baseUrl;
	}

	/**
	 * Returns null when the image is neither stored nor can be fetched and decoded.
	 */
	@Override
	public Drawable getDrawable(String source) {
		String url = source.matches("^https?://.*") ? source : baseUrl + source;
		byte[] dat = null;
		Cursor c = RestDatabase.get().getRodb().rawQuery("select dat from images where url = ?", new String[]{url});
		if (c.moveToFirst())
			dat = c.getBlob(0);
		c.close();
		try {
			if (dat == null) {
				dat = Michelin.getClient().geturl_bytes(url);
				ContentValues val = new ContentValues();
				val.put("url", url);
				val.put("alt", source);
				val.put("dat", dat);
				RestDatabase.get().getWrdb().insert("images", null, val);
			}
		} catch (Exception e) {
			return null;
		}
		Bitmap bm = BitmapFactory.decodeByteArray(dat, 0, dat.length);
		if (bm == null)
			return null;
		Drawable d = new BitmapDrawable(context.getResources(), bm);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
}

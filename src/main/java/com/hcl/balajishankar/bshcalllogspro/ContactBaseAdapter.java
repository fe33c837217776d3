/*
 * Binds a mixed list of section headers and contacts to list rows, each contact showing a round
 * avatar, its name and a star marker. An avatar comes from mImagesMap, keyed by contact id. On the
 * first bind of an id, a letter avatar is drawn and cached, and a ContactImage task is started to
 * read the contact's photo from the contacts provider. If a photo is found, it replaces the cache
 * entry and notifyDataSetChanged redraws the rows. The theme saved in shared preferences picks the
 * colour that highlights matched name text in filter mode.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ContactBaseAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private Context mContext;
    private Bitmap mDefaultBitmap1 = null;
    private Bitmap mDefaultBitmap2 = null;
    private Bitmap mDefaultBitmap3 = null;
    private Bitmap mDefaultBitmap4 = null;
    private LayoutInflater mInflater;
    private ArrayList<BaseListItem> mContactArrayList;
    private HashMap<String, Bitmap> mImagesMap;
    private boolean mUseFavouritesLayout;
    private int mColorHighlight;
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;
    private String mAppTheme = "Light";

    public ContactBaseAdapter(Context context, ArrayList<BaseListItem> contactsListData, boolean useFavouritesView) {

        this.mContext = context;

        this.mInflater = LayoutInflater.from(context);

        this.mContactArrayList = contactsListData;

        mUseFavouritesLayout = useFavouritesView;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Avatars are square, with each side a tenth of the screen's shorter side in the usual
        // case: a 1080 x 1920 portrait screen gives 108 x 108, and in landscape the tenth of the
        // height is used instead, again 108.
        mBitmapWidth = metrics.widthPixels / 10;
        mBitmapHeight = mBitmapWidth;

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBitmapHeight = metrics.heightPixels / 10;
            mBitmapWidth = mBitmapHeight;
        }

        mDefaultBitmap1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_mustard);
        mDefaultBitmap1 = Bitmap.createScaledBitmap(mDefaultBitmap1, mBitmapWidth, mBitmapHeight, true);
        mDefaultBitmap2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_green);
        mDefaultBitmap2 = Bitmap.createScaledBitmap(mDefaultBitmap2, mBitmapWidth, mBitmapHeight, true);
        mDefaultBitmap3 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_blue);
        mDefaultBitmap3 = Bitmap.createScaledBitmap(mDefaultBitmap3, mBitmapWidth, mBitmapHeight, true);
        mDefaultBitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_grey);
        mDefaultBitmap4 = Bitmap.createScaledBitmap(mDefaultBitmap4, mBitmapWidth, mBitmapHeight, true);

        mImagesMap = new HashMap<>();

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE);
        // A missing preference falls back to "Light". A theme string that matches no case below
        // leaves mColorHighlight at its int default of 0.
        mAppTheme = sharedPreferences.getString("AppTheme", "Light");

        // Colour used to highlight the matched part of a name while filtering
        switch (mAppTheme) {
            case "Dark":
                mColorHighlight = ContextCompat.getColor(context, R.color.darkblue);
                break;
            case "Light":
                mColorHighlight = Color.BLUE;
                break;
            case "Light_Teal":
                mColorHighlight = ContextCompat.getColor(context, R.color.colorPrimaryTeal);
                break;
            case "Light_Purple":
                mColorHighlight = ContextCompat.getColor(context, R.color.colorPrimaryPurple);
                break;
            case "Light_Pink":
                mColorHighlight = ContextCompat.getColor(context, R.color.colorPrimaryPink);
                break;
            case "Light_Indigo":
                mColorHighlight = ContextCompat.getColor(context, R.color.colorPrimaryIndigo);
                break;
        }
    }

    @Override
    public int getCount() {
        return this.mContactArrayList.size();
    }

    @Override
    public Object getItem(int index) {
        return this.mContactArrayList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position is the id, so ids are not stable when the list changes.
        return index;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching TYPE_ITEM and TYPE_SEPARATOR, make the list recycle a row only
        // into a position of the same type, which is what keeps the tag casts in getView valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return this.mContactArrayList.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public View getView(int index, View itemView, ViewGroup parent) {

        HeaderItemViewHolder headerItemViewHolder;
        ContactViewHolder contactViewHolder;

        int rowType = getItemViewType(index);

        if (rowType == TYPE_SEPARATOR) {

            if (itemView == null) {
                itemView = mInflater.inflate(R.layout.list_group_contact, null);

                headerItemViewHolder = new HeaderItemViewHolder();

                headerItemViewHolder.txtHeaderText = itemView.findViewById(R.id.lblListHeader);

                headerItemViewHolder.txtHeaderText.setTypeface(null, Typeface.BOLD);

                itemView.setTag(headerItemViewHolder);

            } else {
                headerItemViewHolder = (HeaderItemViewHolder) itemView.getTag();
            }

            // Header rows are recycled, so listeners are cleared on every bind to keep headers
            // from reacting to clicks and long presses.
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
            itemView.setLongClickable(false);

            final HeaderListItem headerListItem = (HeaderListItem) this.mContactArrayList.get(index);

            headerItemViewHolder.txtHeaderText.setText(headerListItem.getTitle());

        } else {
            if (itemView == null) {
                itemView = mInflater.inflate(R.layout.contacts_row_view, null);

                contactViewHolder = new ContactViewHolder();

                contactViewHolder.imgPhoto = itemView.findViewById(R.id.icon);
                contactViewHolder.txtViewName = itemView.findViewById(R.id.name);
                contactViewHolder.imgStarred = itemView.findViewById(R.id.starred);

                itemView.setTag(contactViewHolder);

            } else {
                contactViewHolder = (ContactViewHolder) itemView.getTag();
            }

            BaseContact baseContact = (BaseContact) mContactArrayList.get(index);

            final String contactId = baseContact.GetId();

            final boolean isContactStarred = baseContact.IsStarred();

            final boolean isFilterMode = baseContact.GetFilterMode();

            // The cache holds either the drawn letter avatar or, once loaded, the scaled photo,
            // and both are clipped to a circle on every bind.
            Bitmap convertedBitmap = this.mImagesMap.get(contactId);

            if (convertedBitmap != null) {

                Bitmap circleBitmap = GetCircleBitmap(convertedBitmap);

                contactViewHolder.imgPhoto.setImageBitmap(circleBitmap);
            } else {
                // The name must have at least one character, or substring throws.
                String firstLetter = baseContact.GetName().substring(0, 1).toUpperCase();

                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .width(mBitmapWidth)
                        .height(mBitmapHeight)
                        .endConfig().buildRound(firstLetter, GetRandomColor());

                contactViewHolder.imgPhoto.setImageDrawable(drawable);

                // Drawing the letter avatar into a bitmap and caching it keeps the randomly chosen
                // colour the same on later binds. It also means only the first bind of an id
                // starts a photo load.
                convertedBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(convertedBitmap);

                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

                drawable.draw(canvas);

                // Cache the letter image until the real contact photo has been loaded
                this.mImagesMap.put(contactId, convertedBitmap);

                final ContactImage contactImage = new ContactImage(this);

                // Each task loads one id, and the cached letter bitmap stays in place if no photo
                // exists.
                contactImage.execute(contactId);
            }

            if (isFilterMode) {
                int matchStartPos = baseContact.GetMatchStartPosition();
                int matchEndPos = baseContact.GetMatchEndPosition();

                Spannable modifiedName = new SpannableString(baseContact.GetName());

                ForegroundColorSpan fgSpan = new ForegroundColorSpan(mColorHighlight);

                // The highlight covers characters from start up to, but not including, end. With
                // the name "Anna" and positions 1 and 3, "nn" is coloured. Both positions must lie
                // within the name and start must not exceed end, or setSpan throws.
                modifiedName.setSpan(fgSpan, matchStartPos, matchEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                contactViewHolder.txtViewName.setText(modifiedName);
            } else {
                contactViewHolder.txtViewName.setText(baseContact.GetName());
            }

            // The contact id is stored on the name view so it can be read back from the row's
            // view.
            contactViewHolder.txtViewName.setTag(contactId);

            if (mUseFavouritesLayout) {
                // INVISIBLE rather than GONE keeps the star's space, so names line up whether or
                // not a contact is starred. The favourites layout hides the star for every row.
                contactViewHolder.imgStarred.setVisibility(View.INVISIBLE);
            } else {
                if (isContactStarred) {
                    contactViewHolder.imgStarred.setVisibility(View.VISIBLE);
                } else {
                    contactViewHolder.imgStarred.setVisibility(View.INVISIBLE);
                }
            }
        }
        return itemView;
    }

    /**
     * Returns a new bitmap the size of the input, with pixels kept only inside the inscribed oval,
     * so a square input yields a circle.
     */
    private Bitmap GetCircleBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(circleBitmap);

        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, width, height);

        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        // Clears the canvas to fully transparent so the area outside the oval stays see-through.
        canvas.drawARGB(0, 0, 0, 0);

        // Only the oval's opacity matters here, because SRC_IN below replaces its colour with the
        // source bitmap's pixels.
        paint.setColor(Color.RED);

        canvas.drawOval(rectF, paint);

        // SRC_IN draws the photo only where the destination is already opaque, which is inside the
        // oval just painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bmp, rect, rect, paint);

        return circleBitmap;
    }

    private int GetRandomColor() {
        // nextInt(5) yields 0 to 4, so the value is 1 to 5 and each value has a case below. The
        // initial colour is therefore always overwritten.
        int iRandomNumber = new Random().nextInt(5) + 1;

        int colorValue = Color.parseColor("#F26464");

        switch (iRandomNumber) {
            case 1:
                colorValue = Color.parseColor("#F3AA21");
                break;

            case 2:
                colorValue = Color.parseColor("#F05151");
                break;

            case 3:
                colorValue = Color.parseColor("#24A9B2");
                break;

            case 4:
                colorValue = Color.parseColor("#44A359");
                break;

            case 5:
                colorValue = Color.parseColor("#8C6BEA");
                break;
        }
        return colorValue;
    }

    static class HeaderItemViewHolder {
        TextView txtHeaderText;
    }

    static class ContactViewHolder {
        ImageView imgPhoto;
        ImageView imgStarred;
        TextView txtViewName;
    }

    /**
     * Runs LoadBitmap on a background thread and then, on the UI thread, stores the result in the
     * enclosing adapter's cache.
     */
    private class ContactImage extends AsyncTask<String, Void, Bitmap> {
        ContactBaseAdapter mAdapter = null;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step finishes. This ties the result to the id it was loaded for.
         */
        String contactId = "";

        public ContactImage(ContactBaseAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            contactId = params[0];

            return LoadBitmap(contactId);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // Scaling to the avatar size keeps photos the same size as the letter avatars they
                // replace. A null result leaves the cache and the list unchanged.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, mBitmapWidth, mBitmapHeight, true);
                mImagesMap.put(contactId, scaledBitmap);
                mAdapter.notifyDataSetChanged();
            }
        }

        private Bitmap LoadBitmap(String contactId) {
            Bitmap imageBitmap = null;

            // The id must parse as a long, or parseLong throws NumberFormatException.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));

            Uri photoUri = Uri.withAppendedPath(contactUri,
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            // The photo subdirectory of a contact holds its thumbnail image as a blob in the PHOTO
            // column.
            Cursor cursor = mContext.getContentResolver().query(photoUri,
                    new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

            if (cursor == null) {
                return null;
            }

            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);

                    if (data != null) {
                        imageBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even if reading the blob or
                // decoding it throws.
                cursor.close();
            }

            // Null when the contact has no photo row, the blob is null, or the bytes cannot be
            // decoded.
            return imageBitmap;
        }
    }
}
